/*
 * Each page URL is built from a base plus a common query with the language, the OS, the device
 * brand and model, and the SDK version. Page-specific parameters are then added, most often
 * utm_source set to the channel. Full-screen pages go to OpenWebPageActivity, with or without a
 * service token. The notification page and the ads open in an overlay browser from
 * AppBrowserHelper. No state is kept between calls apart from the two constants.
 */
package games.h365.sdk.webpage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.CloseCallback;
import games.h365.sdk.R;
import games.h365.sdk.activity.OpenWebPageActivity;
import games.h365.sdk.appbrowser.AppBrowserHelper;
import games.h365.sdk.util.SystemInfo;

/**
 * Opens the platform's web pages: full-screen pages through OpenWebPageActivity, the notification
 * and the ads in an overlay dialog.
 */
public class WebPageProvider {
    /**
     * Added with appendEncodedPath, so the slash stays a path separator instead of being
     * percent-encoded.
     */
    private static final String FORGOT_PASSWORD_PATH = "pages/forgot-password";
    private static final String HEADER_KEY_SERVICE_TOKEN = "serviceToken";

    public void openTopUpHCoinsPage(Activity activity, String url, String serviceToken, String channel, String languageCode) {
        Uri uri = generateURI(activity, url, languageCode)
                .appendQueryParameter("utm_source", channel)
                .build();
        // The token goes to the page opener separately and never into the query string.
        OpenWebPageActivity.openWebPage(activity, uri, serviceToken);
    }

    public void openTransactionRecordPage(Activity activity, String url, String serviceToken, String languageCode) {
        OpenWebPageActivity.openWebPage(activity, generateURI(activity, url, languageCode).build(), serviceToken);
    }

    public void openForgotPasswordPage(Activity activity, String f2eDomain, String channel, String languageCode) {
        // The path is appended to whatever path f2eDomain already has, before the common query is
        // added.
        String url = Uri.parse(f2eDomain).buildUpon().appendEncodedPath(FORGOT_PASSWORD_PATH).build().toString();
        Uri uri = generateURI(activity, url, languageCode)
                .appendQueryParameter("utm_source", channel)
                .build();
        // A null token, so this page is opened without one.
        OpenWebPageActivity.openWebPage(activity, uri, null);
    }

    public void openFAQPage(Activity activity, String url, String languageCode) {
        OpenWebPageActivity.openWebPage(activity, generateURI(activity, url, languageCode).build(), null);
    }

    public void openLiveChatPage(Activity activity, String webSiteUrl, String serviceId, String serviceToken,
                                 String userSn, String userId, String channel, String languageCode) {
        // serviceId, userSn and userId travel in the query, while the token is handed over
        // separately.
        Uri uri = generateURI(activity, webSiteUrl, languageCode)
                .appendQueryParameter("serviceId", serviceId)
                .appendQueryParameter("userSn", userSn)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("utm_source", channel)
                .build();
        OpenWebPageActivity.openWebPage(activity, uri, serviceToken);
    }

    public void openNoticePage(Activity activity, String url, String languageCode) {
        OpenWebPageActivity.openWebPage(activity, generateURI(activity, url, languageCode).build(), null);
    }

    public void openNotificationPage(Activity activity, String url, String serviceToken, String channel, String languageCode,
                                     int showTime, CloseCallback closeCallback) {
        Uri uri = generateURI(activity, url, languageCode)
                .appendQueryParameter("utm_source", channel)
                .build();
        // Here the token reaches the overlay as a header named serviceToken and not as a query
        // parameter.
        Bundle headers = new Bundle();
        headers.putString(HEADER_KEY_SERVICE_TOKEN, serviceToken);
        // showTime and closeCallback are passed through unchanged to the overlay browser.
        AppBrowserHelper.getOverlayAppBrowser(activity, showTime, false, false, closeCallback).launchUrl(uri, headers);
    }

    public void openAds(Activity activity, String url, String serviceId, String channel, String languageCode) {
        Uri uri = generateURI(activity, url, languageCode)
                .appendQueryParameter("serviceId", serviceId)
                .appendQueryParameter("utm_source", channel)
                .build();
        // Ads use the other overlay overload, with no token, headers or close callback.
        AppBrowserHelper.getOverlayAppBrowser(activity, true, false).launchUrl(uri);
    }

    /**
     * The query every page gets, as LoginManager and PaymentProvider build theirs.
     */
    private Uri.Builder generateURI(Activity activity, String url, String languageCode) {
        // Uri.Builder encodes each value, so a model such as "A B" is sent as model=A%20B. The
        // builder is returned unbuilt so that callers can append more parameters.
        return Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("language", languageCode)
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version));
    }
}
