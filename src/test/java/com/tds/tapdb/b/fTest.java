/*
 * Checks the device helpers in f against Robolectric's fake build and screen values: screen size
 * ordering, CPU ABI with its field override, model and brand text, 32 or 64 bit, the manufacturer
 * check, and whether TapDB has been initialised for a context.
 */
package com.tds.tapdb.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tds.tapdb.sdk.TapDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class fTest {

    @Test
    public void screenSizeHasTheLargerSideFirst() {
        // 360 by 640 dp at xhdpi, which is twice the base density, gives 720 by 1280 px. a returns
        // the larger side first in both orientations.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
        assertArrayEquals(new int[]{1280, 720}, f.a(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        assertArrayEquals(new int[]{1280, 720}, f.a(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void deviceFacts() {
        // With the field cleared, a() falls back to armeabi in this environment. A value put in
        // the field is returned as it is.
        f.a = null;
        assertEquals("armeabi", f.a()); // no getprop here
        f.a = "x86";
        assertEquals("x86", f.a());

        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setBrand("google");
        assertEquals("Pixel 8 google", f.d());
        // An empty model string is reported as unknown, and the brand is still appended.
        ShadowBuild.setModel("");
        assertEquals("unknown google", f.d());

        // Any 64-bit ABI gives 64; an empty list gives 32.
        ShadowBuild.setSupported64BitAbis(new String[0]);
        assertEquals("32", f.f());
        ShadowBuild.setSupported64BitAbis(new String[]{"arm64-v8a"});
        assertEquals("64", f.f());

        // The manufacturer check is true for XiaoMi and false for samsung.
        ShadowBuild.setManufacturer("XiaoMi");
        assertTrue(f.g());
        ShadowBuild.setManufacturer("samsung");
        assertFalse(f.g());

        Context app = RuntimeEnvironment.getApplication();
        // f.d(Context) turns true only after TapDB.init has run with that context.
        assertFalse(f.d(app));
        TapDB.init(app, "id", "official", "1");
        assertTrue(f.d(app));
    }
}
