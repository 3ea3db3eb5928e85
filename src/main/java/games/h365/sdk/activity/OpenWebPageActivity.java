/*
 * Opens a web page in an AppBrowser, optionally attaching a service token as a request header.
 * openWebPage packs the URI and token into the launching intent. The first resume reads them,
 * launches the browser and sets intentLaunched, and any later resume finishes the activity. The
 * browser is released in onDestroy.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.appbrowser.AppBrowser;
import games.h365.sdk.appbrowser.AppBrowserHelper;

public class OpenWebPageActivity extends Activity {
    public static final String CALLBACK_PATH = "openWebPage";

    private static final String TAG = "OpenWebPageActivity";

    private static final String EXTRA_URI = "games.platform.sdk.EXTRA_URI";
    private static final String EXTRA_SERVICE_TOKEN = "games.platform.sdk.EXTRA_SERVICE_TOKEN";

    private static final String HEADER_KEY_SERVICE_TOKEN = "serviceToken";

    private AppBrowser appBrowser;

    private boolean intentLaunched;

    public static void openWebPage(Context context, Uri uri, String serviceToken) {
        Intent intent = new Intent(context, OpenWebPageActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_SERVICE_TOKEN, serviceToken);

        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current so onResume reads the newest extras.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is not restored from saved state, so a recreated instance treats the page as
        // not yet opened.
        intentLaunched = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        handleResumeIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (appBrowser != null) {
            appBrowser.destroy();
            appBrowser = null;
        }
    }

    private void handleResumeIntent(Intent intent) {
        final Bundle extras = intent.getExtras();

        // Once the page has been opened, returning here closes the activity; a launch with no
        // extras closes it immediately.
        if (intentLaunched || extras == null) {
            finish();
        } else {
            final Uri uri = extras.getParcelable(EXTRA_URI);
            String token = extras.getString(EXTRA_SERVICE_TOKEN);
            if (uri == null || uri.equals(Uri.EMPTY)) {
                finish();
            } else {
                intentLaunched = true;
                // A null or empty token opens the page without headers; otherwise the token is
                // sent under the serviceToken header key.
                if (token != null && !token.isEmpty()) {
                    launch(uri, token);
                } else {
                    launch(uri);
                }
            }
        }
    }

    private void launch(Uri uri) {
        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(uri);
    }

    private void launch(Uri uri, String serviceToken) {
        Bundle headers = new Bundle();
        headers.putString(HEADER_KEY_SERVICE_TOKEN, serviceToken);

        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(uri, headers);
    }
}
