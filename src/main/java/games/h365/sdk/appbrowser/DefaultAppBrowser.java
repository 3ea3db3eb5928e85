/*
 * Hands URLs to whatever app handles ACTION_VIEW, passing optional headers in the
 * Browser.EXTRA_HEADERS extra; it keeps only the context and has nothing to release.
 */
package games.h365.sdk.appbrowser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

public class DefaultAppBrowser implements AppBrowser {
    private Context context;

    DefaultAppBrowser(Context context) {
        this.context = context;
    }

    @Override
    public void launchUrl(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // No FLAG_ACTIVITY_NEW_TASK is set, so the context is expected to be an Activity.
        context.startActivity(intent);
    }

    @Override
    public void launchUrl(Uri uri, Bundle headers) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Browser.EXTRA_HEADERS, headers);
        context.startActivity(intent);
    }

    @Override
    public void destroy() {
        // do nothing
    }
}
