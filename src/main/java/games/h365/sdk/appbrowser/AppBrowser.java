/*
 * Contract for opening a URL, optionally with headers, and releasing it.
 */
package games.h365.sdk.appbrowser;

import android.net.Uri;
import android.os.Bundle;

public interface AppBrowser {
    void launchUrl(Uri uri);

    void launchUrl(Uri uri, Bundle headers);

    void destroy();
}
