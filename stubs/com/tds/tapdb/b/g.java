/*
 * Stand-in for the TapDB SDK's internal state holder (not served by any registry): it remembers
 * the applications that the stand-in TapDB was initialised for.
 */
package com.tds.tapdb.b;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class g {
    private static final g instance = new g();
    private final Set<Context> initialised = new HashSet<>();

    public static g i() {
        return instance;
    }

    public synchronized void a(Context context) {
        initialised.add(context.getApplicationContext());
    }

    public synchronized boolean c(Context context) {
        return initialised.contains(context.getApplicationContext());
    }
}
