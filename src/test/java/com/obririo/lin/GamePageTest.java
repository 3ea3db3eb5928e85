/*
 * Tests how the game activity builds its page URL and recovers when the page fails to load. The
 * helpers start a fresh activity, edit the live manifest meta-data and read back the last URL the
 * web view loaded. Each test then changes one input and checks the URL: the device locale, the
 * manifest lang and pc values, the saved CDN list, page errors and the load timeout. A last test
 * covers the quit dialog.
 */
package com.obririo.lin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.game.sdk.GameSdkActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Platform;
import wh.bing.lin.R;

@RunWith(RobolectricTestRunner.class)
public class GamePageTest {

    /**
     * Every test in this class first calls Platform.server, the same call the other activity tests
     * make before they start an activity.
     */
    @Before
    public void startPlatform() {
        Platform.server();
    }

    /**
     * Builds and runs a new activity through setup each time, so every call reads the current
     * locale, meta-data and preferences again.
     */
    static GameSdkActivity start() {
        return Robolectric.buildActivity(GameSdkActivity.class).setup().get();
    }

    /**
     * Returns the meta-data bundle itself rather than a copy, so a put or remove here changes what
     * the next started activity reads.
     */
    static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * Only the most recent load counts, so after a failover this returns the new CDN's URL.
     */
    static String loaded(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    private static String mlan(String url) {
        return Uri.parse(url).getQueryParameter("mlan");
    }

    @Test
    public void pageUrlCarriesChannelVersionLanguageAndPc() {
        GameSdkActivity a = start();
        String url = loaded(a);
        // Pattern.quote makes the CDN1 value match literally. The rest pins the query order:
        // mppf=official, app_version=1, mlan=en and a numeric v.
        assertTrue(url, url.matches(Pattern.quote(a.getBundleData("CDN1"))
                + "\\?mppf=official&app_version=1&mlan=en&v=\\d+"));
        assertSame(a.webFace, shadowOf(a.webView).getJavascriptInterface("Android"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.webView.getSettings().getMixedContentMode());
        View placeholder = a.findViewById(R.id.placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // The placeholder stays visible until the web view client reports that the page has
        // finished loading.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, url);
        assertEquals(View.GONE, placeholder.getVisibility());

        // Each pair maps a default locale to the expected mlan value. French has no entry of its
        // own, so it falls back to en.
        String[][] locales = {{"zh-CN", "cn"}, {"zh-TW", "tw"}, {"ko-KR", "kr"}, {"vi-VN", "viet"},
                {"ja-JP", "ja"}, {"th-TH", "th"}, {"fr-FR", "en"}};
        for (String[] l : locales) {
            Locale.setDefault(Locale.forLanguageTag(l[0]));
            assertEquals(l[0], l[1], mlan(loaded(start())));
        }
        // A manifest lang overrides the locale, so Korea gives ja instead of kr. A pc value of 1
        // adds mpc=1 as the last parameter.
        metaData().putString("lang", "ja");
        metaData().putInt("pc", 1);
        Locale.setDefault(Locale.KOREA);
        url = loaded(start());
        assertEquals("ja", mlan(url));
        assertTrue(url, url.endsWith("&mpc=1"));
    }

    @Test
    public void manifestWithoutLangOrSpareCdnsLoadsTheFirstCdnInTheLocaleLanguage() {
        // Without lang and without the spare CDN entries, the URL still starts with CDN1 and takes
        // mlan from the locale.
        metaData().remove("lang");
        metaData().remove("CDN2");
        metaData().remove("CDN3");
        GameSdkActivity a = start();
        assertTrue(loaded(a).startsWith(a.getBundleData("CDN1") + "?mppf=official&app_version=1&mlan=en&"));
    }

    /**
     * The dynamic proxy answers isForMainFrame with the flag. Every other method it gets returns
     * the parsed URL, which is what getUrl needs.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    /**
     * The description text is only a label; the failover tests below depend on the error code.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }

    @Test
    public void failsOverToTheNextCdnOnErrorAndTimeout() {
        // The saved value has an empty entry between the separators and a trailing separator. The
        // steps below only ever load a and b, alternating between them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyCDN", Context.MODE_PRIVATE).edit()
                .putString("cdn", "http://a.invalid/g;;http://b.invalid/g;").commit();
        GameSdkActivity a = start();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        assertTrue(loaded(a).startsWith("http://a.invalid/g?mppf="));
        // Reports error -2 on the main frame for whatever URL is loaded at that moment, which is
        // the error that triggers a switch.
        Runnable fail = () -> client.onReceivedError(a.webView, request(loaded(a), true), error(-2));

        // The same code on a non-main-frame resource such as an image leaves the current CDN in
        // place.
        client.onReceivedError(a.webView, request("http://a.invalid/g/logo.png", false), error(-2));
        assertTrue(loaded(a).startsWith("http://a.invalid/g?"));
        fail.run();
        assertTrue(loaded(a).startsWith("http://b.invalid/g?"));
        // Codes -1 and -10 on the main frame also keep b, so only some error codes cause a switch.
        client.onReceivedError(a.webView, request(loaded(a), true), error(-1));
        client.onReceivedError(a.webView, request(loaded(a), true), error(-10));
        assertTrue(loaded(a).startsWith("http://b.invalid/g?"));
        fail.run();
        // A failure on the last entry wraps around to the first one.
        assertTrue(loaded(a).startsWith("http://a.invalid/g?"));

        // nothing loaded in 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With no page-finished callback within 10 s, the timeout moves from a to b.
        assertTrue(loaded(a).startsWith("http://b.invalid/g?"));

        // Once the page reports finished, the timeout no longer switches CDNs.
        client.onPageFinished(a.webView, loaded(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(loaded(a).startsWith("http://b.invalid/g?"));
    }

    @Test
    public void savedCdnIsLoadedFirstOnTheNextStart() {
        GameSdkActivity a = start();
        // The valid URL is stored with a trailing separator. The text that is not a URL leaves the
        // stored value unchanged.
        a.webFace.JSCallAndroid("saveCDN", "https://saved.invalid/game");
        a.webFace.JSCallAndroid("saveCDN", "not a url");
        assertEquals("https://saved.invalid/game;", a.getSharedPreferences("MyCDN", Context.MODE_PRIVATE)
                .getString("cdn", null));
        // On the next start the saved CDN comes before the manifest CDNs.
        assertTrue(loaded(start()).startsWith("https://saved.invalid/game?mppf=official&"));
    }

    @Test
    public void backAsksBeforeQuitting() {
        GameSdkActivity a = start();
        // Back does not finish the activity straight away. It shows a confirmation dialog.
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs any work the button click posted before the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());

        // A second back press opens a new dialog, and its positive button finishes the activity.
        a.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
