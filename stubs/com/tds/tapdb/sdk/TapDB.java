/*
 * Stand-in for the TapDB analytics SDK (not served by any registry): it records what the game
 * gives it in the log, keeps the current player, and marks the application as initialised for
 * com.tds.tapdb.b.g.
 */
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import com.tds.tapdb.b.g;

public class TapDB {
    private static final String TAG = "TapDB";
    private static String user;

    public static void init(Context context, String appId, String channel, String gameVersion) {
        g.i().a(context);
        Log.i(TAG, "init appId=" + appId + " channel=" + channel + " gameVersion=" + gameVersion);
    }

    public static void setUser(String userId) {
        user = userId;
        Log.i(TAG, "setUser " + userId);
    }

    public static void setName(String name) {
        Log.i(TAG, "setName " + name + " user=" + user);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server + " user=" + user);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level + " user=" + user);
    }
}
