/*
 * Delegates URL loading to WebViewController with the stored activity and holds no view of its
 * own, so destroy has nothing to release.
 */
package games.h365.sdk.appbrowser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.util.WebViewController;

public class WebViewAppBrowser implements AppBrowser {

    private static String TAG = "WebViewAppBrowser";
    private Activity activity;

    /**
     * The activity is kept and passed to every later load.
     */
    public WebViewAppBrowser(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void launchUrl(Uri uri) {
        WebViewController.loadURL(this.activity, uri);
    }

    @Override
    public void launchUrl(Uri uri, Bundle headers) {
        WebViewController.loadURL(this.activity, uri, headers);
    }

    @Override
    public void destroy() {
        // do nothing
    }
}
