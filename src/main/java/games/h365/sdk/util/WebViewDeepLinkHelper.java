/*
 * Recognises URLs that start with the app's deep-link root from DeepLinkHelper and passes each
 * one, as Intent data, to DeepLinkActivity, started from the held Activity.
 */
package games.h365.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.activity.DeepLinkActivity;

public class WebViewDeepLinkHelper {
    private Activity activity;

    public WebViewDeepLinkHelper(Activity activity) {
        this.activity = activity;
    }

    boolean isDeepLink(String url) {
        return url.startsWith(DeepLinkHelper.getDeepLinkURL(this.activity));
    }

    void handleDeepLink(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(this.activity, DeepLinkActivity.class);
        intent.setData(uri);
        this.activity.startActivity(intent);
    }
}
