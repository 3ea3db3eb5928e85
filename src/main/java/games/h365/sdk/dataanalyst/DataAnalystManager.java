/*
 * Fans each game event out to up to three sinks, each switchable by a flag that starts on:
 * Singular through SingularManager, a Matomo tracker, and a custom event record posted by
 * PlatformAPI.eventRecord. The constructor picks the event record domain, gathers app and device
 * identifiers into DataAnalystConfigData, rejects a fully empty PlatformConfig and creates the
 * SingularManager. setCustomerUserId and setServiceToken supply the user serial number and token
 * that later records carry; events sent before them carry empty values, and gameStartEvent is
 * skipped until a user id exists. Registration and login reach all three sinks, install and start
 * reach Matomo and the custom record, and the level, step, tutorial, checkout and ad events reach
 * only the custom record.
 */
package games.h365.sdk.dataanalyst;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import games.h365.sdk.HttpResult;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.PlatformEnvironment;
import games.h365.sdk.R;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.dataanalyst.Singular.SingularCustomConfig;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

public class DataAnalystManager {

    private static final String TAG = DataAnalystManager.class.getSimpleName();
    private Gson gson = new Gson();
    private Tracker tracker;
    private PlatformConfig config;
    private String os = "Android";
    /**
     * Empty until setCustomerUserId receives a non-empty value; every GameTrackingData built
     * afterwards carries it.
     */
    private String userSn = "";
    /**
     * Sent with every custom event record; empty until setServiceToken is called.
     */
    private String serviceToken = "";
    private Context context;
    private Activity activity;
    private boolean isSingularOn = true;
    private boolean isMatomoOn = true;
    private boolean isCustomEventRecordOn = true;
    /**
     * Package-private and never reset here, so gameStartEvent reports at most once per manager
     * instance.
     */
    boolean isGameStarted = false;

    /**
     * Custom event records are skipped while this is null or empty. The constructor sets it, and
     * SetEventRecordDomainURL replaces it.
     */
    String eventRecordDomainURL = "";

    private SingularManager singularManager;
    private DataAnalystConfigData dataAnalystConfigData;

    public DataAnalystConfigData getDataAnalystConfigData() {
        return dataAnalystConfigData;
    }

    public SingularManager getSingularManager() {
        return singularManager;
    }

