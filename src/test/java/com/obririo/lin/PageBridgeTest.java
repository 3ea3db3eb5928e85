/*
 * Tests the JavaScript bridge of the game activity through its webFace object. JSCallAndroid
 * dispatches on a type string to toasts, outside links, video playback and player-info reporting,
 * while callJs goes the other way into the page. Each test starts a new activity after
 * Platform.server, and results are read from Robolectric shadows, log tags and the platform's
 * recorded events.
 */
package com.obririo.lin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.game.sdk.GameSdkActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Platform;
import wh.bing.lin.R;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Set up fresh before each test, so no test sees dialogs, intents or files left by another.
     */
    private GameSdkActivity a;

    @Before
    public void start() {
        Platform.server();
        a = Robolectric.buildActivity(GameSdkActivity.class).setup().get();
    }

    /**
     * Keeps only the message text of every entry logged under the tag, in logging order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void routesPageCallsByType() {
        a.webFace.JSCallAndroid("showToast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // initSDK takes no real payload here and answers with the toast text sdkBackInit.
        a.webFace.JSCallAndroid("initSDK", "");
        assertEquals("sdkBackInit", ShadowToast.getTextOfLatestToast());
        a.webFace.showToast("direct");
        assertEquals("direct", ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // An unknown type is only logged under TAG; it shows no toast and starts no activity.
        a.webFace.JSCallAndroid("noSuchType", "x");
        assertTrue(logs("TAG").contains("未定义的JSToAndroid: noSuchType"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Takes the next started intent and requires a view action whose data string matches the URL
     * exactly.
     */
    private void assertOpened(String url) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test
    public void linksOpenOutside() {
        a.webFace.JSCallAndroid("openURL", "https://example.com/a?b=1");
        assertOpened("https://example.com/a?b=1");
        // force_update_link works both through the dispatcher and as a direct method, and both
        // open the link outside the app.
        a.webFace.JSCallAndroid("force_update_link", "https://example.com/update");
        assertOpened("https://example.com/update");
        a.webFace.force_update_link("market://details?id=wh.bing.lin");
        assertOpened("market://details?id=wh.bing.lin");
    }

    @Test
    public void playsAnAssetVideoOverABlackScreen() throws Exception {
        View video = a.findViewById(R.id.videoView);
        View close = a.findViewById(R.id.btnClose);
        View black = a.findViewById(R.id.imageView);
        File copy = new File(a.getFilesDir(), "intro.mp4");
        // playMP4 takes a bare name, copies assets mp4/<name>.mp4 into the files directory and
        // plays that copy. The video, close button and black image all become visible.
        a.webFace.JSCallAndroid("playMP4", "intro");
        byte[] asset;
        try (InputStream in = a.getAssets().open("mp4/intro.mp4")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), shadowOf((android.widget.VideoView) video).getVideoPath());
        for (View v : new View[]{video, close, black}) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        close.performClick();
        for (View v : new View[]{video, close, black}) {
            assertEquals(View.INVISIBLE, v.getVisibility());
        }

        // The one-byte file survives the second play, so an existing copy is played as it is and
        // not copied again.
        Files.write(copy.toPath(), new byte[]{1});
        a.webFace.JSCallAndroid("playMP4", "intro");
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(copy.toPath()));
        assertEquals(View.VISIBLE, video.getVisibility());
        // Playback finishing hides the same three views that the close button hides.
        shadowOf((android.widget.VideoView) video).getOnCompletionListener().onCompletion(null);
        for (View v : new View[]{video, close, black}) {
            assertEquals(View.INVISIBLE, v.getVisibility());
        }

        // A name that reaches outside the files directory plays nothing and writes no file there.
        a.webFace.JSCallAndroid("playMP4", "../x");
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertFalse(new File(a.getFilesDir().getParentFile(), "x.mp4").exists());
    }

    @Test
    public void callJsEscapesQuotesAndBackslashes() {
        a.webFace.callJs("login", "a'b\"c\\d");
        // The JSON is {"method":"login","prama":"a'b\"c\\d"}. It is then fitted into a
        // single-quoted JS string: each backslash is doubled and each quote gets a leading
        // backslash, so the \" inside the JSON becomes \\\".
        assertEquals("fromAndroidCall('{\\\"method\\\":\\\"login\\\",\\\"prama\\\":\\\"a\\'b\\\\\\\"c\\\\\\\\d\\\"}')",
                shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void playerInfoGoesToTapDbAndThePlatform() {
        // Shared role fields. server_name is left out at first and added later.
        String player = "\"server_id\":\"s1\",\"role_id\":\"r1\",\"role_name\":\"n1\",\"role_level\":\"5\"";
        int logins = count("gameLogin");
        int registers = count("gameRegister");
        int tap = logs("TapDB").size();
        a.webFace.JSCallAndroid("savePlayerInfo", "{\"dataType\":1," + player + "}"); // no server_name
        a.webFace.JSCallAndroid("savePlayerInfo", "{\"dataType\":0," + player + "}");
        a.webFace.JSCallAndroid("savePlayerInfo", "{\"dataType\":2,\"role_level\":6}");
        // The three calls together give exactly these five TapDB lines. The last call carries only
        // role_level, and its setLevel 6 line is still tagged with the user r1 set earlier.
        assertEquals(List.of("setUser r1", "setName n1 user=r1", "setServer s1 user=r1", "setLevel 5 user=r1",
                "setLevel 6 user=r1"), logs("TapDB").subList(tap, logs("TapDB").size()));
        // Without server_name, neither a gameLogin nor a gameRegister event reaches the platform
        // log.
        assertFalse(logs("DataAnalystManager").stream().anyMatch(m -> m.contains("\"gameLogin\"")
                || m.contains("\"gameRegister\"")));

        // With server_name added, the same dataType 1 and 0 calls should each report one platform
        // event.
        player += ",\"server_name\":\"S\"";
        a.webFace.JSCallAndroid("savePlayerInfo", "{\"dataType\":1," + player + "}");
        a.webFace.JSCallAndroid("savePlayerInfo", "{\"dataType\":0," + player + "}");
        // The events arrive asynchronously, hence the wait. The exact +1 checks then rule out
        // duplicates.
        Platform.waitFor(() -> count("gameLogin") > logins && count("gameRegister") > registers);
        assertEquals(logins + 1, count("gameLogin"));
        assertEquals(registers + 1, count("gameRegister"));
    }

    /**
     * Counts the events the test server recorded whose eventName equals the given name.
     */
    private static int count(String event) {
        return (int) Platform.server().events().stream()
                .filter(e -> event.equals(e.get("eventName").getAsString())).count();
    }
}
