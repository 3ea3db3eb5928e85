/*
 * Starts GameSdkActivity under Robolectric against the local platform server from
 * testsupport.Platform and checks what a start does. It covers fetching the SDK config and showing
 * the float ball, sending gameInstall once, choosing the notice language, and showing unread
 * notifications and then ads for a signed-in user. It also covers resolving login and API domains
 * from a domain config, whether cached in preferences or downloaded. Each test calls
 * Platform.server() first, then edits manifest meta-data or SharedPreferences before start()
 * builds the activity. The tests then read back started intents, dialogs, logs, server events and
 * the preferences the SDK rewrote. The FloatBallManager singleton is shared state, so helpers
 * check that the ball belongs to the activity under test.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Platform.base;
import static testsupport.Platform.http;
import static testsupport.Platform.signIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.game.sdk.GameSdkActivity;

import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.floatball.FloatBall;
import games.h365.sdk.floatballwidget.menu.FloatMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import platformserver.PlatformServer;
import testsupport.Platform;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /**
     * Preference file and keys of the saved domain state, which the domain tests seed and read
     * back; the time value is epoch milliseconds stored as a string.
     */
    private static final String DOMAINS = "H365DomainSettings";
    private static final String CONFIG_KEY = "H365DomainSettings_saved_domain_config";
    private static final String TIME_KEY = "UpdatedDomainTimeMillis";
    private static final String LOGIN_KEY = "H365DomainSettings_saved_login_url";
    private static final String API_KEY = "H365DomainSettings_saved_api_domain";
    /**
     * One day in milliseconds, 86,400,000, used to age the saved domain timestamp.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void startFetchesConfigShowsBallAndSendsInstallOnlyFirstTime() {
        PlatformServer server = Platform.server();
        // Taken before the first start so installs() counts only gameInstall events sent from now
        // on.
        long since = System.currentTimeMillis();
        String manifestUrl = meta().getString("SDK_CONFIG_URL");
        ActivityController<GameSdkActivity> first = Robolectric.buildActivity(GameSdkActivity.class).setup();
        // Waits for both the ball and exactly one install event, so the later count of 1 shows the
        // second start sent none.
        Platform.waitFor(() -> ballShownIn(first.get()) && installs(server, since) == 1);
        assertTrue(configLogged("Check Default Config Url " + manifestUrl));
        SharedPreferences settings = prefs("H365SDKSettings");
        assertEquals(manifestUrl, settings.getString("H365SDKSettings_config_url", ""));

        first.pause().stop().destroy();
        // commit() writes synchronously, so the next activity reads a config URL on a port nothing
        // listens on.
        settings.edit().putString("H365SDKSettings_config_url", "http://localhost:1/sdk/config").commit();
        GameSdkActivity second = Robolectric.buildActivity(GameSdkActivity.class).setup().get();
        Platform.waitFor(() -> ballShownIn(second));
        assertTrue(configLogged("Check Config Url http://localhost:1/sdk/config"));
        // After the dead URL is checked, the saved URL is back to the manifest one.
        assertEquals(manifestUrl, settings.getString("H365SDKSettings_config_url", ""));
        assertEquals(1, installs(server, since));
    }

    @Test
    public void languageFromLocaleThroughConfigLanguagesOrFromVietMetaData() {
        Platform.server();
        // Sets the JVM default locale, which the first start reads; the second start switches to
        // US and relies on the "lang" meta-data value instead.
        Locale.setDefault(new Locale("vi", "VN"));
        assertEquals("vi-VN", noticeLanguage(start()));
        Locale.setDefault(Locale.US);
        meta().putString("lang", "viet");
        assertEquals("vi-VN", noticeLanguage(start()));
    }

    @Test
    public void unreadNotificationsShowOnceThenAdsForLoggedInUser() throws IOException {
        Platform.server();
        String token = signIn();
        // Creates a payment for this user before start, ahead of the expected notification dialog.
        order(token);
        // Stores the token where the SDK looks for its auth token, so the activity starts as a
        // logged-in user.
        prefs("games.h365.sdk.auth.PREFERENCES_NAME").edit().putString("games.h365.sdk.auth.TOKEN", token).commit();
        GameSdkActivity activity = start();
        Platform.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog notification = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView page = webViewIn(notification.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(base() + "/pages/notification?"));
        Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        assertEquals(token, headers.get("serviceToken"));
        // The ball's second child is the unread dot that the rest of the test watches.
        View ballDot = FloatBallManager.getInstance().getFloatBall().getChildAt(1);
        assertEquals(View.VISIBLE, ballDot.getVisibility());

        // The neutral button is disabled at 2 seconds of main-looper time and enabled by 3, so it
        // unlocks between the two.
        Button back = notification.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(back.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(back.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(back.isEnabled());
        // The shadow WebView does not fetch pages, so the test requests the notification URL
        // itself with the same headers before expecting the dot to hide.
        http("GET", url, headers, null);
        back.performClick();
        Platform.waitFor(() -> ballDot.getVisibility() == View.GONE);
        // After back, the newest dialog is the ads page, whose serviceId query must equal the
        // manifest game_id.
        AlertDialog ads = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView adsPage = webViewIn(ads.getWindow().getDecorView());
        Uri adsUrl = Uri.parse(shadowOf(adsPage).getLastLoadedUrl());
        assertEquals("/pages/ads", adsUrl.getPath());
        assertEquals(meta().getString("game_id"), adsUrl.getQueryParameter("serviceId"));
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the ads dialog must close it and destroy its WebView; the looper is idled on
        // both sides so queued work runs.
        ads.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isShowing());
        assertTrue(shadowOf(adsPage).wasDestroyCalled());

        // A new order followed by a login through the JavaScript bridge brings the dot back, while
        // the shown-dialog count stays at the notification and ads dialogs.
        order(token);
        activity.webFace.JSCallAndroid("login", "");
        Platform.waitFor(() -> ballDot.getVisibility() == View.VISIBLE);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstPlatformCallDownloadsChecksAndCachesDomains() throws IOException {
        Platform.server();
        // With that URL, domains come from the defaults, yet login still opens the platform's
        // login page.
        meta().putString("DOMAIN_CONFIG_URL", base() + "/sdk/config"); // JSON, but no domain config
        assertEquals(base() + "/login", loginPageOpenedBy(start()));
        SharedPreferences domains = prefs(DOMAINS);
        assertEquals(base() + "/login", domains.getString(LOGIN_KEY, ""));
        assertEquals(base(), domains.getString(API_KEY, ""));
        // The saved config must equal the body the server gives for /domain/config, fetched
        // directly for comparison.
        assertEquals(http("GET", base() + "/domain/config", Map.of(), null), domains.getString(CONFIG_KEY, ""));
        assertTrue(System.currentTimeMillis() - Long.parseLong(domains.getString(TIME_KEY, "0")) < DAY);
    }

    @Test
    public void deadSavedDomainsSkippedAndCacheReusedUntilThreeDaysOld() {
        Platform.server();
        String mute = base() + "/readiness";
        String dead = "http://localhost:1";
        // The first plain %s takes argument 1, so configUrls is [base/domain/config], loginUrls is
        // [mute, base/login] and apiDomains is [dead, base].
        String saved = String.format("{\"configUrls\":[\"%s/domain/config\"],\"loginUrls\":[\"%2$s\",\"%1$s/login\"],"
                + "\"apiDomains\":[\"%3$s\",\"%1$s\"]}", base(), mute, dead);
        String twoDaysAgo = String.valueOf(System.currentTimeMillis() - 2 * DAY);
        SharedPreferences domains = prefs(DOMAINS);
        // Saved login and API entries point at the mute and dead addresses, with a config two days
        // old.
        domains.edit().putString(CONFIG_KEY, saved).putString(TIME_KEY, twoDaysAgo).putString(LOGIN_KEY, mute)
                .putString(API_KEY, dead).putString("H365DomainSettings_saved_domain", dead).commit();
        // Login skips the saved mute and dead entries and lands on base/login; the saved config
        // text and its timestamp stay unchanged, so the cache was reused.
        assertEquals(base() + "/login", loginPageOpenedBy(start()));
        assertEquals(base() + "/login", domains.getString(LOGIN_KEY, ""));
        assertEquals(base(), domains.getString(API_KEY, ""));
        assertEquals(saved, domains.getString(CONFIG_KEY, ""));
        assertEquals(twoDaysAgo, domains.getString(TIME_KEY, ""));

        String threeDaysAgo = String.valueOf(System.currentTimeMillis() - 3 * DAY);
        // At three days old, the config is downloaded again: the dead address disappears from it
        // and the timestamp changes.
        domains.edit().putString(TIME_KEY, threeDaysAgo).commit();
        assertEquals(base() + "/login", loginPageOpenedBy(start()));
        assertFalse(domains.getString(CONFIG_KEY, "").contains(dead));
        assertNotEquals(threeDaysAgo, domains.getString(TIME_KEY, ""));
    }

    @Test
    public void loginGoesOnWithTheDefaultDomainsWhenConfigOrLoginAddressesAreDead() throws IOException {
        Platform.server();
        String dead = "http://localhost:1";
        // Port 0 lets the system choose a free loopback port; a backlog of 0 means the system
        // default.
        HttpServer configServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String configUrl = "http://localhost:" + configServer.getAddress().getPort() + "/domain/config";
        String config = String.format("{\"configUrls\":[\"%s\"],\"loginUrls\":[\"%s/login\"],\"apiDomains\":[\"%s\"]}",
                configUrl, dead, base());
        AtomicInteger downloads = new AtomicInteger();
        // Answers every path with the same config JSON and counts each request.
        configServer.createContext("/", exchange -> {
            downloads.incrementAndGet();
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        configServer.start();
        try {
            // Saved config URLs tried in turn: a dead port, a platform URL whose JSON has no
            // domain config, and the counting server.
            for (String savedConfigUrl : new String[]{dead + "/domain/config", base() + "/sdk/config", configUrl}) {
                // configUrl occurs only in the configUrls entry, so only that entry is replaced.
                String saved = config.replace(configUrl, savedConfigUrl);
                prefs(DOMAINS).edit().putString(CONFIG_KEY, saved).commit();
                assertEquals(base() + "/login", loginPageOpenedBy(start()));
                // After each start the saved config must be unchanged, and across all three starts
                // the counting server is asked exactly twice.
                assertEquals(saved, prefs(DOMAINS).getString(CONFIG_KEY, ""));
            }
            assertEquals(2, downloads.get());
        } finally {
            configServer.stop(0);
        }
    }

    @Test
    public void sdkStartsWhenTheManifestDeclaresNoMetaData() {
        Platform.server();
        // Removes all meta-data; start() returning at all, with the ball shown, is the check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("wh.bing.lin").applicationInfo.metaData = null;
        start();
    }

    /**
     * setup() runs create, start and resume, and then the method blocks until the ball is attached
     * to this activity.
     */
    private static GameSdkActivity start() {
        GameSdkActivity activity = Robolectric.buildActivity(GameSdkActivity.class).setup().get();
        Platform.waitFor(() -> ballShownIn(activity));
        return activity;
    }

    /**
     * The ball must belong to this activity, because the manager singleton can still hold a ball
     * from an earlier activity.
     */
    private static boolean ballShownIn(Activity activity) {
        FloatBall ball = FloatBallManager.getInstance().getFloatBall();
        return FloatBallManager.getInstance().isShow() && ball != null && ball.getContext() == activity
                && ball.isAttachedToWindow();
    }

    private static String noticeLanguage(Activity activity) {
        // Clicks the notice item with no view and reads the language query from the URI carried by
        // the activity it starts.
        FloatBallManager.getInstance().onFloatItemClick(null, FloatMenu.MENU_NOTICE);
        Uri uri = shadowOf(activity).getNextStartedActivity().getParcelableExtra("games.platform.sdk.EXTRA_URI");
        return uri.getQueryParameter("language");
    }

    /**
     * Triggers login through the JavaScript bridge and returns the authorize URI with its query
     * removed, so only scheme, host and path are compared.
     */
    private static String loginPageOpenedBy(GameSdkActivity activity) {
        activity.webFace.JSCallAndroid("login", "");
        Platform.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Uri uri = intent.getParcelableExtra("games.platform.sdk.activity.EXTRA_AUTHORIZE_URI");
        return uri.buildUpon().clearQuery().build().toString();
    }

    /**
     * Depth-first search that checks children before the view itself; returns the first WebView
     * found, or null.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /**
     * Counts events named gameInstall whose timestamp is at or after since.
     */
    private static long installs(PlatformServer server, long since) {
        return server.events().stream().filter(e -> e.get("eventName").getAsString().equals("gameInstall")
                && e.get("timestamp").getAsLong() >= since).count();
    }

    /**
     * The tag is the string form of a Class object, hence the "class " prefix.
     */
    private static boolean configLogged(String message) {
        return ShadowLog.getLogsForTag("class games.h365.sdk.PlatformSDKConfig").stream()
                .anyMatch(l -> l.msg.equals(message));
    }

    /**
     * The mutable meta-data Bundle for the package wh.bing.lin; changes made here are seen by
     * activities started later in the same test.
     */
    private static Bundle meta() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("wh.bing.lin").applicationInfo.metaData;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * A random orderId makes each call a new one-gem payment, authorised by the user's token.
     */
    private static void order(String token) throws IOException {
        http("POST", base() + "/api/v1/payment", Map.of("Authorization", token), "{\"orderId\":\"sdk-"
                + UUID.randomUUID() + "\",\"currency\":\"USD\",\"item\":{\"itemName\":\"Gem\",\"unitPrice\":1,\"quantity\":1}}");
    }
}
