package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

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
}
