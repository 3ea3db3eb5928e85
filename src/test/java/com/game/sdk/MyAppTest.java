/*
 * Checks that the application object reads a numeric game id and a text key from the manifest
 * meta-data, and that a later change to that meta-data shows up on the next read.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void readsGameIdAndKeyFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        MyApp myApp = (MyApp) app;
        assertEquals(0, myApp.getBundleGameID()); // "lin" is text
        assertEquals("lin-game-key", myApp.getBundleGameKey());
        // Changing the live package info only passes the last assertion if getBundleGameID reads
        // the meta-data again on each call instead of keeping the first value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("game_id", 1234);
        assertEquals(1234, myApp.getBundleGameID());
    }
}
