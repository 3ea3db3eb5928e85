/*
 * Stores and clears the signed-in token, user serial number and user id in PreferenceStorage,
 * under keys built from the platform name in lower case; platform "Demo" gives
 * "games.demo.sdk.auth.TOKEN". The name is a static field that every constructor call overwrites,
 * so all instances use the name passed most recently.
 */
package games.h365.sdk.auth;

import games.h365.sdk.util.PreferenceStorage;

class UserProfileManager {

    private static String platformName = "platform";
    private final PreferenceStorage storage;

    private static String KEY_TOKEN() {
        return String.format("games.%s.sdk.auth.TOKEN", platformName.toLowerCase());
    }

    private static String KEY_USERSN() {
        return String.format("games.%s.sdk.auth.USERSN", platformName.toLowerCase());
    }

    private static String KEY_USERID() {
        return String.format("games.%s.sdk.auth.USERID", platformName.toLowerCase());
    }

    UserProfileManager(PreferenceStorage storage, String platformName) {
        this.storage = storage;
        UserProfileManager.platformName = platformName;
    }

    void saveToken(String token) {
        // Null or empty values throw IllegalArgumentException. saveUserProfile likewise needs both
        // of its values non-empty and stores neither otherwise.
        if (token == null || token.length() == 0) {
            throw new IllegalArgumentException();
        }

        storage.store(KEY_TOKEN(), token);
    }

    void saveUserProfile(String userSN, String userId) {
        if (userSN == null || userSN.length() == 0 || userId == null || userId.length() == 0) {
            throw new IllegalArgumentException();
        }

        storage.store(KEY_USERSN(), userSN);
        storage.store(KEY_USERID(), userId);
    }

    String getToken() {
        return storage.retrieveString(KEY_TOKEN());
    }

    String getUserSn() {
        return storage.retrieveString(KEY_USERSN());
    }

    String getUserId() {
        return storage.retrieveString(KEY_USERID());
    }

    void clearUserProfile() {
        storage.remove(KEY_USERSN());
        storage.remove(KEY_USERID());
    }

    void clearToken() {
        storage.remove(KEY_TOKEN());
    }
}
