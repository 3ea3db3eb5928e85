/*
 * Callback without arguments; WebPageProvider hands it to the overlay browser.
 */
package games.h365.sdk;

public interface CloseCallback {
    void onCallback();
}
