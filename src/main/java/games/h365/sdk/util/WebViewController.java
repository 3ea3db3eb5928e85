/*
 * Shows a page in a full-screen WebView inside its own Activity. The static loadURL methods put a
 * Uri, and optionally a header Bundle, into the launching Intent. onCreate builds and configures
 * the WebView, and onResume reads the extras and loads the page unless urlLoaded is already set.
 * Links clicked in the page go through WebViewCustomClient, which sends app deep links to
 * WebViewDeepLinkHelper. onDestroy flushes cookies and tears the WebView down.
 */
package games.h365.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebViewController extends Activity {
    private static String TAG = "WebViewController";
    private static final String APP_WEBVIEW_SEED_PATH = "/app_webview/variations_seed";
    private static final String APP_WEBVIEW_SEED_NEW_PATH = "/app_webview/variations_seed_new";
    /**
     * loadURL writes these extras keys and handleResumeIntent reads them back, so both sides must
     * use the same constants.
     */
    private static final String EXTRA_URI = "games.platform.sdk.util.WebViewController.EXTRA_URI";
    private static final String EXTRA_HEADERS = "games.platform.sdk.util.WebViewController.EXTRA_HEADERS";

    private Activity activity;
    private WebView webView;
    private FrameLayout layout = null;
    /**
     * Set by launchImpl after loadUrl and reset to false in onCreate, so a recreated Activity
     * loads the Intent's URL again.
     */
    private boolean urlLoaded;

    /**
     * Launches WebViewController.
     *
     * @param context the Android context to launch from
     * @param uri the WebView URI to push to WebViewController
     */
    public static void loadURL(Context context, Uri uri) {
        Intent intent = new Intent(context, WebViewController.class);
        intent.putExtra(EXTRA_URI, uri);
        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Launches WebViewController.
     *
     * @param context the Android context to launch from
     * @param uri the WebView URI to push to WebViewController
     * @param headers map of headers as Strings to send alongside the URI
     */
    public static void loadURL(Context context, Uri uri, Bundle headers) {
        Intent intent = new Intent(context, WebViewController.class);
        intent.putExtra(EXTRA_URI, uri);
        // launchImpl reads each header back with getString, so a Bundle entry that is not a String
        // arrives as a null header value.
        intent.putExtra(EXTRA_HEADERS, headers);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        urlLoaded = false;
        activity = this;

        // onCreate runs on the main thread, where runOnUiThread runs the Runnable at once, so
        // webView exists before onResume reaches launchImpl.
        runOnUiThread(new Runnable() {
            public void run() {
                initImpl();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops the page from reloading each time the Activity comes back to the foreground, for
        // example after an external app opened by WebViewCustomClient is closed.
        if (!urlLoaded) {
            handleResumeIntent(getIntent());
        }
    }

     @Override
     protected void onDestroy() {
        super.onDestroy();
        activity.runOnUiThread(new Runnable() {
            public void run() {
            destroyImpl();
            }
        });
     }

    private void handleResumeIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras, or no usable URI, there is nothing to show, so the Activity closes
        // instead of showing an empty view.
        if (extras == null) {
            finish();
            return;
        }
        final Uri uri = extras.getParcelable(EXTRA_URI);
        final Bundle headers = extras.getBundle(EXTRA_HEADERS);

        if (uri == null || uri.equals(Uri.EMPTY)) {
            finish();
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchImpl(uri, headers);
            }
        });
    }

    /**
     * Creates a new WebView instance in WebViewController, with deep links handled by
     * WebViewCustomClient.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void initImpl() {
        // Delete these cached files so that they can be rebuilt cleanly.
        clearChromeSeedCache();

        webView = new WebView(activity);
        try {
            String packageName = activity.getPackageName();
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(packageName, 0);
            // Remote WebView debugging is turned on just for debuggable builds; if the package
            // lookup throws, it stays off.
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception exc) {
            // debugging stays disabled
        }

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // WebViewClient allows you to handle events from the WebView.
        WebViewDeepLinkHelper webViewDeepLinkHelper = new
                WebViewDeepLinkHelper(activity);
        // Passing false keeps http and https links inside this WebView instead of handing them to
        // an external app.
        webView.setWebViewClient(new WebViewCustomClient(webViewDeepLinkHelper, false));

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        // JavaScript is enabled below, so pages loaded from file URLs are kept from reading other
        // files or origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // The layout is created and added over the content view just once; the WebView is then
        // placed in it, filling the screen.
        if (layout == null) {
            layout = new FrameLayout(activity);
            activity.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);
        }
        layout.addView(webView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
    }

    private void launchImpl(Uri uri, Bundle headers) {
        String urlString = uri.toString();
        Log.i(TAG, urlString);
        if (headers == null) {
            webView.loadUrl(urlString);
        } else {
            // Copy the headers from the bundle.
            Map<String, String> headersMap = new HashMap<>();
            // WebView.loadUrl takes headers as a Map, so each Bundle entry is copied into one; for
            // example, {"Authorization": "x"} becomes a one-entry map.
            for (String key : headers.keySet()) {
                headersMap.put(key, headers.getString(key));
            }
            webView.loadUrl(urlString, headersMap);
        }
        urlLoaded = true;
    }

     private void destroyImpl() {
        // Cookies the page set are written to storage before the WebView that held them is
        // destroyed.
        CookieManager.getInstance().flush();
        webView.stopLoading();
        layout.removeView(webView);
        webView.destroy();
        webView = null;
     }

    private void clearChromeSeedCache() {
        try {
            // The files lie in the app data directory, the parent of getFilesDir(), for example
            // <data dir>/app_webview/variations_seed; the leading slash is resolved under that
            // parent.
            deleteFileIfExist(new File(activity.getFilesDir().getParentFile(), APP_WEBVIEW_SEED_PATH));
            deleteFileIfExist(new File(activity.getFilesDir().getParentFile(), APP_WEBVIEW_SEED_NEW_PATH));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean deleteFileIfExist(File file) {
        // Returns false when the path is missing or is not a regular file, otherwise the result of
        // delete(); clearChromeSeedCache ignores the result.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }

        return false;
    }
}
