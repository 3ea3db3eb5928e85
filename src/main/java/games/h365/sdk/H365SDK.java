/*
 * Serves as the single entry point a game uses for sign-in, token validation, payment and a
 * floating in-game menu. It wires together configuration, domain lookup, analytics and provider
 * objects that are built once in init. Every network operation queued through sendRequest is
 * passed as a handle and a reject Runnable. sendRequest admits one request at a time through the
 * hasRequest flag, retries a blocked one up to three times at five-second gaps, and posts accepted
 * work to requestHandler, where SDKRunnable holds it until environment is non-null. After the SDK
 * config download, the callback picks the language and, unless the logo is hidden, shows the float
 * ball, then the unread-notification page, then the ads page, in that order. The callbacks share
 * mutable state: languageCode, environment, the unread count and the auto-show flag.
 */
package games.h365.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import games.h365.sdk.auth.AuthProvider;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.menu.FloatMenu;
import games.h365.sdk.floatballwidget.utils.DensityUtil;
import games.h365.sdk.floatballwidget.utils.SPUtils;
import games.h365.sdk.mail.MailProvider;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentProvider;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;
import games.h365.sdk.webpage.WebPageProvider;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class H365SDK implements PlatformDomain.PlatformDomainCallback {
    /**
     * The tag is the runtime class name, so a subclass would log under its own name.
     */
    private String TAG = getClass().getName();
    /**
     * This one message goes to every reject path, either as a failure string or as
     * HttpResult.exception.
     */
    private final String ERR_REQUEST_STILL_PROCESSING = "Previous request is still processing";
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the SDK. Every queued request, retry and environment poll runs on that thread.
     */
    private Handler requestHandler = new Handler();
    /**
     * Gate for sendRequestWithRetry: true from the moment a request is accepted until the handler
     * starts running it. It is also the monitor object for the synchronized block.
     */
    private AtomicBoolean hasRequest = new AtomicBoolean(false);
    private Activity activity;
    /**
     * Holds the application context, not the activity, for the analytics, domain and config
     * helpers.
     */
    private WeakReference<Context> weakContext;
    private PlatformConfig config;
    private PlatformSDKConfig sdkConfig;
    private PlatformDomain platformDomain;
    private PlatformEnvironment environment;
    private AuthProvider authProvider;
    private PaymentProvider paymentProvider;
    private WebPageProvider webPageProvider;
    private MailProvider mailProvider;
    private DataAnalystManager dataAnalystManager;
    private DeepLinkHelper deepLinkHelper;

    /**
     * This default holds until the config download callback calls setLanguage or
     * dectectDefaultLanguage. Login, web page and payment calls read whatever value is current
     * when they run.
     */
    private String languageCode = "zh-CN";
    private boolean needShowAds = true;
    private boolean isAdsShown = false;
    private H365SDKParameterData sdkParameterData;
    /**
     * Last unread count from UpdateUserNotification, reset to 0 on logout. The UI-thread Runnables
     * that set the notification red dot read this field when they run.
     */
    private int finalTotalUnreadMsgAmt = 0;
    /**
     * Latches to true the first time the notification page opens automatically, so later
     * UpdateUserNotification calls with showNotification true only refresh the red dot.
     */
    private boolean isNotificationAutoShowed = false;

    public DataAnalystManager getDataAnalystManager() {
        return dataAnalystManager;
    }

    /**
     * Preference key for the install marker, built from the lower-cased platform name; platform
     * name "Demo" yields "games.demo.sdk.INSTALL". The "platform" fallback applies only while
     * config is still null.
     */
    private String KEY_INSTALL() {
        String platformName = config != null ? config.getPlatformName().toLowerCase() : "platform";
        return String.format("games.%s.sdk.INSTALL", platformName);
    }

    /**
     * With an empty language code, the config callback falls back to the device locale; the logo
     * is shown.
     */
    public H365SDK(Activity activity, String merchantId, String serviceId, String env) {
        this.init(activity, new H365SDKParameterData(merchantId, serviceId, env, "", false));
    }

    public H365SDK(Activity activity, String merchantId, String serviceId, String env, String languageCode, boolean isHideLogo) {
        this.init(activity, new H365SDKParameterData(merchantId, serviceId, env, languageCode, isHideLogo));
    }

    public H365SDK(Activity activity, H365SDKParameterData sdkParameterData) {
        this.init(activity, sdkParameterData);
    }

    /**
     * Builds every collaborator in dependency order, then queues the SDK config download. activity
     * must be assigned before PlatformConfig is built, because getChannel reads package meta-data
     * through it. dataAnalystManager must exist before the auth and payment providers that take
     * it. The install or start event is sent synchronously here, before any queued request runs.
     */
    private void init(Activity activity, H365SDKParameterData sdkParameterData) {
        Log.i(TAG, "Version : " + activity.getString(R.string.version));

        this.weakContext = new WeakReference<>(activity.getApplicationContext());
        // Both calls take the application context from the weak reference just created, while the
        // strong reference held by the activity keeps it reachable.
        SystemInfo.getAdvertisingIdInfo(this.weakContext.get());
        SystemInfo.getAppSetId(this.weakContext.get());

        this.activity = activity;
        String platformName = this.activity.getResources().getString(R.string.platform);

        this.sdkParameterData = sdkParameterData;

        // environment is assigned here, so SDKRunnable normally finds it non-null; onDomainReady
        // may replace it later.
        environment = new PlatformEnvironment(this.activity, this.sdkParameterData.getEnvironment());
        Log.i(TAG, "H365SDK Environment:\n" +
                "isSandbox: " + environment.isSandbox() + "\n" +
                "f2eDomain: " + environment.getF2EDomain() + "\n" +
                "apiDomain: " + environment.getApiDomain() + "\n" +
                "loginDomain: " + environment.getLoginDomain()
        );
        // getChannel is evaluated once here, and the channel stays fixed in config for the life of
        // this instance.
        config = new PlatformConfig(platformName, this.sdkParameterData.getMerchantId(), this.sdkParameterData.getServiceId(), this.getChannel(), this.sdkParameterData.getHideLogo());
        Log.i(TAG, "H365SDK Config:\n" +
                "platformName: " + config.getPlatformName() + "\n" +
                "merchantId: " + config.getMerchantId() + "\n" +
                "serviceId: " + config.getServiceId() + "\n" +
                "channel: " + config.getChannel() + "\n" +
                "isHideLogo: " + config.getIsHideLogo()
        );

        sdkConfig = new PlatformSDKConfig(config, this.sdkParameterData.getEnvironment(), this.activity, weakContext.get());
        // Passing this registers the SDK as the PlatformDomainCallback, so onDomainReady can swap
        // environment.
        platformDomain = new PlatformDomain(config, this.sdkParameterData.getEnvironment(), this.activity, this.weakContext.get(), this);
        dataAnalystManager = new DataAnalystManager(this.activity, weakContext.get(), config, environment);
        authProvider = new AuthProvider(this.activity, dataAnalystManager, config);
        paymentProvider = new PaymentProvider(dataAnalystManager, config);
        mailProvider = new MailProvider();
        webPageProvider = new WebPageProvider();

        // The customer user id comes from the stored user serial, so analytics is tagged before
        // any login in this session.
        dataAnalystManager.setCustomerUserId(authProvider.getUserSn(activity));
        deepLinkHelper = new DeepLinkHelper(config);

        // isFirstTimeStart also writes the install marker. Exactly one of the two events fires per
        // construction, and the install event fires only while the marker is absent.
        if (this.isFirstTimeStart()) {
            dataAnalystManager.gameInstallEvent();
        } else {
            dataAnalystManager.gameStartEvent();
        }

        // Prepare reject callback
        Runnable requestRejectProcedure = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, ERR_REQUEST_STILL_PROCESSING);
                // No callback available for SDK initialization, just log the error
            }
        };

        // Prepare callback
        DownloadConfigCallback updateConfigCallback = new DownloadConfigCallback() {
            @Override
            public void onCallback(String s) {
                dataAnalystManager.setSingularOn(sdkConfig.isSingularOn(config.getServiceId()));
                dataAnalystManager.setMatomoOn(sdkConfig.isMatomoOn(config.getServiceId()));
                dataAnalystManager.setCustomEventRecordOn(sdkConfig.isCustomEventRecordOn(config.getServiceId()));

                // A non-empty caller language wins; null or empty falls back to the device locale,
                // mapped through the SDK config.
                if (H365SDK.this.sdkParameterData.getLanguageCode() != null && !H365SDK.this.sdkParameterData.getLanguageCode().isEmpty()) {
                    setLanguage(H365SDK.this.sdkParameterData.getLanguageCode());
                } else {
                    dectectDefaultLanguage();
                }

                // if the logo is not hidden, initialize the float ball and show the ads after the notifications
                if (!H365SDK.this.sdkParameterData.getHideLogo()) {
                    initFloatBall();
                    showFloatBallMenu();
                    UpdateUserNotification(true, new CloseCallback() {
                        @Override
                        public void onCallback() {
                            showAdsOverlay();
                        }
                    });
                }
            }
        };

        // Send request
        this.sendRequest(new Runnable() {
            @Override
            public void run() {
                sdkConfig.UpdateSDKConfig(updateConfigCallback);
            }
        }, requestRejectProcedure);
    }

    /**
     * PlatformDomain calls this. It replaces the environment that every later request reads and
     * moves event recording to the new API domain.
     */
    @Override
    public void onDomainReady(PlatformEnvironment env) {
        this.environment = env;
        dataAnalystManager.SetEventRecordDomainURL(env.getApiDomain());
    }

    /**
     * Entry point for all queued work; the retry count starts at 0.
     */
    private void sendRequest(Runnable requestHandleProcedure, Runnable requestRejectHandleProcedure) {
        sendRequestWithRetry(requestHandleProcedure, requestRejectHandleProcedure, 0);
    }

    /**
     * Attempts 0, 1 and 2 that find hasRequest set are rescheduled 5000 ms later; attempt 3 runs
     * the reject procedure instead. A request blocked throughout is therefore rejected about 15
     * seconds after it was first sent. Retries run on requestHandler's thread.
     */
    private void sendRequestWithRetry(Runnable requestHandleProcedure, Runnable requestRejectHandleProcedure, int retryCount) {
        // The check and the set of hasRequest happen under one lock, so two callers cannot both
        // see false and both be accepted.
        synchronized (hasRequest) {
            if (hasRequest.get()) {
                // Request is blocked
                if (retryCount < 3) {
                    Log.w(TAG, "[SEND_REQUEST] Request blocked - another request is in progress. Retry " + (retryCount + 1) + "/3 in 5 seconds");
                    // Retry after 5 seconds delay
                    requestHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "[SEND_REQUEST] Retrying request after 5 seconds delay");
                            sendRequestWithRetry(requestHandleProcedure, requestRejectHandleProcedure, retryCount + 1);
                        }
                    }, 5000);
                } else {
                    Log.e(TAG, "[SEND_REQUEST] Request failed after 3 retries - another request is still in progress");
                    requestRejectHandleProcedure.run();
                }
            } else {
                // Request is accepted
                Log.i(TAG, "[SEND_REQUEST] Request accepted - setting hasRequest to true (attempt " + (retryCount + 1) + ")");
                hasRequest.set(true);

                Request r = new Request() {
                    @Override
                    public void processRequest() {
                        Log.i(TAG, "[SEND_REQUEST] Processing request - setting hasRequest to false");
                        // The flag is cleared before the procedure runs, so the gate covers only
                        // the wait between acceptance and handler execution. Asynchronous work
                        // that the procedure starts, such as a login page or an HTTP call, is not
                        // held by the gate.
                        hasRequest.set(false);
                        requestHandleProcedure.run();
                    }
                };
                SDKRunnable sdkRunnable = new SDKRunnable(r);
                Log.i(TAG, "[SEND_REQUEST] Posting request to handler queue");
                // post places the request behind anything already queued on the handler, including
                // other SDKRunnables waiting on environment.
                requestHandler.post(sdkRunnable);
            }
        }
    }

    /**
     * Single-method shape for the work that SDKRunnable defers.
     */
    interface Request {
        void processRequest();
    }

    /**
     * Delays a request until environment is set, re-posting itself every DEFAULT_RETRY_DELAY_MS
     * with no limit on attempts.
     */
    class SDKRunnable implements Runnable {
        static final int DEFAULT_RETRY_DELAY_MS = 500;
        private final Request request;

        SDKRunnable(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A null request is dropped silently.
            if (request == null) {
                return;
            }

            if (environment == null) {
                Log.w(TAG, "environment is still null, continue waiting.");
                // Re-posting the same instance keeps the request alive. hasRequest stays true
                // meanwhile, so other requests are retried or rejected while this one waits.
                requestHandler.postDelayed(this, DEFAULT_RETRY_DELAY_MS);
            } else {
                request.processRequest();
            }
        }
    }

    /**
     * Queues sign-in. After the saved-domain check, it records the call step and hands
     * authProvider the current login domain and language, with the caller's callback wrapped by
     * getLoginCallback. If the gate stays busy through all retries, callback.onFailure receives
     * ERR_REQUEST_STILL_PROCESSING.
     */
    public void login(final LoginCallback callback) {
        Runnable requestRejectProcedure = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[LOGIN] Request rejected: " + ERR_REQUEST_STILL_PROCESSING);
                callback.onFailure(ERR_REQUEST_STILL_PROCESSING);
            }
        };

        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[LOGIN] Starting login process");
                // SDKRunnable runs processRequest only once environment is non-null, so this
                // dereference relies on that.
                Log.i(TAG, "[LOGIN] Environment: " + environment.getLoginDomain());
                Log.i(TAG, "[LOGIN] Language: " + languageCode);
                Log.i(TAG, "[LOGIN] Platform: " + config.getPlatformName());
                Log.i(TAG, "[LOGIN] MerchantId: " + config.getMerchantId());
                Log.i(TAG, "[LOGIN] ServiceId: " + config.getServiceId());

                // environment is read again inside this callback rather than captured earlier, so
                // the value current after the domain check is used.
                platformDomain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean needUpdate) {
                        Log.i(TAG, "[LOGIN] Domain check completed, needUpdate: " + needUpdate);
                        dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_call_login", config.getPlatformName().toLowerCase()),
                                String.format("%s_sdk_call_login", config.getPlatformName().toLowerCase()), true);

                        Log.i(TAG, "[LOGIN] Calling authProvider.login with URL: " + environment.getLoginDomain());
                        authProvider.login(H365SDK.this, environment.getLoginDomain(), languageCode, activity, getLoginCallback(callback));

                    }
                });
            }
        };
        this.sendRequest(requestHandleProcedure, requestRejectProcedure);
    }

    /**
     * Wraps the caller's login callback with analytics and token validation. A non-empty token is
     * validated before the caller hears of success. A null or empty token still reaches onSuccess,
     * but the login step is recorded as failed.
     */
    private LoginCallback getLoginCallback(final LoginCallback callback) {
        return new LoginCallback() {
            @Override
            public void onSuccess(String serviceToken, boolean newUserInService) {
                if (serviceToken != null && !serviceToken.isEmpty()) {
                    // logged in to the service, validate the token
                    dataAnalystManager.setServiceToken(serviceToken);
                    dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_login", config.getPlatformName().toLowerCase()),
                            String.format("%s_sdk_login", config.getPlatformName().toLowerCase()), true);

                    // validate is itself queued through sendRequest. The gate was cleared when
                    // login ran, so it is normally accepted, but it can be retried or rejected if
                    // another request is pending.
                    validate(serviceToken,
                            new HttpCallback() {
                                @Override
                                public void onCallback(HttpResult result) {
                                    // Any non-empty exception counts as rejection; this relies on
                                    // HttpResult.exception being non-null when validation
                                    // succeeds.
                                    if (!result.exception.isEmpty()) {
                                        // the platform rejected the token
                                        callback.onFailure(result.exception);
                                        return;
                                    }
                                    // Refreshes the unread count and may auto-show the
                                    // notification page once; no close callback is passed, so
                                    // nothing is chained after it.
                                    if (!sdkParameterData.getHideLogo()) {
                                        UpdateUserNotification(true, null);
                                    }
                                    callback.onSuccess(serviceToken, newUserInService);
                                }
                            }
                    );
                } else {
                    dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_login", config.getPlatformName().toLowerCase()),
                            String.format("%s_sdk_login", config.getPlatformName().toLowerCase()), false);
                    callback.onSuccess(serviceToken, newUserInService);
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_login", config.getPlatformName().toLowerCase()),
                        String.format("%s_sdk_login", config.getPlatformName().toLowerCase()), false);
                callback.onFailure(errorMessage);
            }
        };
    }

    /**
     * Queues sign-out with no domain check, unlike login and validate. The call step is recorded
     * before authProvider.logout runs against the current API domain.
     */
    public void logout(final LogoutCallback callback) {
        Runnable requestRejectProcedure = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[LOGOUT] Request rejected: " + ERR_REQUEST_STILL_PROCESSING);
                callback.onFailure(ERR_REQUEST_STILL_PROCESSING);
            }
        };

        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[LOGOUT] Starting logout process");
                Log.i(TAG, "[LOGOUT] API Domain: " + environment.getApiDomain());
                Log.i(TAG, "[LOGOUT] Platform: " + config.getPlatformName());
                Log.i(TAG, "[LOGOUT] MerchantId: " + config.getMerchantId());
                Log.i(TAG, "[LOGOUT] ServiceId: " + config.getServiceId());

                dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_call_logout", config.getPlatformName().toLowerCase()),
                        String.format("%s_sdk_call_logout", config.getPlatformName().toLowerCase()), true);

                Log.i(TAG, "[LOGOUT] Calling authProvider.logout with URL: " + environment.getApiDomain());
                authProvider.logout(environment.getApiDomain(), getLogoutCallback(callback));

            }
        };

        this.sendRequest(requestHandleProcedure, requestRejectProcedure);
    }

    /**
     * On success, resets the unread count to 0 and clears the red dot before telling the caller;
     * failures only record the step and forward the message.
     */
    private LogoutCallback getLogoutCallback(final LogoutCallback callback) {
        return new LogoutCallback() {
            @Override
            public void onSuccess() {
                finalTotalUnreadMsgAmt = 0;
                if (!sdkParameterData.getHideLogo()) {
                    // The float-ball view is updated on the UI thread whichever thread delivers
                    // the logout result. The Runnable reads the field when it runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatBallManager.getInstance().setNotificationItemRedDot(finalTotalUnreadMsgAmt);
                        }
                    });
                }

                dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_logout", config.getPlatformName().toLowerCase()),
                        String.format("%s_sdk_logout", config.getPlatformName().toLowerCase()), true);
                callback.onSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_logout", config.getPlatformName().toLowerCase()),
                        String.format("%s_sdk_logout", config.getPlatformName().toLowerCase()), false);
                callback.onFailure(errorMessage);
            }
        };
    }

    /**
     * Queues a token check against the current API domain, and the raw HttpResult reaches
     * callback. A gate rejection arrives as an HttpResult whose exception is
     * ERR_REQUEST_STILL_PROCESSING, the same shape as a server failure.
     */
    public void validate(String serviceToken, final HttpCallback callback) {
        Runnable requestRejectProcedure = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[VALIDATE] Request rejected: " + ERR_REQUEST_STILL_PROCESSING);
                HttpResult result = new HttpResult();
                result.exception = ERR_REQUEST_STILL_PROCESSING;
                callback.onCallback(result);
            }
        };

        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[VALIDATE] Starting validate process");
                Log.i(TAG, "[VALIDATE] API Domain: " + environment.getApiDomain());
                // Only the first 10 characters are logged, followed by "..."; a 6-character token
                // is logged in full plus "...".
                Log.i(TAG, "[VALIDATE] Token: " + (serviceToken != null ? serviceToken.substring(0, Math.min(10, serviceToken.length())) + "..." : "null"));
                Log.i(TAG, "[VALIDATE] Platform: " + config.getPlatformName());
                Log.i(TAG, "[VALIDATE] MerchantId: " + config.getMerchantId());
                Log.i(TAG, "[VALIDATE] ServiceId: " + config.getServiceId());

                platformDomain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean needUpdate) {
                        Log.i(TAG, "[VALIDATE] Domain check completed, needUpdate: " + needUpdate);
                        dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_call_validate", config.getPlatformName().toLowerCase()),
                                String.format("%s_sdk_call_validate", config.getPlatformName().toLowerCase()), true);

                        Log.i(TAG, "[VALIDATE] Calling authProvider.validate with URL: " + environment.getApiDomain());
                        authProvider.validate(environment.getApiDomain(), serviceToken, getValidateCallback(callback));

                    }
                });
            }
        };
        this.sendRequest(requestHandleProcedure, requestRejectProcedure);
    }

    /**
     * Passes the result through unchanged.
     */
    private HttpCallback getValidateCallback(final HttpCallback callback) {
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                callback.onCallback(result);
            }
        };
    }

    /**
     * Queues a payment. After the saved-domain check, paymentProvider.pay receives the current API
     * domain, the activity, the token and the order. Results and gate rejections both reach
     * callback as an HttpResult.
     */
    public void pay(PaymentData paymentData, String serviceToken, final HttpCallback callback) {
        // Prepare reject callback
        Runnable requestRejectProcedure = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[PAY] Request rejected: " + ERR_REQUEST_STILL_PROCESSING);
                HttpResult result = new HttpResult();
                result.exception = ERR_REQUEST_STILL_PROCESSING;
                callback.onCallback(result);
            }
        };

        // Prepare handle request callback
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[PAY] Starting payment process");
                Log.i(TAG, "[PAY] API Domain: " + environment.getApiDomain());
                Log.i(TAG, "[PAY] Token: " + (serviceToken != null ? serviceToken.substring(0, Math.min(10, serviceToken.length())) + "..." : "null"));
                Log.i(TAG, "[PAY] Platform: " + config.getPlatformName());
                Log.i(TAG, "[PAY] MerchantId: " + config.getMerchantId());
                Log.i(TAG, "[PAY] ServiceId: " + config.getServiceId());
                Log.i(TAG, "[PAY] PaymentData - OrderId: " + paymentData.getOrderId());
                Log.i(TAG, "[PAY] PaymentData - Currency: " + paymentData.getCurrency());
                Log.i(TAG, "[PAY] PaymentData - CallbackUrl: " + paymentData.getCallbackUrl());
                // paymentData.getItem() must be non-null, since these log lines dereference it
                // before the payment call.
                Log.i(TAG, "[PAY] PaymentItem - ItemId: " + paymentData.getItem().getItemId());
                Log.i(TAG, "[PAY] PaymentItem - ItemName: " + paymentData.getItem().getItemName());
                Log.i(TAG, "[PAY] PaymentItem - UnitPrice: " + paymentData.getItem().getUnitPrice());
                Log.i(TAG, "[PAY] PaymentItem - Quantity: " + paymentData.getItem().getQuantity());

                platformDomain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean needUpdate) {
                        Log.i(TAG, "[PAY] Domain check completed, needUpdate: " + needUpdate);
                        Log.i(TAG, "[PAY] Calling paymentProvider.pay with URL: " + environment.getApiDomain());
                        paymentProvider.pay(environment.getApiDomain(), activity, serviceToken, paymentData, getPayCallback(callback));

                    }
                });
            }
        };

        this.sendRequest(requestHandleProcedure, requestRejectProcedure);
    }

    /**
     * Same flow as the PaymentData overload, but the order is sent to the payment provider as a
     * raw JSON string.
     */
    public void pay(String jsonString, String serviceToken, final HttpCallback callback) {
        // Prepare reject callback
        Runnable requestRejectProcedure = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[PAY_STRING] Request rejected: " + ERR_REQUEST_STILL_PROCESSING);
                HttpResult result = new HttpResult();
                result.exception = ERR_REQUEST_STILL_PROCESSING;
                callback.onCallback(result);
            }
        };

        // Prepare handle request callback
        Runnable requestHandleProcedure = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[PAY_STRING] Starting payment process (String version)");
                Log.i(TAG, "[PAY_STRING] API Domain: " + environment.getApiDomain());
                Log.i(TAG, "[PAY_STRING] Token: " + (serviceToken != null ? serviceToken.substring(0, Math.min(10, serviceToken.length())) + "..." : "null"));
                Log.i(TAG, "[PAY_STRING] Platform: " + config.getPlatformName());
                Log.i(TAG, "[PAY_STRING] MerchantId: " + config.getMerchantId());
                Log.i(TAG, "[PAY_STRING] ServiceId: " + config.getServiceId());
                // Logs at most the first 100 characters of the JSON, always followed by "...".
                Log.i(TAG, "[PAY_STRING] PaymentData JSON: " + (jsonString != null ? jsonString.substring(0, Math.min(100, jsonString.length())) + "..." : "null"));

                platformDomain.CheckSavedDomainAvailable(new CheckSavedDomainAvailableCallback() {
                    @Override
                    public void onCallback(boolean needUpdate) {
                        Log.i(TAG, "[PAY_STRING] Domain check completed, needUpdate: " + needUpdate);
                        Log.i(TAG, "[PAY_STRING] Calling paymentProvider.pay with URL: " + environment.getApiDomain());
                        paymentProvider.pay(environment.getApiDomain(), activity, serviceToken, jsonString, getPayCallback(callback));
                    }
                });
            }
        };

        this.sendRequest(requestHandleProcedure, requestRejectProcedure);
    }

    private HttpCallback getPayCallback(final HttpCallback callback) {
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                callback.onCallback(result);
            }
        };
    }

    /**
     * Runs directly, not through the request gate, using the stored token, the user id from
     * authProvider and the current language.
     */
    public void openPaymentURL(String url, String paymentId) {
        String serviceToken = authProvider.getToken(activity);
        paymentProvider.openPaymentURL(activity, url, paymentId, authProvider.getAuthInfo().getUserId(), serviceToken, languageCode);
    }

    /**
     * Called from the config callback only when the logo is shown. The ball size is 50 dp
     * converted to pixels for this activity, docked left-bottom. Both listeners are attached after
     * the singleton manager is initialised.
     */
    private void initFloatBall() {
        SPUtils.clear(activity);
        int floatBallSize = DensityUtil.dip2px(activity, 50);

        FloatBallConfig floatBallConfig = new FloatBallConfig(floatBallSize, false, FloatBallConfig.Gravity.LEFT_BOTTOM);
        FloatBallManager floatBallManager = FloatBallManager.getInstance();
        floatBallManager.init(activity, floatBallConfig);

        setFloatBallClick();
        setFloatBallItemClick();
    }

    private void setFloatBallClick() {
        // Tapping the ball refreshes the balance through the request gate; if it is rejected, the
        // rejection is only logged.
        FloatBallManager.getInstance().setOnFloatBallClickListener(
                new FloatBallManager.OnFloatBallClickListener() {
                    @Override
                    public void onClick() {
                        Log.i(TAG, "[FLOAT_BALL] Float ball clicked");
                        Runnable requestRejectProcedure = new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "[FLOAT_BALL] Request rejected: " + ERR_REQUEST_STILL_PROCESSING);
                            }
                        };

                        Runnable requestHandleProcedure = new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "[FLOAT_BALL] Starting UpdateUserProfile process");
                                Log.i(TAG, "[FLOAT_BALL] API Domain: " + environment.getApiDomain());
                                Log.i(TAG, "[FLOAT_BALL] Platform: " + config.getPlatformName());
                                Log.i(TAG, "[FLOAT_BALL] MerchantId: " + config.getMerchantId());
                                Log.i(TAG, "[FLOAT_BALL] ServiceId: " + config.getServiceId());
                                UpdateUserProfile();
                            }
                        };
                        sendRequest(requestHandleProcedure, requestRejectProcedure);
                    }
                }
        );
    }

    /**
     * Dispatches menu taps by position, reading the token once per tap. Sync balance, top up,
     * transaction record and notification require a non-empty token and otherwise show a sign-in
     * dialog. The other entries open their pages without that check.
     */
    private void setFloatBallItemClick() {
        FloatBallManager.getInstance().setOnFloatBallItemClickListener(
                new FloatBallManager.OnFloatBallItemClickListener() {
                    @Override
                    public void onClick(View floatView, int position) {

                        String serviceToken = authProvider.getToken(activity);
                        switch (position) {
                            case FloatMenu.MENU_SYNC_H_COINS_BALANCE: {
                                Log.i(TAG, "Sync H Coins Balance");
                                if (serviceToken == null || serviceToken.isEmpty()) {
                                    Log.i(TAG, "serviceToken Empty");
                                    showDialog(activity.getString(R.string.need_login_tips_title),
                                            activity.getString(R.string.need_login_tips_msg),
                                            activity.getString(R.string.understand));
                                    return;
                                }

                                // Unlike a tap on the ball itself, this calls UpdateUserProfile
                                // directly without going through sendRequest.
                                UpdateUserProfile();

                            }
                            break;
                            case FloatMenu.MENU_TOP_UP: {
                                Log.i(TAG, "Top up H coins");
                                if (serviceToken == null || serviceToken.isEmpty()) {
                                    Log.i(TAG, "serviceToken Empty");
                                    showDialog(activity.getString(R.string.need_login_tips_title),
                                            activity.getString(R.string.need_login_tips_msg),
                                            activity.getString(R.string.understand));
                                    return;
                                }

                                String topUpPageUrl = sdkConfig.topUpPageUrl();
                                webPageProvider.openTopUpHCoinsPage(activity, topUpPageUrl, serviceToken, config.getChannel(), languageCode);

                            }
                            break;
                            case FloatMenu.MENU_TRANSACTION_RECORD: {
                                Log.i(TAG, "Transaction Record");
                                if (serviceToken == null || serviceToken.isEmpty()) {
                                    Log.i(TAG, "serviceToken Empty");
                                    showDialog(activity.getString(R.string.need_login_tips_title),
                                            activity.getString(R.string.need_login_tips_msg),
                                            activity.getString(R.string.understand));
                                    return;
                                }

                                String transactionRecordPageUrl = sdkConfig.transactionRecordPageUrl();
                                webPageProvider.openTransactionRecordPage(activity, transactionRecordPageUrl, serviceToken, languageCode);

                            }
                            break;
                            case FloatMenu.MENU_FORGOT_PASSWORD: {
                                Log.i(TAG, "Change Password");
                                // Uses the F2E domain of the current environment rather than a URL
                                // from the SDK config.
                                webPageProvider.openForgotPasswordPage(activity, environment.getF2EDomain(), config.getChannel(), languageCode);
                            }
                            break;
                            case FloatMenu.MENU_FAQ: {
                                Log.i(TAG, "FAQ");
                                // FAQ and notice URLs depend on languageCode; the top-up and
                                // transaction URLs do not.
                                String faqPageUrl = sdkConfig.faqPageUrl(languageCode);
                                webPageProvider.openFAQPage(activity, faqPageUrl, languageCode);
                            }
                            break;
                            case FloatMenu.MENU_CS: {
                                Log.i(TAG, "CS");
                                String webSiteUrl = sdkConfig.webSiteUrl();
                                // The token and auth info may be empty here, since this entry has
                                // no sign-in check.
                                webPageProvider.openLiveChatPage(activity, webSiteUrl, config.getServiceId(), serviceToken,
                                        authProvider.getAuthInfo().getUserSn(), authProvider.getAuthInfo().getUserId(), config.getChannel(), languageCode);
                            }
                            break;
                            case FloatMenu.MENU_NOTICE: {
                                Log.i(TAG, "Notice");
                                String noticePageUrl = sdkConfig.noticePageUrl(languageCode);
                                webPageProvider.openNoticePage(activity, noticePageUrl, languageCode);
                            }
                            break;
                            case FloatMenu.MENU_NOTIFICATION: {
                                Log.i(TAG, "Notification");
                                if (serviceToken == null || serviceToken.isEmpty()) {
                                    Log.i(TAG, "serviceToken Empty");
                                    showDialog(activity.getString(R.string.need_login_tips_title),
                                            activity.getString(R.string.need_login_tips_msg),
                                            activity.getString(R.string.understand));
                                    return;
                                }

                                // showTime 0 and no close callback; closing the page still
                                // refreshes the unread count.
                                showNotificationOverlay(0, null);
                            }
                            break;
                        }

                    }
                });
    }

    /**
     * FloatBallManager.show is posted to the UI thread so the view is touched there regardless of
     * the caller's thread.
     */
    private void showFloatBallMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatBallManager.getInstance().show();
            }
        });
    }

    /**
     * Each part is added only when non-null and non-empty. The confirm button has an empty
     * listener, so tapping it just dismisses the dialog.
     */
    private void showDialog(String title, String message, String confirmText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);

        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }

        if (confirmText != null && !confirmText.isEmpty()) {
            builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        builder.show();
    }

    /**
     * Opens the notification page only for a signed-in user; with no token it returns without
     * running callback. showTime is in milliseconds. When the page closes, the unread count is
     * refetched with auto-show off, then callback runs.
     */
    private void showNotificationOverlay(int showTime, CloseCallback callback) {
        String serviceToken = authProvider.getToken(activity);
        if (serviceToken == null || serviceToken.isEmpty()) {
            return;
        }

        String notificationUrl = sdkConfig.notificationPageUrl();
        webPageProvider.openNotificationPage(activity, notificationUrl, serviceToken, config.getChannel(), languageCode, showTime, new CloseCallback() {
            @Override
            public void onCallback() {
                UpdateUserNotification(false, null);
                if (callback != null) {
                    callback.onCallback();
                }
            }
        });
    }

    /**
     * Shows ads only when they are enabled in the SDK config and a token exists; otherwise it
     * returns quietly. isAdsShown and the analytics event are set only after the page is opened.
     */
    private void showAdsOverlay() {
        if (!sdkConfig.isAdsOn()) {
            return;
        }

        String serviceToken = authProvider.getToken(activity);
        if (serviceToken == null || serviceToken.isEmpty()) {
            return;
        }

        String adsPageUrl = sdkConfig.adsPageUrl();
        webPageProvider.openAds(activity, adsPageUrl, config.getServiceId(), config.getChannel(), languageCode);
        isAdsShown = true;
        dataAnalystManager.showAdsEvent();
    }

    /**
     * Only sets languageCode from the device locale's language and country; unlike setLanguage, it
     * leaves the app locale and resources untouched.
     */
    private void dectectDefaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        Log.i(TAG, "language : " + language);
        Log.i(TAG, "country : " + country);

        languageCode = sdkConfig.getSupportLanguageCode(language, country);
        Log.i(TAG, "languageCode : " + languageCode);
    }

    /**
     * Precondition: the code returned by getSupportLanguageCode has at least five characters, with
     * language at 0–1 and country at 3–4; "zh-CN" gives Locale("zh", "CN"). A shorter code throws
     * StringIndexOutOfBoundsException. Changes both the JVM default locale and the base context's
     * resource configuration.
     */
    public void setLanguage(String code) {
        languageCode = sdkConfig.getSupportLanguageCode(code);

        String language = languageCode.substring(0, 2);
        String country = languageCode.substring(3, 5);

        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        // This local config shadows the PlatformConfig field only within this method.
        Configuration config = activity.getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        activity.getBaseContext().getResources()
                .updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

        Log.i(TAG, "languageCode : " + languageCode);
        Log.i(TAG, "language : " + locale.getLanguage());
        Log.i(TAG, "country : " + country);
    }

    /**
     * Reads the manifest meta-data key "<platform>_CHANNEL"; platform "Demo" reads "Demo_CHANNEL".
     * Missing meta-data, a missing or empty value, or an unknown package all yield "Organic".
     */
    private String getChannel() {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // bundle is null when the manifest declares no meta-data at all
            String channelId = bundle == null ? null : bundle.getString(String.format("%s_CHANNEL", activity.getResources().getString(R.string.platform)));
            if (channelId == null || channelId.isEmpty()) {
                return "Organic";
            }

            Log.i(TAG, "channel id : " + channelId);
            return channelId;

        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "channel id is null");
            return "Organic";
        }
    }


    /**
     * Shows the updating text at once, then fetches the user and writes free plus paid coin
     * amounts to the float ball; freeCoinAmt 30 and paidCoinAmt 70 display "100". A null
     * result.data or a JSON error leaves the total at 0, so the ball shows "0" rather than the old
     * value.
     */
    private void UpdateUserProfile() {
        HttpCallback getUserCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                int totalAmt = 0;
                try {
                    if (result.data == null) {
                        Log.i(TAG, result.exception);
                    } else {

                        JSONObject jsonData = new JSONObject(result.data);
                        JSONObject data = jsonData.getJSONObject("data");

                        Log.i(TAG, data.toString());

                        // getString throws JSONException when any of these keys is missing, which
                        // skips the coin total below and leaves it at 0.
                        String userEmail = data.getString("userEmail");
                        String pictureUrl = data.getString("pictureUrl");
                        String userName = data.getString("userName");
                        String nickName = data.getString("nickName");

                        int freeCoinAmt = data.getInt("freeCoinAmt");
                        int paidCoinAmt = data.getInt("paidCoinAmt");
                        totalAmt = freeCoinAmt + paidCoinAmt;
                        Log.i(TAG, "H coins balance : " + totalAmt);
                    }

                } catch (JSONException e) {
                    Log.i(TAG, e.getMessage());
                }


                // A final copy is needed because the anonymous Runnable can only capture
                // effectively final locals.
                final int finalTotalCoinAmt = totalAmt;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatBallManager.getInstance().updateHCoinsBalanceText(String.valueOf(finalTotalCoinAmt));
                    }
                });
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatBallManager.getInstance().updateHCoinsBalanceText(activity.getString(R.string.updating));
            }
        });

        authProvider.GetUser(environment.getApiDomain(), activity, getUserCallback);
    }

    /**
     * Fetches the unread count and showTime, updates the red dot, and decides whether to auto-open
     * the notification page. showTime arrives in seconds and is converted to milliseconds, so 5
     * becomes 5000. Auto-show happens once per instance, only when showNotification is true and
     * the count is above 0. In every other case, closeCallback runs at once if given.
     */
    private void UpdateUserNotification(boolean showNotification, CloseCallback closeCallback) {
        HttpCallback getUserCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                int totalUnreadMsgAmt = 0;
                int showTime = 0;
                try {
                    if (result.data == null) {
                        Log.i(TAG, result.exception);
                    } else {
                        JSONObject jsonData = new JSONObject(result.data);
                        JSONObject data = jsonData.getJSONObject("data");
                        totalUnreadMsgAmt = data.getInt("unread");
                        showTime = data.getInt("showTime") * 1000;
                        Log.i(TAG, "User's unread message : " + totalUnreadMsgAmt);
                        Log.i(TAG, "Show Time : " + showTime);
                    }

                } catch (JSONException e) {
                    Log.i(TAG, e.getMessage());
                }

                // Written to the shared field before posting; the UI Runnable reads the field, not
                // this local.
                finalTotalUnreadMsgAmt = totalUnreadMsgAmt;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatBallManager.getInstance().setNotificationItemRedDot(finalTotalUnreadMsgAmt);
                    }
                });

                if (!isNotificationAutoShowed && showNotification && finalTotalUnreadMsgAmt > 0) {
                    // Set before the page opens, so any later response takes the else branch.
                    isNotificationAutoShowed = true;
                    showNotificationOverlay(showTime, closeCallback);
                } else if (closeCallback != null) {
                    closeCallback.onCallback();
                }
            }
        };

        // Reads this.environment at call time; this call is not queued through sendRequest.
        authProvider.GetUserNotification(this.environment.getApiDomain(), activity, getUserCallback);
    }

    /**
     * Returns true only when the stored install flag is not true, and stores true at once, so a
     * second SDK construction in the same install reports false. Must run after config is set,
     * since both the storage name and KEY_INSTALL use the platform name.
     */
    private boolean isFirstTimeStart() {
        boolean isFirstTimeStart = false;

        PreferenceStorage storage = new PreferenceStorage(activity, this.config.getPlatformName());
        boolean isInstall = storage.retrieveBoolean(KEY_INSTALL());

        if (!isInstall) {
            isFirstTimeStart = true;
            storage.store(KEY_INSTALL(), true);
        }

        Log.i(TAG, "isFirstTimeStart : " + isFirstTimeStart);
        return isFirstTimeStart;
    }
}
