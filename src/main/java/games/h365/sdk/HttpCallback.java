/*
 * Receives the HttpResult of one HttpClient request, on the main thread.
 */
package games.h365.sdk;

public interface HttpCallback {
    void onCallback(HttpResult result);
}
