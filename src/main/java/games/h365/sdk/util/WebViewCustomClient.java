package games.h365.sdk.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewCustomClient extends WebViewClient {

    private String browserUrlScheme = "browser:";
    private WebViewDeepLinkHelper webViewDeepLinkHelper;
    private boolean isOpenBrowserFromUrl;
    private static final String TAG = "WebViewCustomClient";
    public WebViewCustomClient(WebViewDeepLinkHelper webViewDeepLinkHelper, boolean isOpenBrowserFromUrl) {
        this.webViewDeepLinkHelper = webViewDeepLinkHelper;
        this.isOpenBrowserFromUrl = isOpenBrowserFromUrl;
    }

    /**
     * URLs are opened by WebView by Default, return true will prevent WebView open the URL
     * return false will allow WebView to open the URL by default
     * @return boolean true, if the URL is a deep link to the app or is handed to another app
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (webViewDeepLinkHelper.isDeepLink(url)) {
            // Handle the deep link.
            webViewDeepLinkHelper.handleDeepLink(url);
            return true;
        }
        else if (url.startsWith("file://") || url.startsWith("javascript:")) {
            return  false; // Let the WebView do this.
        }
        else if (url.startsWith("http://") || url.startsWith("https://")) {
            if (!isOpenBrowserFromUrl) {
                return false; // Let the WebView load it.
            }
        }
        else if (url.startsWith(browserUrlScheme)) {
            url = url.replace(browserUrlScheme,"");
        }

        // Open the URL in an external app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Exception in open URL by 3rd app : "+ e.getMessage());
        }
        return true;
    }
}
