/*
 * Result of a logout: success without data, or an error message.
 */
package games.h365.sdk;

public interface LogoutCallback {
    void onSuccess();

    void onFailure(String error);
}
