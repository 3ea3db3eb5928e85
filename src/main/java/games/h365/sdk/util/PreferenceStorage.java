/*
 * Keeps string and boolean values by key in one private SharedPreferences file, whose name comes
 * from the platform name passed to the constructor; writes use apply(), so they are saved in the
 * background.
 */
package games.h365.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStorage {
    final private SharedPreferences sharedPreferences;
    /**
     * Static, so every new instance replaces it for all instances; it is read when the constructor
     * opens the preferences.
     */
    private static String platformName = "platform";
    /**
     * Unique preference name, derived from the platform name.
     */
    private static String PREFERENCES_NAME(){
        // For example, platform "Demo" gives the file name "games.demo.sdk.auth.PREFERENCES_NAME".
        return String.format("games.%s.sdk.auth.PREFERENCES_NAME", platformName.toLowerCase());
    }

    public PreferenceStorage(Context context, String platform) {
        PreferenceStorage.platformName = platform;
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME(), Context.MODE_PRIVATE);
    }

    public void store(String key, String val) {
        // Storing null deletes the key, so a later retrieveString returns null for it.
        if (val == null) remove(key);
        else {
            sharedPreferences.edit().putString(key, val).apply();
        }
    }

    public String retrieveString(String key) {
        if (!sharedPreferences.contains(key)) return null;
        else return sharedPreferences.getString(key, null);
    }

    public void store(String key, boolean val) {
        sharedPreferences.edit().putBoolean(key, val).apply();
    }

    public boolean retrieveBoolean(String key) {
        // A missing key reads as false, the same as a stored false.
        if (!sharedPreferences.contains(key)) return false;
        else return sharedPreferences.getBoolean(key, false);
    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
