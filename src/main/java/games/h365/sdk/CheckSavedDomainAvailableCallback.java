/*
 * Callback that receives one flag telling whether an update is needed.
 */
package games.h365.sdk;

public interface CheckSavedDomainAvailableCallback {
    void onCallback(boolean needUpdate);
}
