/*
 * Factory that picks which AppBrowser a caller gets: a WebViewAppBrowser that loads through
 * WebViewController, or an OverlayAppBrowser that shows the page in a dialog.
 */
package games.h365.sdk.appbrowser;

import android.app.Activity;

import games.h365.sdk.CloseCallback;

public class AppBrowserHelper {
    public static AppBrowser getAppBrowser(Activity activity) {
        return new WebViewAppBrowser(activity);
    }

    public static AppBrowser getOverlayAppBrowser(Activity activity, boolean isOpenBrowserFromUrl, boolean isNeedDomContentLoaded) {
        return new OverlayAppBrowser(activity, isOpenBrowserFromUrl, isNeedDomContentLoaded);
    }

    /**
     * Use this overload for a delayed back button and a close callback; the shorter overload
     * leaves the delay at 0 and the callback null.
     */
    public static AppBrowser getOverlayAppBrowser(Activity activity, int showTimer, boolean isOpenBrowserFromUrl, boolean isNeedDomContentLoaded, CloseCallback closeManualCallback) {
        return new OverlayAppBrowser(activity, showTimer, isOpenBrowserFromUrl, isNeedDomContentLoaded, closeManualCallback);
    }
}
