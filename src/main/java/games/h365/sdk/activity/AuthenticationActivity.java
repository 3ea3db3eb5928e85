/*
 * Runs one browser sign-in round trip: authenticate starts this activity with an authorize URI,
 * the first resume opens that URI in an AppBrowser, and a later resume hands the current intent to
 * AuthProvider and finishes. Because onNewIntent replaces the stored intent, a callback routed
 * back to this activity is the intent that gets delivered. The launched flag survives recreation,
 * so a restored instance delivers a result instead of opening the browser again.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.appbrowser.AppBrowser;
import games.h365.sdk.appbrowser.AppBrowserHelper;
import games.h365.sdk.auth.AuthProvider;

public class AuthenticationActivity extends Activity {
    public final static String CALLBACK_PATH = "auth";

    private final static String TAG = "AuthenticationActivity";

    private final static String EXTRA_INTENT_LAUNCHED =
            "games.platform.sdk.activity.EXTRA_INTENT_LAUNCHED";

    private final static String EXTRA_AUTHORIZE_URI =
            "games.platform.sdk.activity.EXTRA_AUTHORIZE_URI";

    private boolean intentLaunched;
    private AppBrowser appBrowser;
    private boolean authenticationDelivered = false;

    public static void authenticate(Context context, Uri authorizeUri) {
        final Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(EXTRA_AUTHORIZE_URI, authorizeUri);
        // CLEAR_TOP drops any activities stacked above an existing instance of this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, onResume would read the original launch intent instead of the callback
        // intent.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restoring this flag keeps a recreated activity from opening the browser a second
            // time.
            intentLaunched = savedInstanceState.getBoolean(EXTRA_INTENT_LAUNCHED, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_INTENT_LAUNCHED, intentLaunched);
    }

    @Override
    protected void onResume() {
        super.onResume();

        handleResumeIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the browser opened by launchAuthentication, if one was opened.
        if (appBrowser != null) {
            appBrowser.destroy();
            appBrowser = null;
        }
    }

    private void handleResumeIntent(Intent intent) {
        final Bundle extras = intent.getExtras();

        if (!intentLaunched && extras == null) {
            // Nothing to do if the activity was just created and there is no extra data
            finish();
        } else if (!intentLaunched) {
            // Otherwise, launch the authentication screen and set a flag
            final Uri authorizeUri = extras.getParcelable(EXTRA_AUTHORIZE_URI);

            // A missing or empty URI ends the flow without launching anything or delivering a
            // result.
            if (authorizeUri == null || authorizeUri.equals(Uri.EMPTY)) {
                finish();
            } else {
                intentLaunched = true;
                launchAuthentication(authorizeUri);
            }
        } else if (!authenticationDelivered) {
            // Finally, once the authentication screen was launched and its result hasn't been
            // delivered yet, deliver it and finish
            deliverAuthentication(intent);
            finish();
        }
    }

    private void launchAuthentication(Uri authorizeUri) {
        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(authorizeUri);
    }

    private void deliverAuthentication(Intent data) {
        // Guards against delivering twice; unlike intentLaunched, this flag is not saved across
        // recreation.
        authenticationDelivered = true;
        AuthProvider.deliverAuthentication(data);
    }
}
