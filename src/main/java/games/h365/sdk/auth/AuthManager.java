/*
 * Receiver for the result Intent that ends a login or logout flow.
 */
package games.h365.sdk.auth;

import android.content.Intent;

public interface AuthManager {
    void receiveAuthentication(Intent data);
}
