/*
 * Stand-in for the Matomo analytics tracker (not served by any registry): it sends nothing and
 * records each tracked event in the log with its site and user.
 */
package org.matomo.sdk;

import android.util.Log;

public class Tracker {
    private final Matomo matomo;
    private final String apiUrl;
    private final int siteId;
    private String userId;

    Tracker(Matomo matomo, String apiUrl, int siteId) {
        this.matomo = matomo;
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        Log.i("Matomo", "setUserId " + userId);
        return this;
    }

    public void track(String category, String action, String name) {
        Log.i("Matomo", "event " + category + "/" + action + " name=" + name + " site=" + siteId
                + " url=" + apiUrl + " app=" + matomo.context.getPackageName() + " user=" + userId);
    }
}
