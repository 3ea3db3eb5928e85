/*
 * Stand-in for the TapDB SDK's internal logger (not served by any registry).
 */
package com.tds.tapdb.b;

import android.util.Log;

public class r {
    public static void a(String message) {
        Log.d("TapDB", message);
    }
}
