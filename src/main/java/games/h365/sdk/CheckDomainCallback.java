/*
 * Callback that receives one domain string as its result.
 */
package games.h365.sdk;

public interface CheckDomainCallback {
    void onCallback(String domain);
}
