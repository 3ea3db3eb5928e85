/*
 * Robolectric tests that drive the game activity's JavaScript bridge against a local platform
 * server. They cover login through the login page and the deep link back, payment orders, account
 * switching and analytics events. Each test starts with a fresh GameSdkActivity and no static
 * token. The helpers play the page and the browser: they start the activities the SDK asks for and
 * follow the server's redirect. Asynchronous effects are awaited with Platform.waitFor and checked
 * against the server's recorded orders and events, the shadow WebView, toasts and captured logs.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import games.h365.sdk.HttpResult;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.activity.DeepLinkActivity;
import games.h365.sdk.activity.PaymentActivity;
import games.h365.sdk.util.WebViewController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import platformserver.PlatformServer;
import testsupport.Platform;

/**
 * Robolectric provides the Android classes and the shadows used to inspect started activities, web
 * views, toasts and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {
    /**
     * One server for the whole class keeps orders and events from earlier tests, so the tests
     * match on fresh UUIDs or on an index taken first.
     */
    private final PlatformServer server = Platform.server();
    private GameSdkActivity game;
    private ActivityController<AuthenticationActivity> auth;
    private WebView loginView;
    private String loginPage;
    private String pageCall;

    @Before
    public void start() {
        GameSdkActivity.p_token = null; // a fresh process has no token
        // setup runs create, start and resume, so the game's WebView and bridge exist before each
        // test.
        game = Robolectric.buildActivity(GameSdkActivity.class).setup().get();
    }

    @Test
    public void loginPageDeepLinkReachesPageAndSavedTokenSkipsPage() throws Exception {
        login();
        game.webView.evaluateJavascript("", null); // forget the first call
        // Counted after login, so the wait below needs a new unread-count answer and not the one
        // from the first login.
        long answers = unreadAnswers();
        game.webFace.JSCallAndroid("login", "");
        Platform.waitFor(() -> pageCall.equals(shadowOf(game.webView).getLastEvaluatedJavascript())
                && unreadAnswers() > answers);
        // No activity was started: the saved token let the second login skip the login page.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void deepLinkWithoutTokenFailsAndPageGetsNothing() {
        openLoginPage();
        // The callback link has no token, so the SDK must log the failure.
        followDeepLink(Uri.parse(loginPage).getQueryParameter("callback"));
        Platform.waitFor(() -> logged("H365", "登录失败，error=The authentication is invalid."));
        // The page was never called.
        assertNull(shadowOf(game.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void payCreatesUsdOrderWithTokenAndOpensTransactionPage() throws Exception {
        String token = login();
        // A fresh order number separates this order from others stored in the shared server.
        String orderNo = "O" + UUID.randomUUID();
        game.webFace.JSCallAndroid("pay", payJson(orderNo, "72").toString());
        // The game starts PaymentActivity, which starts WebViewController; started waits for each
        // of these intents.
        WebViewController page = Robolectric.buildActivity(WebViewController.class,
                started(Robolectric.buildActivity(PaymentActivity.class, started()).setup().get())).setup().get();
        JsonObject order = order(orderNo);
        // The pay call's money "72" must give a 10.0 USD order.
        assertEquals(10.0, order.get("unitPrice").getAsDouble(), 0);
        assertEquals("USD", order.get("currency").getAsString());
        WebView view = webViewOf(page);
        Uri url = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals("/pages/transaction", url.getPath());
        assertEquals(order.get("paymentId").getAsString(), url.getQueryParameter("paymentId"));
        // paymentId is sent both in the query and as a header, and the login token as the
        // serviceToken header.
        assertEquals(order.get("paymentId").getAsString(), shadowOf(view).getLastAdditionalHttpHeaders().get("paymentId"));
        assertEquals(token, shadowOf(view).getLastAdditionalHttpHeaders().get("serviceToken"));
    }

    @Test
    public void payRoundsToCentsAndMissingKeyCreatesNoOrder() throws Exception {
        login();
        String missing = "M" + UUID.randomUUID();
        String orderNo = "O" + UUID.randomUUID();
        JSONObject noLevel = payJson(missing, "72");
        // Without level, this pay call must create no order.
        noLevel.remove("level");
        game.webFace.JSCallAndroid("pay", noLevel.toString());
        game.webFace.JSCallAndroid("pay", payJson(orderNo, "10").toString());
        // Money "10" must give a price rounded to cents, 1.39.
        assertEquals(1.39, order(orderNo).get("unitPrice").getAsDouble(), 0);
        // Checked only after the later order exists on the server.
        assertTrue(server.orders().stream().noneMatch(o -> o.get("orderId").getAsString().equals(missing)));
        // The first queued activity start is the payment page.
        assertEquals(PaymentActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void withoutLoginSwitchAccountFailsAndPayIsRefused() throws Exception {
        // With no token the logout fails, and the SDK logs the error.
        game.webFace.JSCallAndroid("switchAccount", "");
        Platform.waitFor(() -> logged("H365", "登出失败，error=token is null or empty"));
        String orderNo = "O" + UUID.randomUUID();
        game.webFace.JSCallAndroid("pay", payJson(orderNo, "72").toString());
        // pay without login reaches the server, which answers 401, and the SDK logs that status.
        Platform.waitFor(() -> logged("H365", "支付状态 statusCode: 401"));
        // No reload, no started activity and no order followed.
        assertEquals(0, shadowOf(game.webView).getReloadInvocations());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(server.orders().stream().noneMatch(o -> o.get("orderId").getAsString().equals(orderNo)));
    }

    @Test
    public void switchAccountLogsOutClearsTokenAndReloads() throws Exception {
        String token = login();
        game.webFace.JSCallAndroid("switchAccount", "");
        assertEquals("sdkBackSwitchAccount", ShadowToast.getTextOfLatestToast());
        Platform.waitFor(() -> shadowOf(game.webView).getReloadInvocations() == 1);
        // The server no longer accepts the old token.
        assertEquals(401, userInfo(token).getResponseCode());
        game.webFace.JSCallAndroid("login", "");
        // login opens the login page again, so the saved token was cleared.
        assertEquals(AuthenticationActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void payWithJsonStringCreatesThatOrder() throws Exception {
        String token = login();
        String orderNo = "J" + UUID.randomUUID();
        HttpResult[] result = new HttpResult[1];
        // pay takes the order as a JSON string in the platform's field names plus the token, and
        // reports the raw HttpResult.
        GameSdkActivity.h365SDK.pay("{\"orderId\":\"" + orderNo + "\",\"callbackUrl\":\"http://localhost/notify\","
                + "\"item\":{\"itemId\":\"gem\",\"itemName\":\"Gem\",\"unitPrice\":2.5,\"quantity\":3},"
                + "\"currency\":\"TWD\"}", token, r -> result[0] = r);
        Platform.waitFor(() -> result[0] != null);
        JsonObject order = order(orderNo);
        assertEquals(order.get("paymentId").getAsString(),
                new JSONObject(result[0].data).getJSONObject("data").getString("paymentId"));
        // The item fields arrive unchanged: "Gem", quantity 3, price 2.5, currency TWD.
        assertEquals("Gem x 3 at 2.5 TWD", order.get("itemName").getAsString() + " x " + order.get("quantity")
                + " at " + order.get("unitPrice") + " " + order.get("currency").getAsString());
    }

    @Test
    public void analyticsEventsReachPlatformSingularAndMatomo() throws Exception {
        // The event index is taken before login, so only this test's events are checked.
        int from = server.events().size();
        login();
        game.webFace.JSCallAndroid("savePlayerInfo", "{\"dataType\":0,\"server_id\":\"1\",\"server_name\":\"s1\","
                + "\"role_id\":\"r1\",\"role_name\":\"hero\",\"role_level\":\"3\"}");
        game.webFace.JSCallAndroid("pay", payJson("A" + UUID.randomUUID(), "72").toString());
        // prop_name "Gems" and money "72" must become a checkout of item Gems at price 10 USD with
        // quantity 1. The register event must carry no value.
        Platform.waitFor(() -> events(from).contains("initiatedCheckoutEvent {\"itemId\":\"Gems\",\"itemName\":\"Gems\","
                + "\"price\":10,\"currency\":\"USD\",\"quantity\":1}") && events(from).contains("gameRegister null"));
        started(); // the payment page, so that nothing reaches the next test
        // Each login step must be reported as a successful step completion.
        for (String step : new String[] {"h365_sdk_call_login", "h365_sdk_login", "h365_sdk_validate"}) {
            assertTrue(step, events(from).contains("stepCompletionEvent {\"stepId\":\"" + step + "\",\"stepName\":\""
                    + step + "\",\"isSuccess\":true}"));
        }
        // The registration must also reach the two other analytics log tags.
        assertTrue(logged("Singular", "event Registration [registration_method, H365]"));
        assertTrue(logged("Matomo", "event ActivityTracking/gameRegister"));
    }

    /** Plays the page, the login page and the browser; returns the token once the page got its uuid. */
    private String login() throws Exception {
        // Taken first, so the final wait needs an unread-count answer that comes after this login.
        long answers = unreadAnswers();
        openLoginPage();
        // The login page is actually served by the server.
        assertTrue(read(open(loginPage)).contains("H365"));
        // Posts the form to the signin path on the same host as the login page.
        HttpURLConnection signIn = open(new URL(new URL(loginPage), "/login/signin").toString());
        // With redirects off, the 302 and its Location header, the deep link carrying the token,
        // stay visible.
        signIn.setInstanceFollowRedirects(false);
        signIn.setDoOutput(true);
        // A random user name makes each login a new user; the callback from the login page is
        // form-encoded.
        signIn.getOutputStream().write(("userName=u" + UUID.randomUUID() + "&callback=" + URLEncoder.encode(
                Uri.parse(loginPage).getQueryParameter("callback"), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, signIn.getResponseCode());
        String link = signIn.getHeaderField("Location");
        followDeepLink(link);
        String token = Uri.parse(link).getQueryParameter("token");
        // User info returns the uuid that the page call must carry.
        String uuid = new JSONObject(read(userInfo(token))).getJSONObject("data").getString("uuid");
        // The exact JavaScript the SDK must evaluate: fromAndroidCall with an escaped JSON whose
        // method is login and whose prama is the uuid with a fixed suffix.
        pageCall = "fromAndroidCall('{\\\"method\\\":\\\"login\\\",\\\"prama\\\":\\\"" + uuid + "#28543451#0\\\"}')";
        Platform.waitFor(() -> pageCall.equals(shadowOf(game.webView).getLastEvaluatedJavascript())
                && unreadAnswers() > answers); // the unread count asked after login has come too
        return token;
    }

    /**
     * The login call starts AuthenticationActivity, which starts a WebViewController whose WebView
     * loads the login page.
     */
    private void openLoginPage() {
        game.webFace.JSCallAndroid("login", "");
        auth = Robolectric.buildActivity(AuthenticationActivity.class, started()).setup();
        loginView = webViewOf(Robolectric.buildActivity(WebViewController.class, started(auth.get())).setup().get());
        loginPage = shadowOf(loginView).getLastLoadedUrl();
        auth.pause().stop(); // covered by the login page
    }

    /**
     * The WebView client must claim the link. DeepLinkActivity must then send an intent back to
     * the existing AuthenticationActivity, delivered there as a new intent.
     */
    private void followDeepLink(String link) {
        assertTrue(shadowOf(loginView).getWebViewClient().shouldOverrideUrlLoading(loginView, link));
        Intent back = started(Robolectric.buildActivity(DeepLinkActivity.class, started()).setup().get());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Only these two flags are checked; any others are masked off.
        assertEquals(flags, back.getFlags() & flags);
        auth.newIntent(back).restart().resume();
    }

    /**
     * Waits until the server holds the order, then returns the first match.
     */
    private JsonObject order(String orderNo) {
        Platform.waitFor(() -> server.orders().stream().anyMatch(o -> o.get("orderId").getAsString().equals(orderNo)));
        return server.orders().stream().filter(o -> o.get("orderId").getAsString().equals(orderNo)).findFirst().get();
    }

    /**
     * Lists events from index from onward as "name value", with "null" when there is no value, for
     * example "gameRegister null".
     */
    private List<String> events(int from) {
        List<JsonObject> all = server.events();
        return all.subList(from, all.size()).stream().map(e -> e.get("eventName").getAsString() + " "
                + (e.has("eventValue") ? e.get("eventValue").getAsString() : "null")).collect(Collectors.toList());
    }

    /**
     * The game's pay payload; one test removes its level key.
     */
    private static JSONObject payJson(String orderNo, String money) throws Exception {
        return new JSONObject().put("prop_name", "Gems").put("orderno", orderNo).put("money", money)
                .put("notify_url", "http://localhost/notify").put("userId", "1").put("name", "p").put("level", "1")
                .put("serverId", "1");
    }

    /**
     * Not yet connected: reading the code or the body sends the request with the token.
     */
    private HttpURLConnection userInfo(String token) throws Exception {
        HttpURLConnection c = open(new URL(new URL(loginPage), "/api/v1/user/get-user-info").toString());
        c.setRequestProperty("Authorization", token);
        return c;
    }

    private Intent started() {
        return started(game);
    }

    /**
     * Polls until the activity has started another one and returns that intent; the array lets the
     * lambda keep the intent it found.
     */
    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        Platform.waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The WebView is expected as the first child of the first child of the content view.
     */
    private static WebView webViewOf(WebViewController controller) {
        ViewGroup content = controller.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Counts SDK log lines about unread messages, one for each unread-count answer.
     */
    private static long unreadAnswers() {
        return ShadowLog.getLogsForTag("games.h365.sdk.H365SDK").stream()
                .filter(l -> l.msg.startsWith("User's unread message")).count();
    }

    /**
     * True when any log line under the tag starts with the given text.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Reads the whole body as UTF-8; getInputStream throws for error statuses.
     */
    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
