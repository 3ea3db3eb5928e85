/*
 * Hosts a full-screen web game in a WebView and connects it to native features. onCreate reads
 * settings from manifest meta-data, builds the query string added to every page load, and fills
 * the CDN list from shared preferences, seeding it from meta-data when nothing valid is stored.
 * onResume then starts the first load. LoadNextCDN steps through the CDN base URLs, and both the
 * ten-second timeout runnable and main-frame load errors call it again, so CDN, CDNIndex,
 * startTime and timeoutRunnable are shared between those paths. Page scripts call into
 * WebAppInterface under the name "Android", which dispatches to TapDB analytics, external links,
 * CDN saving and MP4 playback, and callJs sends results back through fromAndroidCall.
 */
package com.obririo.lin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tds.tapdb.sdk.TapDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import wh.bing.lin.R;

public class MainActivity extends AppCompatActivity {
    public WebView webView;
    /**
     * Base URLs split from the stored ';'-joined string; filled once in onCreate, so a CDN saved
     * later from JavaScript takes effect only on a later launch.
     */
    private String[] CDN;
    /**
     * Index into CDN of the URL loaded last; starts at -1 so the first LoadNextCDN call lands on
     * 0.
     */
    public int CDNIndex = -1;
    /**
     * Set to this in onCreate; WebAppInterface dispatches its calls through it.
     */
    public MainActivity instance;
    public WebAppInterface webFace;
    /**
     * Built in onCreate and appended to every CDN base URL, e.g.
     * "?mppf=x&app_version=5&mlan=en&v=<seconds>", plus "&mpc=1" when the pc meta-data is 1.
     */
    public String parameter;
    /**
     * Created with the activity, so the timeout runnable runs on the main thread alongside the
     * WebViewClient callbacks.
     */
    private Handler handler = new Handler();
    /**
     * The pending timeout, kept so it can be removed when a page starts, finishes, or a new load
     * schedules its own.
     */
    private Runnable timeoutRunnable;
    private static final int WEBVIEW_TIMEOUT = 1000 * 10; // 10秒
    //开始加载页面时间
    private long startTime;


    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 28, lets the layout extend into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webview);

        // Transparent while loading; onPageFinished hides the placeholder and switches to black.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Configured here, but no URL is loaded yet; the first load happens in onResume once CDN
        // has been filled below.
        initWebView();

        mVideoView = findViewById(R.id.videoView); // VideoView 的 ID

        mBtnClose = findViewById(R.id.btnClose);
        mImageView = findViewById(R.id.imageView); // 黑屏的 ID

        // The video, close button and black overlay start hidden; playMP4 shows all three
        // together.
        mVideoView.setVisibility(View.INVISIBLE);
        mBtnClose.setVisibility(View.INVISIBLE);
        mImageView.setVisibility(View.INVISIBLE);

        //关闭视频
        mBtnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rewinds and suspends so the next playMP4 starts from the beginning; the three
                // views are hidden together, as in the completion listener.
                mVideoView.pause();
                mVideoView.seekTo(0);
                mVideoView.suspend();
                mVideoView.setVisibility(View.INVISIBLE);
                mBtnClose.setVisibility(View.INVISIBLE);
                mImageView.setVisibility(View.INVISIBLE);
            }
        });
        //获取时间戳
        long timestamp = System.currentTimeMillis() / 1000;

        // A non-empty "lang" meta-data value overrides the device locale; otherwise zh_CN gives
        // "cn", any other zh region "tw", and an unlisted language such as fr falls back to "en".
        String mlan = getBundleData("lang");
        if (mlan.isEmpty()) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();

            switch (language) {
                case "zh":
                    if (country.equals("CN")) {
                        mlan = "cn";
                    } else  {
                        mlan = "tw";
                    }
                    break;
                case "ko":
                    mlan = "kr";
                    break;
                case "ja":
                    mlan = "ja";
                    break;
                case "vi":
                    mlan = "viet";
                    break;
                case "th":
                    mlan = "th";
                    break;
                default:
                    mlan = "en";
                    break;
            }
        }

        // getBundleInt returns 0 when the key is absent, so "&mpc" is added only for an explicit
        // 1.
        int mapc = getBundleInt("pc");

        parameter = "?mppf=" + getBundleData("channel") + "&app_version=" + getBundleInt("app_version") + "&mlan=" + mlan + "&v=" + timestamp;

        if (mapc == 1)
            parameter += "&mpc=" + mapc;

        String cdn = GetCDN();
        Log.d("TAG", "GetCDN = " + cdn);
        if (cdn.contains("http")) {
            CDN = cdn.split(";");
        } else {
            saveCDN(getBundleData("CDN1"), getBundleData("CDN2"), getBundleData("CDN3"));
            String cdn2 = GetCDN();
            Log.d("TAG", "GetCDN2 = " + cdn2);
            CDN = cdn2.split(";");
        }

        // Runs before the first page load in onResume, so analytics is ready before any
        // savePlayerInfo message reaches TapdbEvent.
        tapDBInit();
    }

    public void initSDK() {
    }

    public void login() {
        Log.d("login", "MainActivity.login");
    }

    public String getChannel() {
        return getBundleData("channel");
    }

    public void pay(String payParam) {
    }

    public void savePlayerInfo(String player) {
    }

    public void switchAccount() {
    }

    /**
     * Reads the TapDB id, version and channel from manifest meta-data; a missing key arrives as an
     * empty string.
     */
    public void tapDBInit() {
        String id = getBundleData("tapDB_id");
        String version = getBundleData("tapDB_version");
        String channel = getBundleData("channel");
       
        Log.d("tapDB：", "tapDBInit id：" + id + "   version:" + version + "   Channel:" + channel);
        TapDB.init(instance, id, channel, version);
    }

    /**
     * Back asks for confirmation; only the positive button finishes the activity, while the
     * negative one just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        //使用AlertDialog构造器，上下文是当前的Activity
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                //设置对话框的标题
                .setTitle("温馨提示")
                //设置对话框显示的内容
                .setMessage("确定要退出游戏吗？")
                //设置对话框中的“确定”(PositiveButton)按钮
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //关闭Activity
                        finish();
                    }
                })
                //设置对话框中的“取消”(NegativeButton)按钮
                .setNegativeButton("取消", null);

        //创建和显示对话框
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getUrl stays null until the first loadUrl, so the initial CDN load happens on the first
        // resume and later resumes do not reload the page.
        if (webView != null && webView.getUrl() == null) { // 如果 WebView 尚未加载页面
            LoadNextCDN();
        }

        // Immersive flags are reapplied here and on focus gain because the system can clear them
        // while the activity is paused or loses focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on regaining focus, e.g. after the back dialog or a system panel closes.
        if (hasFocus) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);//打开本地缓存提供JS调用
        settings.setAllowFileAccess(true);//设置可以访问文件
        settings.setJavaScriptEnabled(true);//支持使用js
        settings.setJavaScriptCanOpenWindowsAutomatically(false);//不允许js自动打开新窗口
        // Cached copies are used even when expired; the per-launch v timestamp in parameter still
        // makes the page URL itself differ on each launch.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置是否支持缩放
        settings.setSupportZoom(true);//支持缩放
        settings.setBuiltInZoomControls(true);//启用内置缩放
        settings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " Fantasy");

        // Pages served over HTTPS cannot load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Exposed to page scripts as the "Android" object; onDestroy removes it under the same
        // name.
        webFace = new WebAppInterface(this, webView);
        //注入一个Java对象到JavaScript上下文
        webView.addJavascriptInterface(webFace, "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
                // Any page start cancels the pending timeout, so the ten-second timer only guards
                // the wait before loading begins.
                cancelTimeoutTimer();
                // startTime is set just after loadUrl, so these elapsed values are measured from
                // the latest CDN attempt.
                Log.d("WebView", "开始加载新页面时间: " + (System.currentTimeMillis() - startTime));
                Log.d("WebView", "开始加载新页面: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                cancelTimeoutTimer();
                ((ImageView) findViewById(R.id.placeholder)).setVisibility(View.GONE);
                // Black replaces the transparent loading background once a page has finished.
                webView.setBackgroundColor(Color.BLACK);
                Log.d("WebView", "页面加载完成时间: " + (System.currentTimeMillis() - startTime));
                Log.d("WebView", "页面加载完成: " + url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                Log.d("WebView", "页面加载错误时间: " + (System.currentTimeMillis() - startTime));
                Log.d("WebView", "页面加载错误: " + request.getUrl() + " errorcode:   " + errorResponse.getErrorCode());
                // Subresource failures and error codes -1 and -10 are ignored; only other
                // main-frame failures move on to the next CDN.
                if (!request.isForMainFrame() || errorResponse.getErrorCode() == -1 || errorResponse.getErrorCode() == -10) {
                    return;
                }
                // Falls back only within 60 seconds of the latest load start; a failure reported
                // at, say, 90 seconds leaves the error page in place.
                if (System.currentTimeMillis() - startTime <= 60 * 1000) {
                    LoadNextCDN();
                }
            }
        });
    }

    public class WebAppInterface {
        private final Context context;
        private final WebView webView;

        WebAppInterface(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;

        }

        //JS调用Java方法
        @JavascriptInterface
        public void JSCallAndroid(String type, String msg) {
            // JavascriptInterface methods run on a WebView background thread, which is why
            // playMP4, which touches views, is posted to the UI thread. An unknown type is only
            // logged.
            switch (type) {
                case "initSDK":
                    instance.initSDK();
                    break;
                case "login":
                    instance.login();
                    break;
                case "pay":
                    instance.pay(msg);
                    break;
                case "showToast":
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    break;
                case "switchAccount":
                    instance.switchAccount();
                    break;
                case "playMP4":
                    //在主线程中运行playMP4
                    runOnUiThread(() -> {
                        instance.playMP4(msg);
                    });
                    break;
                case "savePlayerInfo":
                    // TapdbEvent runs first; if the message is malformed it only prints a stack
                    // trace, and savePlayerInfo still runs.
                    instance.TapdbEvent(msg);
                    instance.savePlayerInfo(msg);
                    break;
                case "openURL":
                    Log.d("TAG", "openURL: " + msg);
                    // Hands the URL to the system as a view intent, so another app opens it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
                    startActivity(intent);
                    break;
                case "force_update_link":
                    Log.d("TAG", "force_update_link: " + msg);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
                    startActivity(intent1);
                    break;
                case "saveCDN":
                    // Replaces the stored list with this single URL, provided it contains "http";
                    // the in-memory CDN array stays as it is until the next launch.
                    instance.saveCDN(msg, "", "");
                    break;

                default:
                    Log.d("TAG", "未定义的JSToAndroid: " + type);
                    break;
            }
        }

        @JavascriptInterface
        public void showToast(String text) {
            Log.d("TAG", "showToast: " + text);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void force_update_link(String url) {
            Log.d("JS2JAVA", "force_update_link: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        /**
         * Wraps method and args as {"method":...,"prama":...} and passes that JSON text as a
         * single-quoted string to the page's fromAndroidCall.
         */
        public void callJs(String method, String args) {
            Log.d("TAG", "begin callJs: " + method + "   " + args);
            try {
                JSONObject result1 = new JSONObject();
                result1.put("method", method);
                result1.put("prama", args);

                // Backslashes are escaped first so the backslashes added for quotes and line
                // breaks are not doubled again.
                final String js = String.format("fromAndroidCall('%s')",
                        result1.toString().
                                replace("\\", "\\\\").
                                replace("\"", "\\\"").
                                replace("'", "\\'").
                                replace("\n", "\\n").
                                replace("\r", "\\r"));
                Log.d("TAG", "begin callJs: " + js);

                // evaluateJavascript must be called on the UI thread, and callJs may be reached
                // from any thread.
                MainActivity.this.runOnUiThread(() -> webView.evaluateJavascript(js, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads a blank page and stops loading before detaching clients and the bridge, so no
            // callbacks reach a destroyed view.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeJavascriptInterface("Android");
            webView.removeAllViews();
            webView.destroy();
            // Cleared so the null checks in onResume and the timeout runnable skip the destroyed
            // view.
            webView = null;
        }
        super.onDestroy();
    }

    private void saveCDN(String CDN1, String CDN2, String CDN3) {
        String cdn = "";
        if (CDN1.contains("http")) {
            Log.d("TAG", "CDN1 = " + CDN1);
            cdn += CDN1 + ";";
        }
        if (CDN2.contains("http")) {
            Log.d("TAG", "CDN2 = " + CDN2);
            cdn += CDN2 + ";";
        }
        if (CDN3.contains("http")) {
            Log.d("TAG", "CDN3 = " + CDN3);
            cdn += CDN3 + ";";
        }
        Log.d("TAG", "cdn = " + cdn);

        // When no argument qualifies, the previously stored list is kept unchanged.
        if (!cdn.contains("http")) {
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("MyCDN", MODE_PRIVATE).edit();
        editor.putString("cdn", cdn);
        editor.apply();
    }

    private String GetCDN() {
        SharedPreferences spf = getSharedPreferences("MyCDN", MODE_PRIVATE);
        return spf.getString("cdn", "");
    }

    /**
     * Reads a string from the manifest meta-data; returns "" when the key is absent or the lookup
     * throws, including when there is no meta-data bundle.
     */
    public String getBundleData(String key) {
        try {
            // 从AndroidManifest.xml获取meta-data
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Bundle.getInt gives 0 for a missing or non-integer key, and any lookup failure also yields
     * 0.
     */
    public int getBundleInt(String key) {
        try {
            // 从AndroidManifest.xml获取meta-data
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Expects JSON such as
     * {"dataType":1,"server_id":"s1","role_id":"r1","role_name":"n","role_level":10}; type 1 sets
     * role, name, server and level, type 2 only the level, other types nothing. A missing field
     * throws before any TapDB call in its branch.
     */
    public void TapdbEvent(String str) {
        try {
            JSONObject parameterJson = new JSONObject(str);

            int dataType = parameterJson.getInt("dataType");

            //判断是角色信息还是等级
            if (dataType == 1) {
                String serverId = parameterJson.getString("server_id");
                String userId = parameterJson.getString("role_id");
                String userName = parameterJson.getString("role_name");
                int level = parameterJson.getInt("role_level");

                TapDB.setUser(userId);//设置角色ID
                TapDB.setName(userName);  //设置昵称
                TapDB.setServer(serverId);
                TapDB.setLevel(level);
            } else if (dataType == 2) {
                int level = parameterJson.getInt("role_level");

                TapDB.setLevel(level);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onCreate and shared by playMP4, its completion listener and the close button.
     */
    private VideoView mVideoView;
    private ImageButton mBtnClose;
    private ImageView mImageView;

    /**
     * Canonical paths resolve ".." and symbolic links, so a name like "../x" resolving outside dir
     * returns false; a path that cannot be resolved also returns false.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling like "files2" from matching the prefix
            // "files".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Plays "<name>.mp4" from the app's files directory, copying it there from assets "mp4/" the
     * first time.
     */
    private void playMP4(String mp4Name) {
        File mp4File = new File(this.getFilesDir(), mp4Name + ".mp4");
        // Rejects names whose file would land outside the files directory before any view is
        // shown.
        if (mp4Name == null || !isInsideDir(this.getFilesDir(), mp4File)) {
            Log.d("mp4", "invalid mp4 name: " + mp4Name);
            return;
        }
        //黑屏
        mVideoView.setVisibility(View.VISIBLE);
        mBtnClose.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.VISIBLE);
        // An existing file is reused, so the asset is copied only once per install.
        if (!mp4File.exists()) {
            try (InputStream is = getAssets().open("mp4/" + mp4Name + ".mp4");
                 OutputStream os = new FileOutputStream(mp4File)) {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at end of stream, which ends the loop.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } catch (IOException e) {
                // 复制失败时删除残缺文件，下次重新复制；本次仍尝试播放
                mp4File.delete();
            }
        }
        mVideoView.setVideoPath(mp4File.getAbsolutePath());
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.start();
        // When playback ends, all three views are hidden, matching the close button.
        mVideoView.setOnCompletionListener(mp -> {
            Log.d("mp4", "播放完毕");
            // 隐藏 VideoView 控件
            mVideoView.setVisibility(View.INVISIBLE);
            // 隐藏关闭按钮
            mBtnClose.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Moves to the next base URL, wrapping to 0 past the end, e.g. with two entries the indexes go
     * 0, 1, 0.
     */
    private void LoadNextCDN() {
        CDNIndex++;
        if (CDNIndex >= CDN.length) {
            CDNIndex = 0;
        }
        // 跳过空的CDN地址
        int Index = CDNIndex;
        // Scans forward past empty entries; if only empty entries remain up to the end, CDNIndex
        // keeps its value.
        while (Index < CDN.length) {
            if (!CDN[Index].isEmpty()) {
                CDNIndex = Index;
                break;
            }
            Index++;
        }

        String url = CDN[CDNIndex] + parameter;
        Log.d("TAG", "loadUrl = " + url);
        // The timer starts before loadUrl so a load that never begins still moves on after ten
        // seconds.
        startTimeoutTimer();
        webView.loadUrl(url);
        //获取当前时间
        startTime = System.currentTimeMillis();
    }

    /**
     * Replaces any pending timeout with a new one ten seconds out.
     */
    private void startTimeoutTimer() {
        cancelTimeoutTimer();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查WebView的加载进度，如果没有完全加载，则视为超时
                if (webView != null && webView.getProgress() < 100) {
                    // Progress below 100 after ten seconds counts as a timeout; LoadNextCDN starts
                    // a fresh timer for the next URL, so the rotation continues until a page
                    // starts.
                    LoadNextCDN();
                }
            }
        };
        handler.postDelayed(timeoutRunnable, WEBVIEW_TIMEOUT);
    }

    /**
     * Safe to call repeatedly; the field is cleared so a second call does nothing.
     */
    private void cancelTimeoutTimer() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }
}
