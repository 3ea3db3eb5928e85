/*
 * Holds the SDK's runtime settings: page URLs, a contact email, a language-code map, and on/off
 * switches with per-user exclusion lists for ads and tracking. The constructor reads built-in
 * defaults and an ordered list of candidate config URLs from the manifest and app resources. In
 * production, UpdateSDKConfig fetches a JSON config over HTTP, trying first the URL cached in
 * SharedPreferences and then the candidates, and copies its fields into the "latest" fields. The
 * accessors return a latest value when one is set, and otherwise the resource default, or the
 * sandbox URL outside production. Accessors called before the download completes see the defaults
 * and the initial flag values.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlatformSDKConfig {
    /**
     * Built from the runtime class's toString, e.g. "class games.h365.sdk.PlatformSDKConfig", and
     * used as the tag on every log call here.
     */
    private String TAG = this.getClass().toString();
    public static final String PRODUCTION_ENVIRONMENT = "production";
    public static final String SANDBOX_ENVIRONMENT = "sandbox";

    /**
     * Supplies the platform name that prefixes the preference file name and key; may be null, in
     * which case "Platform" is used.
     */
    private PlatformConfig config;
    private String environment; //環境
    private Activity activity;
    private Context context;

    //SDK預設配置檔路徑
    private List<String> defaultConfigUrlList;

    /**
     * Name of the SharedPreferences file: for a platform name "X" it is "XSDKSettings", and
     * "PlatformSDKSettings" when config is null.
     */
    private String SDK_SETTINGS() {
        return String.format("%sSDKSettings", this.config != null ? this.config.getPlatformName() : "Platform");
    }

    /**
     * Key for the cached config URL inside that file, e.g. "XSDKSettings_config_url"; it uses the
     * same prefix rule as SDK_SETTINGS, so the file name and the key always agree.
     */
    private String SAVED_CONFIG_URL() {
        return String.format("%sSDKSettings_config_url", this.config != null ? this.config.getPlatformName() : "Platform");
    }

    //預設兌換碼頁面
    private String defaultRedeemCodePageUrl;

    //沙盒環境兌換碼頁面
    private String sandboxRedeemCodePageUrl;

    //預設充值頁面
    private String defaultTopUpPageUrl;

    //沙盒環境充值頁面
    private String sandboxTopUpPageUrl;

    //預設交易記錄頁面
    private String defaultTransactionRecordPageUrl;

    //沙盒環境交易記錄頁面
    private String sandboxTransactionRecordPageUrl;

    //預設通知頁面
    private String defaultNotificationPageUrl;

    //沙盒環境通知頁面
    private String sandboxNotificationPageUrl;

    //預設網站頁面
    private String defaultWebSiteUrl;

    //沙盒環境網站頁面
    private String sandboxWebSiteUrl;

    //預設Faq頁面
    private String defaultFaqPageUrl;

    //預設Notice頁面
    private String defaultNoticePageUrl;

    //預設Ads頁面
    private String defaultAdsPageUrl;

    //預設聯絡我們Email
    private String defaultContactUsEmail;

    //loading配置 from SDK
    private Map<String, String> languageMap = new LinkedHashMap<String, String>();
    /**
     * These start empty, and the accessors treat an empty value as "not downloaded" and fall back
     * to the matching resource default.
     */
    private String latestConfigUrl = "";
    private String latestRedeemCodePageUrl = ""; //兌換碼頁面 from SDK config
    private String latestTopUpPageUrl = ""; //充值頁面 from SDK config
    private String latestTransactionRecordPageUrl = ""; //交易記錄頁面 from SDK config
    private String latestNotificationPageUrl = ""; //通知頁面 from SDK config
    private String latestWebSiteUrl = ""; //網站頁面 from SDK config
    private String latestAdsPageUrl = ""; //廣告頁面 from SDK config
    private String latestContactUsEmail = ""; //聯絡我們Email from SDK config
    private Map<String, String> latestFaqPageUrlMap = new LinkedHashMap<String, String>(); //Faq頁面 from SDK config
    private Map<String, String> latestNoticePageUrlMap = new LinkedHashMap<String, String>(); //Notice頁面 from SDK config

    /**
     * Flags start true, so every switch reports on until a config is applied; a downloaded config
     * without "adsOn" sets adsOn to false, while the other four switches default to true.
     */
    private boolean appsflyerOn = true; //appsflyerOn from SDK config
    private boolean singularOn = true; //singularOn from SDK config
    private boolean matomoOn = true; //matomoOn from SDK config
    private boolean customEventRecordOn = true; //customEventRecordOn from SDK config
    private boolean adsOn = true; //adsOn from SDK config

    /**
     * Each list stays null until a config carries the matching array, and null means no user is
     * excluded; a later config that omits the key leaves the earlier list in place.
     */
    private String[] appsflyerExcludeList;
    private String[] singularExcludeList;
    private String[] matomoExcludeList;
    private String[] customEventRecordExcludeList;

    /**
     * Only builds defaults; nothing is downloaded until UpdateSDKConfig is called.
     */
    PlatformSDKConfig(PlatformConfig config, String environment, Activity activity, Context context) {
        this.config = config;
        this.environment = environment;
        this.activity = activity;
        this.context = context;

        // Candidate config URLs in try order: the manifest's SDK_CONFIG_URL meta-data first, when
        // present, then the defaultSDKConfigUrls resource array. Failed candidates are removed
        // from this list during download, so this order is the fallback order.
        defaultConfigUrlList = new LinkedList<String>();
        String manifestConfigUrl = getSDKConfigURLFromManifest();

        if(!manifestConfigUrl.isEmpty()){
            defaultConfigUrlList.add(0,manifestConfigUrl);
        }
        defaultConfigUrlList.addAll(Arrays.asList(this.activity.getResources().getStringArray(R.array.defaultSDKConfigUrls)));

        // Every default and sandbox value is read once here from string resources; the accessors
        // read only these fields afterwards.
        defaultRedeemCodePageUrl = this.activity.getResources().getString(R.string.defaultRedeemCodePageUrl);
        sandboxRedeemCodePageUrl = this.activity.getResources().getString(R.string.sandboxRedeemCodePageUrl);
        defaultTopUpPageUrl = this.activity.getResources().getString(R.string.defaultTopUpPageUrl);
        sandboxTopUpPageUrl = this.activity.getResources().getString(R.string.sandboxTopUpPageUrl);
        defaultTransactionRecordPageUrl = this.activity.getResources().getString(R.string.defaultTransactionRecordPageUrl);
        sandboxTransactionRecordPageUrl = this.activity.getResources().getString(R.string.sandboxTransactionRecordPageUrl);
        defaultNotificationPageUrl = this.activity.getResources().getString(R.string.defaultNotificationPageUrl);
        sandboxNotificationPageUrl = this.activity.getResources().getString(R.string.sandboxNotificationPageUrl);
        defaultWebSiteUrl = this.activity.getResources().getString(R.string.defaultWebSiteUrl);
        sandboxWebSiteUrl = this.activity.getResources().getString(R.string.sandboxWebSiteUrl);
        defaultFaqPageUrl = this.activity.getResources().getString(R.string.defaultFaqPageUrl);
        defaultNoticePageUrl = this.activity.getResources().getString(R.string.defaultNoticePageUrl);
        defaultAdsPageUrl = this.activity.getResources().getString(R.string.defaultAdsPageUrl);
        defaultContactUsEmail = this.activity.getResources().getString(R.string.defaultContactUsEmail);
    }

    /**
     * In production, downloads and applies the remote config, then calls the given callback with
     * the raw JSON text, or with null when no URL answered. In sandbox it calls back with null at
     * once and fetches nothing. For any other environment string the callback is not called.
     */
    public void UpdateSDKConfig(DownloadConfigCallback downloadConfigCallback) {
        Log.i(this.TAG, "environment : " + this.environment);

        if (this.environment.equals(PRODUCTION_ENVIRONMENT)) {
            //下載config
            downloadLatestSDKConfig(readSavedConfigUrl(), new DownloadConfigCallback() {
                @Override
                public void onCallback(String result) {
                    if (result != null && !result.isEmpty()) {
                        JsonObject json = new JsonParser().parse(result).getAsJsonObject();

                        // Unlike the tracker switches below, a missing "adsOn" turns ads off.
                        adsOn = json.has("adsOn") ? json.get("adsOn").getAsBoolean() : false;

                        // A non-empty "configUrl" redirects later launches: it is cached, so the
                        // next UpdateSDKConfig starts there. When the field is empty,
                        // latestConfigUrl takes the first remaining candidate ("" if none remain)
                        // and nothing is cached, so an earlier cached URL stays.
                        String configUrl = json.has("configUrl") ? json.get("configUrl").getAsString() : "";
                        latestConfigUrl = !configUrl.isEmpty() ? configUrl : defaultConfigUrlList.isEmpty() == false ?  defaultConfigUrlList.get(0) : "";
                        if(!configUrl.isEmpty()) setConfigUrlToPreference(latestConfigUrl);

                        // Each page URL and the email follow one rule: a missing or empty field
                        // yields the resource default, e.g. "topUpPageUrl": "" gives
                        // defaultTopUpPageUrl.
                        String redeemCodePageUrl = json.has("redeemCodePageUrl") ? json.get("redeemCodePageUrl").getAsString() : "";
                        latestRedeemCodePageUrl = redeemCodePageUrl.isEmpty() ? defaultRedeemCodePageUrl: redeemCodePageUrl;

                        String topUpPageUrl = json.has("topUpPageUrl") ? json.get("topUpPageUrl").getAsString() : "";
                        latestTopUpPageUrl = topUpPageUrl.isEmpty() ? defaultTopUpPageUrl: topUpPageUrl;

                        String transactionRecordPageUrl = json.has("transactionRecordPageUrl") ? json.get("transactionRecordPageUrl").getAsString() : "";
                        latestTransactionRecordPageUrl = transactionRecordPageUrl.isEmpty() ? defaultTransactionRecordPageUrl: transactionRecordPageUrl;

                        String notificationPageUrl = json.has("notificationPageUrl") ? json.get("notificationPageUrl").getAsString() : "";
                        latestNotificationPageUrl = notificationPageUrl.isEmpty() ? defaultNotificationPageUrl: notificationPageUrl;

                        String webSiteUrl = json.has("webSiteUrl") ? json.get("webSiteUrl").getAsString() : "";
                        latestWebSiteUrl = webSiteUrl.isEmpty() ? defaultWebSiteUrl: webSiteUrl;

                        String adsPageUrl = json.has("adsPageUrl") ? json.get("adsPageUrl").getAsString() : "";
                        latestAdsPageUrl = adsPageUrl.isEmpty() ? defaultAdsPageUrl: adsPageUrl;

                        String contactUsEmail = json.has("contactUsEmail") ? json.get("contactUsEmail").getAsString() : "";
                        latestContactUsEmail = contactUsEmail.isEmpty() ? defaultContactUsEmail: contactUsEmail;

                        Log.i(TAG, "adsOn : " + adsOn);
                        Log.i(TAG, latestConfigUrl);
                        Log.i(TAG, latestRedeemCodePageUrl);
                        Log.i(TAG, latestTopUpPageUrl);
                        Log.i(TAG, latestTransactionRecordPageUrl);
                        Log.i(TAG, latestNotificationPageUrl);
                        Log.i(TAG, latestWebSiteUrl);
                        Log.i(TAG, latestAdsPageUrl);
                        Log.i(TAG, latestContactUsEmail);

                        // The languages, FAQ and notice objects are turned back into JSON text
                        // with toString and parsed by Gson into maps.
                        Gson gson = new Gson();
                        String languages =  json.has("languages") ? json.get("languages").toString() : "";

                        // Reset before parsing, so a config that lacks "languages" clears the
                        // earlier entries instead of keeping them; the FAQ and notice maps below
                        // are reset the same way.
                        languageMap = new HashMap<String,String>();

                        if(!languages.isEmpty()){
                            languageMap = gson.fromJson(languages,Map.class);
                            Set<String> keys = languageMap.keySet();
                            Iterator<String> itr = keys.iterator();
                            String key;
                            while(itr.hasNext()){
                                key = itr.next();
                                Log.i(TAG,"name : " + key + " : " + languageMap.get(key));
                            }
                        }

                        String faqPageUrls = json.has("faqPageUrls") ? json.get("faqPageUrls").toString() : "";

                        latestFaqPageUrlMap = new HashMap<String,String>();

                        if(!faqPageUrls.isEmpty()){
                            latestFaqPageUrlMap = gson.fromJson(faqPageUrls,Map.class);
                            Set<String> keys = latestFaqPageUrlMap.keySet();
                            Iterator<String> itr = keys.iterator();
                            String key;
                            while(itr.hasNext()){
                                key = itr.next();
                                Log.i(TAG,"name : " + key + " : " + latestFaqPageUrlMap.get(key));
                            }
                        }

                        String noticePageUrls = json.has("noticePageUrls") ? json.get("noticePageUrls").toString() : "";

                        latestNoticePageUrlMap = new HashMap<String,String>();

                        if(!noticePageUrls.isEmpty()){
                            latestNoticePageUrlMap = gson.fromJson(noticePageUrls,Map.class);
                            Set<String> keys = latestNoticePageUrlMap.keySet();
                            Iterator<String> itr = keys.iterator();
                            String key;
                            while(itr.hasNext()){
                                key = itr.next();
                                Log.i(TAG,"name : " + key + " : " + latestNoticePageUrlMap.get(key));
                            }
                        }

                        // Tracker switches default to true when the field is absent.
                        appsflyerOn = json.has("appsflyerOn") ? json.get("appsflyerOn").getAsBoolean() : true;
                        singularOn = json.has("singularOn") ? json.get("singularOn").getAsBoolean() : true;
                        matomoOn = json.has("matomoOn") ? json.get("matomoOn").getAsBoolean() : true;
                        customEventRecordOn = json.has("customEventRecordOn") ? json.get("customEventRecordOn").getAsBoolean() : true;

                        // Rebuilt element by element from the JSON array; an empty array gives a
                        // zero-length list that excludes nobody.
                        if (json.has("appsflyerExcludeList")) {
                            JsonArray excludeArray = json.getAsJsonArray("appsflyerExcludeList");

                            appsflyerExcludeList = new String[excludeArray.size()];

                            for (int i = 0; i < excludeArray.size(); i++) {
                                String ex = excludeArray.get(i).getAsString();
                                appsflyerExcludeList[i] = ex;
                            }
                        }

                        if (json.has("singularExcludeList")) {
                            JsonArray excludeArray = json.getAsJsonArray("singularExcludeList");

                            singularExcludeList = new String[excludeArray.size()];

                            for (int i = 0; i < excludeArray.size(); i++) {
                                String ex = excludeArray.get(i).getAsString();
                                singularExcludeList[i] = ex;
                            }
                        }

                        if (json.has("matomoExcludeList")) {
                            JsonArray excludeArray = json.getAsJsonArray("matomoExcludeList");

                            matomoExcludeList = new String[excludeArray.size()];

                            for (int i = 0; i < excludeArray.size(); i++) {
                                String ex = excludeArray.get(i).getAsString();
                                matomoExcludeList[i] = ex;
                            }
                        }

                        if (json.has("customEventRecordExcludeList")) {
                            JsonArray excludeArray = json.getAsJsonArray("customEventRecordExcludeList");

                            customEventRecordExcludeList = new String[excludeArray.size()];

                            for (int i = 0; i < excludeArray.size(); i++) {
                                String ex = excludeArray.get(i).getAsString();
                                customEventRecordExcludeList[i] = ex;
                            }
                        }
                    }

                    // Reached both after parsing and when result is null or empty, so the caller
                    // always receives the same text that was applied.
                    downloadConfigCallback.onCallback(result);
                }
            });
        } else if (this.environment.equals(SANDBOX_ENVIRONMENT)) {
            // Sandbox skips the download, so the accessors keep returning resource and sandbox
            // values.
            downloadConfigCallback.onCallback(null);
        }
    }

    // 下載最新SDK配置檔案
    private void downloadLatestSDKConfig(String url, DownloadConfigCallback downloadConfigCallback) {
        // An empty url means "use the candidate list" and sets isDefault; a non-empty url is tried
        // as given. If the list is also empty, the callback gets null below.
        boolean isDefault = url.isEmpty();
        String targetUrl = isDefault && !defaultConfigUrlList.isEmpty() ? defaultConfigUrlList.get(0) : url;

        if (!targetUrl.isEmpty()) {
            Log.i(this.TAG, isDefault ? "Check Default Config Url " + targetUrl : "Check Config Url " + targetUrl);
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    // Success needs a non-null result with non-empty data and an empty exception
                    // string; an empty response body counts as a failure and starts the fallback.
                    if (result != null && !result.data.isEmpty() && result.exception.isEmpty()) {
                        Log.i(TAG, "Config Url " + targetUrl + " 's Status : Alive");
                        downloadConfigCallback.onCallback(result.data);
                    } else {
                        Log.e(TAG, "Config Url " + targetUrl + " 's Status : Dead");
                        if(!result.exception.isEmpty()) Log.e(TAG, result.exception);

                        // A failed candidate is removed from the list for the life of this object,
                        // so each failure shrinks the list and the recursion stops once it is
                        // empty. Example: candidates [B, C]; B fails, so it is removed and C is
                        // tried next.
                        if (isDefault) {
                            Log.i(TAG,"defaultConfigUrlList " + defaultConfigUrlList.size());
                            if(defaultConfigUrlList != null && defaultConfigUrlList.contains(targetUrl)){
                                defaultConfigUrlList.remove(targetUrl);
                            }
                            if (!defaultConfigUrlList.isEmpty()){
                                downloadLatestSDKConfig(defaultConfigUrlList.get(0), downloadConfigCallback);
                            }
                            else{
                                Log.e(TAG, "All Default Config Urls Dead");
                                downloadConfigCallback.onCallback(null);
                            }
                        } else {
                            // A failed explicit URL, such as the cached one, falls back to the
                            // candidate list by recursing with "".
                            downloadLatestSDKConfig("", downloadConfigCallback);
                        }
                    }
                }
            };
            // Issues a GET to targetUrl; the outcome arrives only through the callback above.
            ApiUtility.send(targetUrl, "", null, null, null, ApiMethod.GET, callback);
        } else {
            Log.e(TAG, "Config Url is empty");
            downloadConfigCallback.onCallback(null);
        }
    }

    /**
     * Returns the cached config URL, or "" when there is no context or nothing is cached; ""
     * steers downloadLatestSDKConfig to the candidate list.
     */
    private String readSavedConfigUrl() {
        if(this.context != null) {
            String cachedDetails = getConfigUrlFromPreference();
            if(!cachedDetails.isEmpty()) {
                return cachedDetails;
            } else {
                Log.i(TAG, "Cached config url is empty");
            }
        }
        return "";
    }

    /**
     * commit writes synchronously, so the URL is on disk before this returns.
     */
    private  void setConfigUrlToPreference(String url){
        Log.i(TAG, this.SDK_SETTINGS());
        Log.i(TAG, this.SAVED_CONFIG_URL());
        SharedPreferences defaultSharePreference = this.context.getSharedPreferences(this.SDK_SETTINGS(), Context.MODE_PRIVATE);
        defaultSharePreference.edit().putString(this.SAVED_CONFIG_URL(), url).commit();
        Log.i(TAG, url + " Cached");
    }

    /**
     * Returns "" when the key has never been stored.
     */
    private String getConfigUrlFromPreference(){
        Log.i(TAG, this.SDK_SETTINGS());
        Log.i(TAG, this.SAVED_CONFIG_URL());
        SharedPreferences defaultSharePreference = this.context.getSharedPreferences(this.SDK_SETTINGS(), Context.MODE_PRIVATE);
        return defaultSharePreference.getString(this.SAVED_CONFIG_URL(), "");
    }

    /**
     * Deletes the cached key, so the next readSavedConfigUrl returns "" and the download starts
     * from the candidate list.
     */
    private void removeConfigUrlToPreference (){
        Log.i(TAG, this.SDK_SETTINGS());
        Log.i(TAG, this.SAVED_CONFIG_URL());
        SharedPreferences defaultSharePreference = this.context.getSharedPreferences(this.SDK_SETTINGS(), Context.MODE_PRIVATE);
        defaultSharePreference.edit().remove(this.SAVED_CONFIG_URL()).commit();
        Log.i(TAG, "ConfigUrl is removed from cache");
    }

    /**
     * True before any download; after one, false unless the config sets adsOn to true.
     */
    boolean isAdsOn() {
        return adsOn;
    }

    /**
     * In production, the downloaded URL wins when it is non-empty; any other environment gets the
     * sandbox URL. The next four accessors follow the same pattern.
     */
    String redeemCodePageUrl(){
        if(this.environment.equals(PRODUCTION_ENVIRONMENT)){
            return !latestRedeemCodePageUrl.isEmpty() ? latestRedeemCodePageUrl : defaultRedeemCodePageUrl;
        }else{
            return sandboxRedeemCodePageUrl;
        }
    }

    String topUpPageUrl(){
        if(this.environment.equals(PRODUCTION_ENVIRONMENT)){
            return !latestTopUpPageUrl.isEmpty() ? latestTopUpPageUrl : defaultTopUpPageUrl;
        }else {
            return sandboxTopUpPageUrl;
        }
    }

    String transactionRecordPageUrl(){
        if(this.environment.equals(PRODUCTION_ENVIRONMENT)){
            return !latestTransactionRecordPageUrl.isEmpty() ? latestTransactionRecordPageUrl : defaultTransactionRecordPageUrl;
        }else {
            return sandboxTransactionRecordPageUrl;
        }
    }

    String notificationPageUrl(){
        if(this.environment.equals(PRODUCTION_ENVIRONMENT)){
            return !latestNotificationPageUrl.isEmpty() ? latestNotificationPageUrl : defaultNotificationPageUrl;
        }else {
            return sandboxNotificationPageUrl;
        }
    }

    String webSiteUrl(){
        if(this.environment.equals(PRODUCTION_ENVIRONMENT)){
            return !latestWebSiteUrl.isEmpty() ? latestWebSiteUrl : defaultWebSiteUrl;
        }else {
            return sandboxWebSiteUrl;
        }
    }

    /**
     * Has no environment check: it returns the downloaded entry for type, or else
     * defaultFaqPageUrl. Example: map {"game":"u1"} with type "pay" gives the default; with type
     * "game" it gives "u1".
     */
    String faqPageUrl(String type){
        if (!latestFaqPageUrlMap.isEmpty() && latestFaqPageUrlMap.size() > 0 && latestFaqPageUrlMap.containsKey(type)) {
            return latestFaqPageUrlMap.get(type);
        } else {
            return defaultFaqPageUrl;
        }
    }

    /**
     * Same lookup as faqPageUrl, over the notice map and defaultNoticePageUrl.
     */
    String noticePageUrl(String type){
        if (!latestNoticePageUrlMap.isEmpty() && latestNoticePageUrlMap.size() > 0 && latestNoticePageUrlMap.containsKey(type)) {
            return latestNoticePageUrlMap.get(type);
        } else {
            return defaultNoticePageUrl;
        }
    }

    /**
     * Has no sandbox variant: the downloaded URL if non-empty, else the resource default, in every
     * environment; contactUsEmail works the same way.
     */
    String adsPageUrl(){
        return !latestAdsPageUrl.isEmpty() ? latestAdsPageUrl : defaultAdsPageUrl;
    }

    String contactUsEmail(){
        return !latestContactUsEmail.isEmpty() ? latestContactUsEmail : defaultContactUsEmail;
    }

    /**
     * First looks up "language-country" in the downloaded map, e.g. ("zh","HK") looks up "zh-HK".
     * On a miss: zh with TW or HK gives "zh-TW", other zh gives "zh-CN", en gives "en-US", ko
     * gives "ko-KR", and anything else gives "en-US". The comparisons are case-sensitive, so "ZH"
     * ends at "en-US".
     */
    String getSupportLanguageCode(String language, String country) {
        String key = String.format("%s-%s", language, country);

        if (languageMap != null && languageMap.size() > 0 && languageMap.containsKey(key))
            return languageMap.get(key);

        if (language.equals("zh")) {
            if (country.equals("TW") || country.equals("HK")) {
                return "zh-TW";
            } else {
                return "zh-CN";
            }
        } else if (language.equals("en")) {
            return "en-US";
        } else if (language.equals("ko")) {
            return "ko-KR";
        }

        Log.i(TAG, "Language code not found");
        return "en-US";
    }

    /**
     * A hit returns the mapped value and a missing key returns "en-US", but a null or empty map
     * returns "zh-CN". That happens before any download, in sandbox, or when the config had no
     * languages.
     */
    String getSupportLanguageCode(String key) {
        if (languageMap != null && languageMap.size() > 0) {
            if (languageMap.containsKey(key))
                return languageMap.get(key);
            else
                Log.i(TAG, "Language code not found");
        } else {
            Log.i(TAG, "Language map is empty");
            return "zh-CN";
        }
        return "en-US";
    }

    /**
     * On only when the global flag is on and uid is not in the exclude list, matched with equals.
     * Example: flag true and list ["u1"] give false for "u1" and true for "u2". The next three
     * methods apply the same rule to their own flags.
     */
    boolean isAppsflyerOn(String uid){
        if(appsflyerExcludeList != null)
            return appsflyerOn && !Arrays.asList(appsflyerExcludeList).contains(uid);
        else
            return appsflyerOn;
    }

    boolean isSingularOn(String uid){
        if(singularExcludeList != null)
            return singularOn && !Arrays.asList(singularExcludeList).contains(uid);
        else
            return singularOn;
    }

    boolean isMatomoOn(String uid){
        if(matomoExcludeList != null)
            return matomoOn && !Arrays.asList(matomoExcludeList).contains(uid);
        else
            return matomoOn;
    }

    boolean isCustomEventRecordOn(String uid){
        if(customEventRecordExcludeList != null)
            return customEventRecordOn && !Arrays.asList(customEventRecordExcludeList).contains(uid);
        else
            return customEventRecordOn;
    }

    /**
     * Returns the manifest's SDK_CONFIG_URL meta-data, or "" when it is missing, empty or
     * non-string (Bundle.getString then gives null), or when the package lookup fails. So the
     * constructor's isEmpty check never sees null.
     */
    private String getSDKConfigURLFromManifest(){
        String value = "";

        try {
            // GET_META_DATA is needed, because without it metaData is not filled in.
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all
            if (appInfo.metaData != null) {
                value = appInfo.metaData.getString("SDK_CONFIG_URL");
            }

            if(value != null && !value.isEmpty()){
                Log.i(TAG,"manifest's sdk config url : " + value);
            } else {
                value = "";
            }
        }
        catch (PackageManager.NameNotFoundException ex){
            Log.i(TAG,"manifest's sdk config url is null");
        }

        return value;
    }
}
