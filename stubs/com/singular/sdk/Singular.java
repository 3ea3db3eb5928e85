/*
 * Stand-in for the Singular attribution SDK (not served by any registry): it sends nothing, it
 * records each call in the log, and it reports an event as sent only once it has been initialised.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class Singular {
    private static final String TAG = "Singular";
    private static SingularConfig config;
    private static String customUserId;

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Log.i(TAG, "init apiKey=" + singularConfig.apiKey + " app=" + context.getPackageName()
                + " oaid=" + singularConfig.oaidCollection + " logging=" + singularConfig.loggingEnabled);
        return true;
    }

    public static void setCustomUserId(String userId) {
        customUserId = userId;
        Log.i(TAG, "setCustomUserId " + userId);
    }

    public static void setDeviceCustomUserId(String userId) {
        Log.i(TAG, "setDeviceCustomUserId " + userId);
    }

    public static boolean event(String name, Object... args) {
        return record(name, Arrays.toString(args));
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return record(name, String.valueOf(args));
    }

    private static boolean record(String name, String args) {
        if (config == null) {
            Log.w(TAG, "event " + name + " dropped: not initialised");
            return false;
        }
        Log.i(TAG, "event " + name + " " + args + " user=" + customUserId);
        return true;
    }
}