    public DataAnalystManager(Activity activity, Context context, PlatformConfig config, PlatformEnvironment env) {

        this.activity = activity;
        this.context = context;
        this.config = config;

        Log.i(TAG, "DataAnalystManager Config:" +
                "\nplatformName: " + config.getPlatformName() +
                "\nmerchantId: " + config.getMerchantId() +
                "\nserviceId: " + config.getServiceId() +
                "\nchannel: " + config.getChannel() +
                "\nisHideLogo: " + config.getIsHideLogo());
        Log.i(TAG, "DataAnalystManager Environment:" +
                "\nisSandbox: " + env.isSandbox() +
                "\nf2eDomain: " + env.getF2EDomain() +
                "\napiDomain: " + env.getApiDomain() +
                "\nloginDomain: " + env.getLoginDomain());

        // 依 DataAnalystManager 的 PlatformEnvironment 決定要使用的後端網址
        if (env.isSandbox()) {
            // Sandbox builds post event records to the API domain instead of reading the manifest.
            eventRecordDomainURL = env.getApiDomain();
        } else {
            try {
                Bundle metaData = this.activity.getPackageManager().
                        getApplicationInfo(this.activity.getPackageName(),
                                PackageManager.GET_META_DATA).metaData;
                // metaData is null when the manifest declares no meta-data at all
                if (metaData != null) {
                    // Bundle.getString returns null when the key is absent, which
                    // CustomEventRecord treats the same as an empty URL.
                    eventRecordDomainURL = metaData.getString("EVENT_RECORD_DOMAIN_URL");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "manifest's event record url is null");
            }
        }

        // Starts empty and is replaced below by a JSON string of several device identifiers.
        String advertisingId = "";
        String appId = this.context.getPackageName();
        String appVersionName = "";
        try {
            // If the package lookup fails, the version name stays empty and construction
            // continues.
            appVersionName = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dataAnalystConfigData = new DataAnalystConfigData(advertisingId, appId, appVersionName);

        // The advertising id is stored as Gson JSON of the SSAID, GAID and App Set ID together,
        // not as one identifier.
        SingularCustomConfig singularCustomConfig = new SingularCustomConfig(SystemInfo.getSSAID(activity), SystemInfo.getGAID(), SystemInfo.getAppSetId());
        advertisingId = gson.toJson(singularCustomConfig);

        dataAnalystConfigData.setAdvertisingId(advertisingId);

        Log.i(TAG, "advertisingId : " + "\nappId : " + appId + "\nappVersionName : " + appVersionName);

        Log.i(TAG, "PlatformConfig 内容检查:" +
                "\nplatformName: [" + config.getPlatformName() + "]" +
                "\nmerchantId: [" + config.getMerchantId() + "]" +
                "\nserviceId: [" + config.getServiceId() + "]" +
                "\nchannel: [" + config.getChannel() + "]" +
                "\nisHideLogo: [" + config.getIsHideLogo() + "]");

        // Throws only when all four fields are empty; one non-empty field is enough. The check
        // comes after the domain and config data are set but before the SingularManager exists,
        // and a throw means the caller receives no manager.
        if (config.getPlatformName().isEmpty() &&
                config.getMerchantId().isEmpty() &&
                config.getServiceId().isEmpty() &&
                config.getChannel().isEmpty()) {
            throw new IllegalArgumentException("PlatformConfig 所有字段都为空");
        }

        // The Singular key and secret come from string resources bundled with the app.
        String SingularApiKey = activity.getResources().getString(R.string.singularApiKey);
        String SingularSecret = activity.getResources().getString(R.string.singularSecret);

        singularManager = new SingularManager(SingularApiKey, SingularSecret, context);
    }

    /**
     * Builds the tracker lazily on the first call and reuses it afterwards; synchronized so two
     * threads cannot each build one. With a null activity it returns whatever tracker exists,
     * possibly null.
     */
    public synchronized Tracker getTracker() {
        if (activity != null) {
            String matomoApiUrl = activity.getResources().getString(R.string.matomoApiUrl);
            int matomoSiteId = activity.getResources().getInteger(R.integer.matomoSiteId);
            // The URL and site id are read on every call but used only when the tracker is first
            // built.
            if (tracker == null) {
                tracker = TrackerBuilder.createDefault(matomoApiUrl, matomoSiteId)
                        .build(Matomo.getInstance(context));
            }
        }
        return tracker;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public void setCustomerUserId(String userSn) {
        // Null or empty ids are ignored. Otherwise the id goes to each enabled sink and is also
        // recorded as a setUserId event, with the id as its value.
        if (userSn != null && !userSn.isEmpty()) {
            this.userSn = userSn;
            if (isSingularOn) singularManager.setCustomerUserId(this.userSn);
            if (isMatomoOn) getTracker().setUserId(this.userSn);
            CustomEventRecord("setUserId", this.userSn);
        }
    }

    // 安裝遊戲
    public void gameInstallEvent() {
        // Example: with service id "s1" and channel "c1" and before any user id is set, the Matomo
        // event name is {"platform":"Android","serviceId":"s1","channel":"c1","usersn":""}.
        GameTrackingData gameTrackingData = new GameTrackingData(os, config.getServiceId(), config.getChannel(), userSn);
        if (isMatomoOn)
            TrackHelper.track()
                    .event("ActivityTracking", "gameInstall")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());
        CustomEventRecord("gameInstall", null);
    }

    // 遊戲開始(僅記錄一次)
    public void gameStartEvent() {
        // Calls made before a non-empty user id is set are dropped, not queued, and the flag stops
        // any repeat after the first report.
        if (!isGameStarted && this.userSn != null && !this.userSn.isEmpty()) {
            GameTrackingData gameTrackingData = new GameTrackingData(os, config.getServiceId(), config.getChannel(), userSn);
            if (isMatomoOn)
                TrackHelper.track()
                        .event("ActivityTracking", "gameStart")
                        .name(gson.toJson(gameTrackingData))
                        .with(getTracker());
            CustomEventRecord("gameStart", null);
            isGameStarted = true;
        }
    }

    // 註冊成功
    public void completedRegistrationEvent() {
        GameTrackingData gameTrackingData = new GameTrackingData(os, config.getServiceId(), config.getChannel(), userSn);
        // The platform name is passed as the registration method.
        if (isSingularOn) singularManager.completedRegistrationEvent(config.getPlatformName());
        if (isMatomoOn)
            TrackHelper.track()
                    .event("ActivityTracking", "gameRegister")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());
        CustomEventRecord("gameRegister", null);
    }

