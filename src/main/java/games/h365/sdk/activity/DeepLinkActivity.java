/*
 * Routes incoming callback URIs by their last path segment, forwards the whole URI to the matching
 * activity as data, and always finishes itself. A URI that is absent, has an empty last segment or
 * has an unknown segment starts nothing.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {
    private static String TAG = "DeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri != null) {
            String lastPath = uri.getLastPathSegment();

            Intent intent = null;
            if (lastPath != null && !lastPath.isEmpty()) {
                intent = createIntentByLastPath(lastPath);
            }

            if (intent != null) {
                // SINGLE_TOP with CLEAR_TOP hands the URI to a running target through onNewIntent
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(uri);
                startActivity(intent);
            }
        }
        finish();
    }

    private Intent createIntentByLastPath(String lastPath) {
        Intent intent = null;
        // For example, a URI ending in /payment maps to PaymentActivity; any other segment leaves
        // intent null.
        switch (lastPath) {
            case AuthenticationActivity.CALLBACK_PATH:
                intent = new Intent(this, AuthenticationActivity.class);
                break;
            case PaymentActivity.CALLBACK_PATH:
                intent = new Intent(this, PaymentActivity.class);
                break;
            case OpenWebPageActivity.CALLBACK_PATH:
                intent = new Intent(this, OpenWebPageActivity.class);
                break;
        }
        return intent;
    }
}
