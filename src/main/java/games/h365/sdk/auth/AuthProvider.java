/*
 * Entry point for account operations: login, logout, validation and user lookups against the
 * platform API. Login and logout each create a manager and park it in a static slot, relying on
 * deliverAuthentication being called later with the returning Intent. Tokens and profile data live
 * in preference storage keyed by the platform name and are reread on each call. The last
 * successful validation result, and the AuthInfo it filled, stay cached in memory until logout
 * clears them.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider {

    /**
     * Shared across instances; holds the one flow awaiting a result and is replaced by each login
     * or logout.
     */
    private static AuthManager authManagerInstance;
    private Activity activity;
    private PreferenceStorage storage;
    private PlatformConfig config;
    private DataAnalystManager dataAnalystManager;
    /**
     * Cached only when validation yields a non-empty userSn; later validate calls return it
     * without a request.
     */
    private HttpResult validateCallbackResult = null;
    private AuthInfo authInfo = new AuthInfo();

    public AuthProvider(Activity activity, DataAnalystManager dataAnalystManager, PlatformConfig config) {
        this.activity = activity;
        this.dataAnalystManager = dataAnalystManager;
        this.config = config;
        this.storage = new PreferenceStorage(this.activity, this.config.getPlatformName());
    }

    // Hands the authentication result to the pending auth manager, then releases it
    public static void deliverAuthentication(Intent intent) {
        // Precondition: login or logout ran first, otherwise the slot is null and this throws
        // NullPointerException. Clearing it afterwards means each started flow receives at most
        // one result.
        authManagerInstance.receiveAuthentication(intent);
        authManagerInstance = null;
    }

    public void login(H365SDK sdk, String domain, String languageCode, Activity activity, LoginCallback callback) {
        // LoginManager may answer at once from a stored token, in which case the slot still points
        // at it until the next flow.
        LoginManager loginManager = new LoginManager(sdk, this.config, domain, languageCode);
        authManagerInstance = loginManager;
        loginManager.start(activity, callback);
    }

    public void logout(String domain, LogoutCallback callback) {
        // Uses the activity given to the constructor, not one passed in.
        String token = getToken(activity);
        if (token == null || token.isEmpty()) {
            callback.onFailure("token is null or empty");
        } else {
            LogoutManager logoutManager = new LogoutManager(this.config, domain);
            authManagerInstance = logoutManager;
            // Cached validation and user ids are dropped before the request, so they are gone even
            // if logout fails.
            this.validateCallbackResult = null;
            this.authInfo.resetAuthInfo();
            logoutManager.startAPI(activity, token, callback);
        }
    }

    public void validate(String domain, String languageCode, HttpCallback callback) {
        // Wraps the caller's callback to parse the response, record analytics and cache success
        // before forwarding; the caller always gets the raw result, including null.
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    try {
                        // Missing data, uuid or userSn throws JSONException and is logged as a
                        // failed step; the profile is saved before the empty check, so an empty
                        // userSn is still stored.
                        JSONObject jsonObject = new JSONObject(result.data);
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        String userId = jsonObjectData.getString("uuid");
                        String userSn = jsonObjectData.getString("userSn");
                        authInfo.setUserId(userId);
                        authInfo.setUserSn(userSn);
                        new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName()).saveUserProfile(userSn, userId);
                        if (userSn != null && !userSn.isEmpty()) {
                            // The step name is the lowercased platform name plus _sdk_validate, so
                            // a platform named Demo gives demo_sdk_validate.
                            dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), true);
                            dataAnalystManager.setCustomerUserId(userSn);
                            dataAnalystManager.gameStartEvent();
                            // Only this branch caches, so failed or empty validations are retried
                            // on the next call.
                            validateCallbackResult = result;
                        } else {
                            dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), false);
                        }
                    } catch (JSONException e) {
                        dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), false);
                    }
                }
                callback.onCallback(result);
            }
        };

        // A cached result skips the network call entirely, even for a different domain or
        // languageCode.
        if (this.validateCallbackResult == null) {
            JSONObject param = new JSONObject();
            try {
                param.put("merchantId", this.config.getMerchantId());
                param.put("serviceId", this.config.getServiceId());
                param.put("utm_source", this.config.getChannel());
                param.put("utm_medium", "sdk");
                param.put("deviceBrand", SystemInfo.getBrand());
                param.put("deviceModel", SystemInfo.getModel());
                param.put("os", "Android");
                param.put("sdkVersion", activity.getString(R.string.version));
                PlatformAPI.getUserInfo(domain, languageCode, param, httpCallback);
            } catch (JSONException e) {
                // A failure while building parameters is reported through the same callback as an
                // HttpResult carrying only the exception message.
                HttpResult result = new HttpResult();
                result.exception = e.getMessage();
                callback.onCallback(result);
            }
        } else {
            callback.onCallback(this.validateCallbackResult);
        }
    }

    public void GetUser(String domain, Activity activity, HttpCallback callback) {
        // A missing token is answered locally with an Invalid Token result instead of a request.
        String token = getToken(activity);
        if (token == null || token.isEmpty()) {
            HttpResult result = new HttpResult();
            result.data = null;
            result.exception = "Invalid Token";
            callback.onCallback(result);
        } else {
            PlatformAPI.getUser(domain, token, new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    callback.onCallback(result);
                }
            });
        }
    }

    public void GetUserNotification(String domain, Activity activity, HttpCallback callback) {
        // Same token check as GetUser.
        String token = getToken(activity);
        if (token == null || token.isEmpty()) {
            HttpResult result = new HttpResult();
            result.data = null;
            result.exception = "Invalid Token";
            callback.onCallback(result);
        } else {
            PlatformAPI.getUserNotification(domain, token, new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    callback.onCallback(result);
                }
            });
        }
    }

    public AuthInfo getAuthInfo() {
        // Returns the live object, so later validations and logout change what callers hold.
        return authInfo;
    }

    public String getToken(Activity activity) {
        // A new storage wrapper is built per call, so the value reflects whatever was last saved.
        return new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName()).getToken();
    }

    public String getUserSn(Activity activity) {
        return new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName()).getUserSn();
    }

    public String getUserId(Activity activity) {
        return new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName()).getUserId();
    }
}
