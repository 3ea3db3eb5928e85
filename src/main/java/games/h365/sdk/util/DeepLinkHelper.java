package games.h365.sdk.util;

import android.app.Activity;

import games.h365.sdk.PlatformConfig;

public class DeepLinkHelper {
    private static String DEEP_LINK_SCHEME = "platform";

    /**
     * The URI host used for deep links back into the app.
     */
    private static String DEEP_LINK_HOST() {
        return String.format("%s.games", DEEP_LINK_SCHEME);
    }

    public DeepLinkHelper(PlatformConfig config) {
        DEEP_LINK_SCHEME = config.getPlatformName().toLowerCase();
    }

    /**
     * Returns the Android URL to push to the webview, in order for it to deep link back.
     */
    public static String getDeepLinkURL(Activity activity) {
        return getDeepLinkURL(activity, "");
    }

    /**
     * Returns the Android URL to push to the webview, in order for it to deep link back.
     * @param uri (optional) an additional element of the URI, e.g. "payment" for a deep link that
     *            takes the user to the game or payment screen.
     */
    public static String getDeepLinkURL(Activity activity, String uri) {
        String apkId = activity.getPackageName();
        return uri.isEmpty() ?
                String.format("%s://%s/%s", DEEP_LINK_SCHEME, DEEP_LINK_HOST(), apkId) :
                String.format("%s://%s/%s/%s", DEEP_LINK_SCHEME, DEEP_LINK_HOST(), apkId, uri);
    }
}
