/*
 * Shows a web page in a modal dialog over the activity. Each launchUrl call builds a fresh WebView
 * on the UI thread. It then either shows the dialog at once or, when DOM-content-loaded gating is
 * on, waits for the page to call the sdkOverlayWebView bridge, restarting the load every 3 s until
 * it does. isLaunched and isOverlayShowed are never cleared after the dialog appears, so one
 * instance shows at most one overlay. Cancelling the dialog runs destroy, which tears down the
 * WebView and fires the optional close callback.
 */
package games.h365.sdk.appbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import games.h365.sdk.CloseCallback;
import games.h365.sdk.R;
import games.h365.sdk.util.WebViewCustomClient;
import games.h365.sdk.util.WebViewDeepLinkHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Open a Dialog with a WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OverlayAppBrowser implements AppBrowser {
    private static String TAG = "OverlayAppBrowser";
    private Activity activity;
    private WebView webView;
    private boolean isOpenBrowserFromUrl;
    private boolean isNeedDomContentLoaded;
    /**
     * Milliseconds before the back button and cancelling are enabled; 0 enables them on the next
     * main-loop pass.
     */
    private int showTimer = 0;
    /**
     * Run by closeOverlay after WebView cleanup is posted; null means no callback.
     */
    CloseCallback closeActionCallback = null;
    /**
     * Blocks overlapping launches; only the retry path resets it.
     */
    boolean isLaunched = false;
    /**
     * Set once the dialog is being built; the retry timer and showOverlay both check it.
     */
    boolean isOverlayShowed = false;

    public OverlayAppBrowser(Activity activity, boolean isOpenBrowserFromUrl, boolean isNeedDomContentLoaded) {
        this.activity = activity;
        this.isOpenBrowserFromUrl = isOpenBrowserFromUrl;
        this.isNeedDomContentLoaded =isNeedDomContentLoaded;
        this.closeActionCallback = null;
    }
    public OverlayAppBrowser(Activity activity, int showTimer, boolean isOpenBrowserFromUrl, boolean isNeedDomContentLoaded, CloseCallback closeActionCallback) {
        this.activity = activity;
        this.showTimer = showTimer;
        this.isOpenBrowserFromUrl = isOpenBrowserFromUrl;
        this.isNeedDomContentLoaded =isNeedDomContentLoaded;
        this.closeActionCallback = closeActionCallback;
    }

    @Override
    public void destroy(){
        closeOverlay();
    }

    @Override
    public void launchUrl(Uri uri) {
        // A second call while one is pending or shown is ignored.
        if (isLaunched) return;
        isLaunched = true;
        String url = uri.toString();
        // WebView creation and loading must happen on the UI thread, so the work is posted there;
        // callers may be on any thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWebViewClient(url, null);

                Log.i(TAG,"launchUrl : "+ uri.toString());
                // Without gating the dialog appears immediately, before the page has finished
                // loading.
                if (!isNeedDomContentLoaded) {
                    showOverlay();
                } else {
                    // 3s後還是沒有loading完成項目，就重試一次loading
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            // If the page has not called domContentLoadedCallback within 3000 ms,
                            // the launch starts over with a new WebView; that call schedules its
                            // own check, so this repeats every 3 s until the overlay shows.
                            if (!isOverlayShowed) {
                                isLaunched = false;
                                launchUrl(uri);
                            }
                        }
                    }, 3000);
                }
            }
        });
    }

    @Override
    public void launchUrl(Uri uri, Bundle headers) {
        // Same flow as launchUrl(Uri), and the retry resends the same headers.
        if (isLaunched) return;
        isLaunched = true;
        String url = uri.toString();
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWebViewClient(url, headers);

                if (!isNeedDomContentLoaded) {
                    showOverlay();
                } else {
                    // 3s後還是沒有loading完成項目，就重試一次loading
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            if (!isOverlayShowed) {
                                isLaunched = false;
                                launchUrl(uri, headers);
                            }
                        }
                    }, 3000);
                }
            }
        });
    }

    private void setWebViewClient(String url, Bundle headers) {
        // Each load replaces webView with a new instance, so a retry starts from a fresh page.
        webView = new WebView(activity);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // The bridge is added only when gating is on; in that mode it is the only path that shows
        // the dialog.
        if (isNeedDomContentLoaded) {
            webView.addJavascriptInterface(new OverlayWebViewJSInterface(), "sdkOverlayWebView");
        }

        WebViewDeepLinkHelper webViewDeepLinkHelper = new WebViewDeepLinkHelper(activity);
        webView.setWebViewClient(new WebViewCustomClient(webViewDeepLinkHelper, isOpenBrowserFromUrl));
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            // Bundle values are copied as strings; Bundle.getString yields null for a key holding
            // another type, so such a header is passed with a null value.
            Map<String, String> headersMap = new HashMap<String, String>();
            for (String key: headers.keySet()) {
                headersMap.put(key, headers.getString(key));
            }
            webView.loadUrl(url, headersMap);
        }
        webSetting();
    }

    private void webSetting() {
        try{
            // Remote debugging of WebView content is switched on only when the host app is
            // debuggable; any lookup failure is ignored and leaves the setting unchanged.
            String packageName = activity.getPackageName();
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }catch (Exception e){
        }

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // JavaScript is needed for the page to reach the bridge; cross-origin access from file
        // URLs stays off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDatabaseEnabled(true);
        // DOM storage and the database API are enabled for pages that use localStorage or Web SQL.
        settings.setDomStorageEnabled(true);
    }

    private void showOverlay() {
        // 如果已經顯示overlay，就回傳
        if (isOverlayShowed) return;

        // Set before building so that a second bridge call queued on the UI thread returns early.
        isOverlayShowed = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setView(webView);
        builder.setNeutralButton(activity.getString(R.string.back_to_game), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // the button and the back key both cancel the dialog
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                destroy();
            }
        });
        // show() must come before getButton, which returns the button only after the dialog is
        // created.
        final AlertDialog overlayDialog = builder.show();
        // The back key and the button stay disabled until showTimer elapses, keeping the dialog
        // open for at least that long.
        overlayDialog.setCancelable(false);
        final Button closeButton = overlayDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        closeButton.setEnabled(false);
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                // Handler() binds to the current looper, which is the UI thread's because
                // showOverlay runs only from UI-thread runnables.
                overlayDialog.setCancelable(true);
                closeButton.setEnabled(true);
                closeButton.setText(activity.getString(R.string.back_to_game));
            }
        }, this.showTimer);
    }

    private void closeOverlay() {
        // Cleanup is posted because WebView methods must run on the UI thread; runOnUiThread runs
        // it at once when already on that thread, otherwise queues it, so the callback below may
        // fire first.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Flushing writes the page's cookies to storage before the WebView is destroyed.
                CookieManager.getInstance().flush();
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        });

        // Invoked on the caller's thread, which is the UI thread when reached by cancelling the
        // dialog.
        if (this.closeActionCallback != null) {
            this.closeActionCallback.onCallback();
        }
    }

    /**
     * Bridge exposed to page JavaScript as sdkOverlayWebView; a page calling
     * sdkOverlayWebView.domContentLoadedCallback() shows the dialog.
     */
    public class OverlayWebViewJSInterface {
        @JavascriptInterface
        public void domContentLoadedCallback() {
            Log.i(TAG,"onDomContentLoadedCallback");
            // Bridge methods run on a WebView background thread, so the dialog work is posted to
            // the UI thread; repeat calls do nothing because showOverlay returns once shown.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOverlay();
                }
            });
        }
    }
}
