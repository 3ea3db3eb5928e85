/*
 * Opens a payment page in an AppBrowser, sending the payment ID and service token as request
 * headers. openPaymentURL packs the URI, ID and token into the launching intent. The first resume
 * validates them and launches the browser; any later resume, or one with no extras, finishes the
 * activity.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.appbrowser.AppBrowser;
import games.h365.sdk.appbrowser.AppBrowserHelper;

public class PaymentActivity extends Activity {
    public static final String CALLBACK_PATH = "payment";

    private static final String TAG = "PaymentActivity";

    private static final String EXTRA_URI = "games.platform.sdk.EXTRA_URI";
    private static final String EXTRA_PAYMENT_ID = "games.platform.sdk.EXTRA_PAYMENT_ID";
    private static final String EXTRA_SERVICE_TOKEN = "games.platform.sdk.EXTRA_SERVICE_TOKEN";

    private static final String HEADER_KEY_PAYMENT_ID = "paymentId";
    private static final String HEADER_KEY_SERVICE_TOKEN = "serviceToken";

    private AppBrowser appBrowser;

    private boolean intentLaunched;

    public static void openPaymentURL(Context context,
                                      Uri uri,
                                      String paymentId,
                                      String serviceToken) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PAYMENT_ID, paymentId);
        intent.putExtra(EXTRA_SERVICE_TOKEN, serviceToken);

        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets onResume read the newest intent's extras.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation and never saved, so a recreated instance treats the payment page
        // as unopened.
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

        if (intentLaunched || extras == null) {
            finish();
        } else {
            final Uri paymentUri = extras.getParcelable(EXTRA_URI);
            String paymentId = extras.getString(EXTRA_PAYMENT_ID);
            String token = extras.getString(EXTRA_SERVICE_TOKEN);
            // A non-empty URI and a non-empty payment ID are both required; the token is not
            // checked.
            if (paymentUri == null || paymentUri.equals(Uri.EMPTY) || paymentId == null ||
                    paymentId.isEmpty()) {
                finish();
            } else {
                // Set before launching so the next resume finishes instead of opening the page
                // again.
                intentLaunched = true;

                launch(paymentUri, paymentId, token);
            }
        }
    }

    private void launch(Uri uri, String paymentId, String token) {
        Bundle headers = new Bundle();
        headers.putString(HEADER_KEY_PAYMENT_ID, paymentId);
        // Unlike OpenWebPageActivity, the token header is added even when the token is null or
        // empty.
        headers.putString(HEADER_KEY_SERVICE_TOKEN, token);

        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(uri, headers);
    }
}
