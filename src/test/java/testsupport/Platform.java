package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;

import games.h365.sdk.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import platformserver.PlatformServer;

/**
 * The platform stand-in that the app's URLs name, and a wait that lets its answers, which arrive
 * on the main looper, be delivered.
 */
public final class Platform {
    private Platform() {
    }

    public static PlatformServer server() {
        return PlatformServer.start();
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    /** The API domain the app's resources name: the stand-in. */
    public static String base() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.defaultApiDomains)[0];
    }

    /** Signs a new user in to the stand-in and returns the token. */
    public static String signIn() throws IOException {
        String body = "{\"userName\":\"user-" + UUID.randomUUID() + "\"}";
        return JsonParser.parseString(http("POST", base() + "/api/v1/user/login", Map.of(), body))
                .getAsJsonObject().get("data").getAsString();
    }

    public static String http(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        headers.forEach(c::setRequestProperty);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
