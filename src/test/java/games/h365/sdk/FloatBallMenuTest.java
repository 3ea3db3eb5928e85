/*
 * Tests the floating ball menu shown over the game activity, using the test platform for accounts
 * and pages. start optionally stores a token in the auth preferences, then waits until the ball is
 * attached to the new activity. openMenu taps the ball and finds the menu window, panel gets the
 * container of the menu items, and pageOpenedBy follows the intents down to the web view that
 * shows a page. The tests cover the menu layout and badge, dismissal, login prompts, page URLs
 * with their headers, and the overlay reload.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Platform.base;
import static testsupport.Platform.http;
import static testsupport.Platform.signIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.sdk.GameSdkActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.activity.OpenWebPageActivity;
import games.h365.sdk.appbrowser.OverlayAppBrowser;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.menu.FloatMenu;
import games.h365.sdk.floatballwidget.menu.MenuLayout;
import games.h365.sdk.util.WebViewController;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.Platform;

@RunWith(RobolectricTestRunner.class)
public class FloatBallMenuTest {

    @Test
    public void ballTapOpensMenuOnItsSideWithBalanceRedDotAndClosing() throws IOException {
        Platform.server();
        // start gets a freshly signed-in token, so the account items act as logged in.
        GameSdkActivity activity = start(signIn());
        FloatMenu menu = openMenu();
        MenuLayout layout = (MenuLayout) menu.getChildAt(0);
        View panel = panel(menu);
        assertTrue(layout.isExpanded());
        // With the ball near the left edge, the left-hand balance row is hidden and the panel
        // starts at x 0.
        assertEquals(View.GONE, ((View) menu.findViewById(R.id.h_coins_balance_left).getParent()).getVisibility());
        assertEquals(0, panel.getLeft());
        assertTrue(panel.getRight() > 0);
        TextView balance = panel.findViewById(R.id.h_coins_balance_text);
        // The balance comes from the server asynchronously, so the test waits for the text rather
        // than reading it at once.
        Platform.waitFor(() -> balance.getText().toString().equals("100"));

        View dot = panel.findViewById(R.id.notification_red_dot);
        TextView unread = panel.findViewById(R.id.notification_unread_text);
        // The badge shows the count as it is, shows 99+ for anything above 99, and is hidden at 0.
        FloatBallManager.getInstance().setNotificationItemRedDot(5);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("5", unread.getText().toString());
        FloatBallManager.getInstance().setNotificationItemRedDot(120);
        assertEquals("99+", unread.getText().toString());
        FloatBallManager.getInstance().setNotificationItemRedDot(0);
        assertEquals(View.GONE, dot.getVisibility());

        // A refresh shows the updating text until the new balance arrives, and the menu stays open
        // and expanded.
        panel.findViewById(R.id.h_coins_balance_right).performClick();
        assertEquals(activity.getString(R.string.updating), balance.getText().toString());
        Platform.waitFor(() -> balance.getText().toString().equals("100"));
        idle();
        assertTrue(menu.isAttachedToWindow() && layout.isExpanded());

        // Both a back key press and a touch outside the menu close it.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(menu.isAttachedToWindow());
        openMenu().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 900, 900, 0));
        idle();
        assertFalse(menu.isAttachedToWindow());

        // The coins item opens its page in OpenWebPageActivity and closes the menu.
        panel(openMenu()).findViewById(R.id.h_coins_item).performClick();
        assertEquals(OpenWebPageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        idle();
        assertFalse(menu.isAttachedToWindow());
    }

    @Test
    public void loggedOutAccountItemsAskToLogIn() {
        Platform.server();
        // Without a token, each of the four account items shows the login dialog instead of
        // opening a page.
        GameSdkActivity activity = start(null);
        View panel = panel(openMenu());
        for (int id : new int[] {R.id.h_coins_balance_right, R.id.h_coins_item, R.id.transaction_record_item,
                R.id.notification_item}) {
            panel.findViewById(id).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.need_login_tips_title), shadowOf(dialog).getTitle());
            dialog.dismiss();
        }
        // Four shown dialogs, one per click, and no activity started.
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuPagesOpenInWebPageActivityWithQueryAndToken() throws IOException {
        Platform.server();
        String token = signIn();
        // Reads the user's details from the server so the customer-service URL can be checked
        // against them.
        JsonObject user = JsonParser.parseString(http("GET", base() + "/api/v1/user/get-user-info", Map.of("Authorization", token), null))
                .getAsJsonObject().getAsJsonObject("data");
        GameSdkActivity activity = start(token);
        // The login call and the wait for its JavaScript callback make sure the session is set up
        // before any page opens.
        activity.webFace.JSCallAndroid("login", "");
        Platform.waitFor(() -> shadowOf(activity.webView).getLastEvaluatedJavascript() != null);
        // Each row holds the item id, the path, the expected utm_source (null meaning absent) and
        // the expected serviceToken header (null meaning none).
        Object[][] pages = {
            {R.id.h_coins_item, "/pages/top-up", "official", token},
            {R.id.transaction_record_item, "/pages/transaction-record", null, token},
            {R.id.account_item, "/pages/forgot-password", "official", null},
            {R.id.faq_item, "/pages/faq", null, null},
            {R.id.cs_item, "/pages/website", "official", token},
            {R.id.notice_item, "/pages/notice", null, null}};
        Map<Object, Uri> opened = new HashMap<>();
        for (Object[] page : pages) {
            panel(openMenu()).findViewById((int) page[0]).performClick();
            WebView web = pageOpenedBy(activity);
            Uri uri = Uri.parse(shadowOf(web).getLastLoadedUrl());
            // With the query removed, what remains must be exactly the server base plus the path.
            assertEquals(base() + page[1], uri.buildUpon().clearQuery().build().toString());
            assertEquals("en-US", uri.getQueryParameter("language"));
            assertEquals("Android", uri.getQueryParameter("os"));
            assertEquals(activity.getString(R.string.version), uri.getQueryParameter("sdkVersion"));
            assertEquals(page[2], uri.getQueryParameter("utm_source"));
            Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
            // No extra headers at all counts the same as having no serviceToken.
            assertEquals(page[3], headers == null ? null : headers.get("serviceToken"));
            opened.put(page[0], uri);
        }
        // Only the customer-service page carries serviceId, userSn and userId, taken from the user
        // info.
        Uri chat = opened.get(R.id.cs_item);
        assertEquals("lin", chat.getQueryParameter("serviceId"));
        assertEquals(user.get("userSn").getAsString(), chat.getQueryParameter("userSn"));
        assertEquals(user.get("uuid").getAsString(), chat.getQueryParameter("userId"));
        assertEquals("en-US", opened.get(R.id.faq_item).getQueryParameter("lang"));
    }

    @Test
    public void overlayWaitingForItsPageLoadsItAgainAfterThreeSeconds() {
        // A plain activity is enough to host the overlay. After three seconds the second launchUrl
        // log line shows that the page was loaded again.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new OverlayAppBrowser(activity, false, true).launchUrl(Uri.parse(base() + "/pages/notice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, ShadowLog.getLogsForTag("OverlayAppBrowser").stream()
                .filter(l -> l.msg.startsWith("launchUrl : ")).count());
    }

    /**
     * The token has to be written before the activity starts so the SDK finds it. The wait
     * requires the ball to belong to this activity, since an earlier one may still be showing.
     */
    private static GameSdkActivity start(String token) {
        if (token != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("games.h365.sdk.auth.PREFERENCES_NAME", 0)
                    .edit().putString("games.h365.sdk.auth.TOKEN", token).commit();
        }
        GameSdkActivity activity = Robolectric.buildActivity(GameSdkActivity.class).setup().get();
        Platform.waitFor(() -> FloatBallManager.getInstance().isShow()
                && FloatBallManager.getInstance().getFloatBall().getContext() == activity
                && FloatBallManager.getInstance().getFloatBall().isAttachedToWindow());
        return activity;
    }

    /**
     * Idles first so earlier animations settle, then taps the ball with a down and up at (10, 10)
     * and searches the window views for an attached menu from the same context.
     */
    private static FloatMenu openMenu() {
        idle();
        View ball = FloatBallManager.getInstance().getFloatBall();
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof FloatMenu && view.getContext() == ball.getContext() && view.isAttachedToWindow()) {
                return (FloatMenu) view;
            }
        }
        throw new AssertionError("no menu attached");
    }

    /**
     * Every item looked up by the tests sits under the parent of the right-hand balance button.
     */
    private static View panel(FloatMenu menu) {
        return (View) menu.findViewById(R.id.h_coins_balance_right).getParent();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Follows two intents: from the game activity to OpenWebPageActivity, then to
     * WebViewController. From the decor view it then takes the last child at each level until it
     * reaches a WebView.
     */
    private static WebView pageOpenedBy(GameSdkActivity activity) {
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenWebPageActivity.class.getName(), open.getComponent().getClassName());
        OpenWebPageActivity opener = Robolectric.buildActivity(OpenWebPageActivity.class, open).setup().get();
        Intent controller = shadowOf(opener).getNextStartedActivity();
        View root = Robolectric.buildActivity(WebViewController.class, controller).setup().get()
                .getWindow().getDecorView();
        while (!(root instanceof WebView)) {
            ViewGroup group = (ViewGroup) root;
            root = group.getChildAt(group.getChildCount() - 1);
        }
        return (WebView) root;
    }
}
