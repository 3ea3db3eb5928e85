/*
 * Logs a user out in one of two ways and reports the outcome through a LogoutCallback. start opens
 * a logout web page through AuthenticationActivity, using a URI built from the domain and device
 * details, and receiveAuthentication then turns the returned Intent into success or failure.
 * startAPI instead posts a logout request with a service token and maps the HTTP result to the
 * callback. Both paths first wipe the stored token and user profile. Both also store the callback
 * and profile manager in fields that the later steps read, so receiveAuthentication needs start to
 * have run first.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager implements AuthManager {

    private final static String TAG = LogoutManager.class.getSimpleName();

    private PlatformConfig config;
    private String domain;
    /**
     * Set by start or startAPI; every later report goes through this field, so it holds the
     * callback of the most recent caller.
     */
    private LogoutCallback callback;
    private UserProfileManager userProfileManager;

    LogoutManager(PlatformConfig config, String domain) {
        this.config = config;
        this.domain = domain;
    }

    void start(Activity activity, String userSn, LogoutCallback callback) {
        this.callback = callback;
        this.userProfileManager =
                new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName());
        // Local credentials are removed before the page opens, so the device counts as logged out
        // whatever the page does.
        this.userProfileManager.clearToken();
        this.userProfileManager.clearUserProfile();

        AuthenticationActivity.authenticate(activity, generateURI(activity, userSn));
    }

    void startAPI(Activity activity, String serviceToken, final LogoutCallback callback) {
        this.callback = callback;
        this.userProfileManager =
                new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName());
        this.userProfileManager.clearToken();
        this.userProfileManager.clearUserProfile();

        callLogout(serviceToken, getLogoutCallback());
    }

    private Uri generateURI(Activity activity, String userSn) {
        // Example: with a userSn of "42", the URI gets logout=true, the deep-link callback, brand,
        // model, os=Android, hideLogo, sdkVersion and uuid=42 as query parameters.
        Uri.Builder builder = Uri.parse(domain).buildUpon()
                .appendQueryParameter("logout", "true")
                .appendQueryParameter("callback", DeepLinkHelper.getDeepLinkURL(activity, "auth"))
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("hideLogo", String.valueOf(config.getIsHideLogo()))
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version));

        // A null or empty userSn leaves the uuid parameter out entirely.
        if (userSn != null && !userSn.isEmpty()) {
            builder.appendQueryParameter("uuid", userSn);
        }

        return builder.build();
    }

    @Override
    public void receiveAuthentication(Intent intent) {
        // An Intent with no data URI counts as failure. Otherwise the stored data is cleared again
        // before onSuccess, so storage is empty when the caller reacts.
        if (intent.getData() == null) {
            callback.onFailure("The authentication is empty.");
        } else {
            userProfileManager.clearToken();
            userProfileManager.clearUserProfile();
            callback.onSuccess();
        }
    }

    private void callLogout(String serviceToken, HttpCallback callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("deviceBrand", SystemInfo.getBrand());
            payload.put("deviceModel", SystemInfo.getModel());
            payload.put("utm_source", config.getChannel());
            payload.put("utm_medium", "sdk");
            payload.put("os", "Android");
            PlatformAPI.logout(domain, payload, serviceToken, callback);
        } catch (JSONException e) {
            // Reports to the stored LogoutCallback field, not to the HttpCallback parameter, which
            // is never invoked on this path.
            this.callback.onFailure(e.getMessage());
        }
    }

    private HttpCallback getLogoutCallback() {
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // An empty exception string means success; any error text is replaced by a fixed
                // message.
                if (result.exception.isEmpty()) {
                    LogoutManager.this.callback.onSuccess();
                } else {
                    LogoutManager.this.callback.onFailure("Logout fails.");
                }
            }
        };
    }
}
