/*
 * Runs the app from its launcher entry as a single test. It resolves the package's first launcher
 * activity, starts it and advances the main looper two seconds. It then starts whatever activity
 * that one launched and waits for the float ball. It prints the activity names, the URL the game
 * WebView loaded and any "languageCode : " log lines. Finally it draws every attached window onto
 * one bitmap and writes it as a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.game.sdk.GameSdkActivity;

import games.h365.sdk.floatballwidget.FloatBallManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import testsupport.Platform;

/**
 * The start: runs the app as Android's launcher would, with the platform stand-in, plays only the
 * host's part, prints what it saw and saves a screenshot to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Platform.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first resolved launcher activity; the call throws if the package declares
        // none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("started " + splash.getClass().getName());

        // Two seconds of main-looper time let the first activity start its successor, which is
        // read next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Assumes the second activity is a GameSdkActivity and reads its WebView.
        WebView webView = ((GameSdkActivity) game).webView;
        Platform.waitFor(() -> FloatBallManager.getInstance().isShow());
        System.out.println("then " + game.getClass().getName() + " loading " + shadowOf(webView).getLastLoadedUrl());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("languageCode : ")) {
                System.out.println("SDK " + item.msg);
            }
        }

        View decor = game.getWindow().getDecorView();
        // The bitmap takes the game window's size, so anything drawn beyond it is clipped.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Walks every root view registered with the window manager, skipping roots with no width
        // or without window layout params.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getWidth() == 0 || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            canvas.save();
            // The decor view is drawn at the origin and other windows at their params offset; a
            // window at x 0, y 300 is drawn 300 pixels down.
            canvas.translate(root == decor ? 0 : params.x, root == decor ? 0 : params.y);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getAbsolutePath());
    }
}
