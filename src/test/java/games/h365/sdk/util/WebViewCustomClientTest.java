/*
 * Checks how URLs are routed out of the SDK's web pages. WebViewController.loadURL starts
 * WebViewController with the URL, which the test replays to build the activity and reach its
 * WebViewClient. The client sends deep links to DeepLinkActivity, keeps http and https links in
 * the view, and opens "browser:" links and other schemes with ACTION_VIEW. Built with true, the
 * client sends https links outside as well. DeepLinkActivity picks an activity by the last path
 * segment, passes the URI on with SINGLE_TOP and CLEAR_TOP, and finishes, starting nothing for an
 * unknown path.
 */
package games.h365.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.activity.DeepLinkActivity;
import games.h365.sdk.activity.OpenWebPageActivity;
import games.h365.sdk.activity.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewCustomClientTest {

    /**
     * Checks the view itself before its children; returns null when no WebView is found.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Consumes the next started intent and requires an ACTION_VIEW with exactly this data.
     */
    private static void assertOpened(Activity a, String url) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    /**
     * The helper object is discarded; only its constructor's effect is needed before the deep-link
     * check below.
     */
    @Test
    public void pageLinksGoToTheAppTheWebViewOrOutside() {
        // as H365SDK sets the deep link scheme from the platform name
        new DeepLinkHelper(new PlatformConfig(RuntimeEnvironment.getApplication().getString(R.string.platform),
                "m", "s", "c", false));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // loadURL starts an activity from the game activity; its intent is replayed to build
        // WebViewController itself.
        WebViewController.loadURL(game, Uri.parse("https://example.com/login"));
        Intent start = shadowOf(game).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(WebViewController.class, start).setup().get();
        WebView view = findWebView(a.getWindow().getDecorView());
        assertEquals("https://example.com/login", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        String deepLink = "h365://h365.games/wh.bing.lin/auth?token=t1";
        assertTrue(client.shouldOverrideUrlLoading(view, deepLink));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(deepLink, i.getDataString());

        // Returning false keeps http and https pages in the WebView, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://example.com/next"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The "browser:" prefix is stripped and the rest is opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, "browser:https://example.com/out"));
        assertOpened(a, "https://example.com/out");
        assertTrue(client.shouldOverrideUrlLoading(view, "line://msg/text/hi"));
        assertOpened(a, "line://msg/text/hi");

        // With true as the second argument, https links are opened outside as well.
        WebViewClient outside = new WebViewCustomClient(new WebViewDeepLinkHelper(a), true);
        assertTrue(outside.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertOpened(a, "https://example.com/next");
    }

    @Test
    public void deepLinkActivityRoutesByLastPath() {
        // Parallel arrays: path k must start routes[k].
        Class<?>[] routes = {AuthenticationActivity.class, PaymentActivity.class, OpenWebPageActivity.class};
        String[] paths = {"auth", "payment", "openWebPage"};
        for (int k = 0; k < paths.length; k++) {
            Uri uri = Uri.parse("h365://h365.games/wh.bing.lin/" + paths[k] + "?token=t1");
            // Only create() runs; routing and finishing already happen there, as the assertions
            // right after show.
            Activity a = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, uri))
                    .create().get();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(routes[k].getName(), i.getComponent().getClassName());
            assertEquals(uri, i.getData());
            assertTrue(a.isFinishing());
            // Masks the flags so other flags on the intent do not matter.
            assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    i.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        Uri unknown = Uri.parse("h365://h365.games/wh.bing.lin/elsewhere");
        Activity a = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, unknown))
                .create().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
