/*
 * Result of a login: a token and new-user flag, or an error.
 */
package games.h365.sdk;

public interface LoginCallback {
    void onSuccess(String token, boolean newUser);

    void onFailure(String error);
}
