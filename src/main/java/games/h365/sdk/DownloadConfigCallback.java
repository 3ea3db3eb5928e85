/*
 * Callback that receives a configuration delivered as one string.
 */
package games.h365.sdk;

public interface DownloadConfigCallback {
    void onCallback(String config);
}