    // 遊戲中登入成功
    public void loginEvent() {
        GameTrackingData gameTrackingData = new GameTrackingData(os, config.getServiceId(), config.getChannel(), userSn);
        if (isSingularOn) singularManager.loginEvent();
        if (isMatomoOn)
            TrackHelper.track()
                    .event("ActivityTracking", "gameLogin")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());

        CustomEventRecord("gameLogin", null);
    }

    // 達成等級
    public void levelAchievedEvent(int level, int score) {
        try {
            JSONObject logParams = new JSONObject();
            // eventValue becomes a JSON string, for example {"level":3,"score":120}.
            logParams.put("level", level);
            logParams.put("score", score);

            CustomEventRecord("levelAchievedEvent", logParams.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // 完成關鍵步驟
    public void stepCompletionEvent(String stepId, String stepContent, boolean isSuccess) {
        try {
            JSONObject logParams = new JSONObject();
            logParams.put("stepId", stepId);
            // stepContent is sent under stepName, which matches neither the parameter name nor the
            // key SingularManager uses.
            logParams.put("stepName", stepContent);
            logParams.put("isSuccess", isSuccess);

            CustomEventRecord("stepCompletionEvent", logParams.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // 完成整個教學
    public void tutorialCompletionEvent(String tutorialId, String tutorialContent) {
        try {
            JSONObject logParams = new JSONObject();
            logParams.put("tutorialId", tutorialId);
            logParams.put("tutorialName", tutorialContent);

            CustomEventRecord("tutorialCompletionEvent", logParams.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    //開始結帳
    public void initiatedCheckoutEvent(String productId, String product, double price, String currency, int quantity) {
        try {
            JSONObject logParams = new JSONObject();
            // The keys here (itemId, itemName) differ from the Singular attribute names product_id
            // and product.
            logParams.put("itemId", productId);
            logParams.put("itemName", product);
            logParams.put("price", price);
            logParams.put("currency", currency);
            logParams.put("quantity", quantity);

            CustomEventRecord("initiatedCheckoutEvent", logParams.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // 廣告觀看
    public void showAdsEvent() {
        CustomEventRecord("showAdsEvent", null);
    }

    public void setSingularOn(boolean singularOn) {
        // Flag changes apply only to events sent afterwards.
        isSingularOn = singularOn;
        Log.d(TAG, "setSingularOn : " + isSingularOn);
    }

    public void setMatomoOn(boolean matomoOn) {
        isMatomoOn = matomoOn;
        Log.d(TAG, "setMatomoOn : " + isMatomoOn);
    }

    public void setCustomEventRecordOn(boolean customEventRecordOn) {
        isCustomEventRecordOn = customEventRecordOn;
        Log.d(TAG, "setCustomEventRecordOn : " + isCustomEventRecordOn);
    }

    private void CustomEventRecord(String eventName, String eventValue) {
        // Nothing is recorded while the flag is off or no domain URL is set.
        if (isCustomEventRecordOn && eventRecordDomainURL != null && !eventRecordDomainURL.isEmpty()) {
            GameTrackingData gameTrackingData = new GameTrackingData(os, config.getServiceId(), config.getChannel(), userSn);
            try {
                JSONObject logParams = new JSONObject();
                logParams.put("eventName", eventName);
                // JSONObject.put with a null value removes the key, so events passed a null value,
                // such as gameInstall, carry no eventValue field.
                logParams.put("eventValue", eventValue);
                logParams.put("eventData", gson.toJson(gameTrackingData));
                // Milliseconds since the epoch, taken from the device clock.
                logParams.put("timestamp", System.currentTimeMillis());
                logParams.put("sdkVersion", activity.getString(R.string.version));
                // The config data is serialized whole, so its advertisingId, already a JSON
                // string, is nested inside as escaped text.
                logParams.put("metaData", gson.toJson(this.dataAnalystConfigData));

                Log.i(TAG, logParams.toString());
                // Posted without a callback, so the result of the request is not seen here.
                PlatformAPI.eventRecord(eventRecordDomainURL, serviceToken, logParams);
            } catch (JSONException e) {
                HttpResult result = new HttpResult();
                result.exception = e.getMessage();
            }
        }
    }

    public void SetEventRecordDomainURL(String eventRecordDomainURL) {
        // Replaces the domain picked in the constructor; an empty or null value turns custom
        // records off.
        this.eventRecordDomainURL = eventRecordDomainURL;
    }
}
