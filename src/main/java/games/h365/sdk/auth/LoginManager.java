/*
 * Runs the web login flow. start reuses a stored token when there is one; otherwise it opens
 * AuthenticationActivity on a login URL whose callback is an app deep link. The result Intent
 * later arrives through receiveAuthentication, which saves or clears the token and reports to the
 * LoginCallback. start must run first, since it sets the callback and storage that
 * receiveAuthentication uses.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.H365SDK;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

/**
 * This class interacts with the web login flow.
 */
class LoginManager implements AuthManager {
    private static final String TAG = "LoginManager";
    private static final String PATH = "login";
    private Activity activity;
    private H365SDK sdk;
    private String domain;
    private String languageCode;
    private UserProfileManager userProfileManager;
    private PlatformConfig config;
    private LoginCallback callback;

    LoginManager(H365SDK sdk, PlatformConfig config, String domain, String languageCode) {
        this.sdk = sdk;
        this.config = config;
        this.domain = domain;
        this.languageCode = languageCode;
    }

    void start(Activity activity, LoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
        userProfileManager = new UserProfileManager(new PreferenceStorage(this.activity, config.getPlatformName()), config.getPlatformName());
        String token = userProfileManager.getToken();
        // A token already in storage skips the web flow and reports success with isNewAccount
        // false.
        if (token == null || token.length() == 0 ) {
            prepareLogin(this.activity);
        } else {
            this.callback.onSuccess(token, false);
        }
    }

    /**
     * Start authenticate.
     */
    private void prepareLogin(Activity activity) {
        AuthenticationActivity.authenticate(activity, generateURI(activity));
    }

    /**
     * Build URI to start authentication.
     */
    private Uri generateURI(Activity activity) {
        // Builds on the domain URI, keeping its path and any existing query; the builder encodes
        // each appended value, and hideLogo is sent as true or false.
        return Uri.parse(this.domain)
                .buildUpon()
                .appendQueryParameter("login", "true")
                .appendQueryParameter("merchantId", this.config.getMerchantId())
                .appendQueryParameter("serviceId", this.config.getServiceId())
                .appendQueryParameter("utm_source", this.config.getChannel())
                .appendQueryParameter("utm_medium", "sdk")
                .appendQueryParameter("callback", DeepLinkHelper.getDeepLinkURL(activity, "auth"))
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("language", languageCode)
                .appendQueryParameter("hideLogo", String.valueOf(config.getIsHideLogo()))
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version))
                .build();
    }

    @Override
    public void receiveAuthentication(Intent data) {

        Uri uri = data.getData();
        // An Intent without data counts as failure and wipes any stored token.
        if (uri == null) {
            userProfileManager.clearToken();
            this.callback.onFailure("The authentication is empty.");
        } else {
            try {
                String token = uri.getQueryParameter("token");
                // The flag defaults to true when the parameter is absent, so a reply without it
                // reports a new account.
                boolean isNewAccount = uri.getBooleanQueryParameter("newUserInService", true);
                if (token == null) {
                    userProfileManager.clearToken();
                    this.callback.onFailure("The authentication is invalid.");
                } else {
                    userProfileManager.saveToken(token);
                    // The token is read back from storage rather than passed straight through.
                    this.callback.onSuccess(userProfileManager.getToken(), isNewAccount);
                }
            } catch (Exception e) {
                userProfileManager.clearToken();
                this.callback.onFailure(e.getMessage());
            }
        }
    }
}
