package games.h365.sdk.api;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformAPI {

    /**
     * 登录
     *
     * @param url
     * @param json
     * @param callback
     */
    public static void login(String url, JSONObject json, HttpCallback callback) {
        ApiUtility.send(url, "user/login", null, null, json.toString(), ApiMethod.POST, callback);
    }

    /**
     * 验证
     *
     * @param url
     * @param json
     * @param serviceToken 用户的 service token
     * @param callback
     */
    public static void authentication(String url, JSONObject json, String serviceToken,
                                      HttpCallback callback) {
        ApiUtility.send(url, "user/authentication", null, serviceToken, json.toString(),
                ApiMethod.POST, callback);
    }

    /**
     * 退出
     *
     * @param url
     * @param json
     * @param serviceToken 用户的 service token
     * @param callback
     */
    public static void logout(String url, JSONObject json, String serviceToken,
                              HttpCallback callback) {
        ApiUtility.send(url, "user/logout", null, serviceToken, json.toString(), ApiMethod.POST,
                callback);
    }

    /**
     * 获取用户相关数据
     *
     * @param url
     * @param serviceToken 用户的 service token
     * @param callback
     */
    public static void getUser(String url, String serviceToken, HttpCallback callback) {
        ApiUtility.send(url, "user", null, serviceToken, null, ApiMethod.GET, callback);
    }

    /**
     * 获取用户信息
     *
     * @param url
     * @param serviceToken
     * @param json
     * @param callback
     */
    public static void getUserInfo(String url, String serviceToken, JSONObject json,
                                   HttpCallback callback) {
        try {
            HashMap<String, String> query = new HashMap<>();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                query.put(key, json.getString(key));
            }
            ApiUtility.send(url, "user/get-user-info", query, serviceToken, null, ApiMethod.GET,
                    callback);
        } catch (JSONException e) {
            HttpResult result = new HttpResult();
            result.exception = e.getMessage();
            callback.onCallback(result);
        }
    }

    /**
     * 创建支付订单
     *
     * @param url
     * @param serviceToken
     * @param json
     */
    public static void createPayment(String url, String serviceToken, JSONObject json,
                                     HttpCallback callback) {
        ApiUtility.send(url, "payment", null, serviceToken, json.toString(),
                ApiMethod.POST, callback);
    }

    /**
     * 获用户未读通知数量
     *
     * @param url
     * @param serviceToken
     * @param callback
     */
    public static void getUserNotification(String url, String serviceToken,
                                           HttpCallback callback) {
        ApiUtility.send(url, "notification/unread/count", null, serviceToken, null,
                ApiMethod.GET, callback);
    }

    /**
     * Record essential tracking events
     *
     * @param url
     * @param serviceToken
     * @param json
     */
    public static void eventRecord(String url, String serviceToken, JSONObject json) {
        ApiUtility.send(url, "cps/track", null, serviceToken, json.toString(),
                ApiMethod.POST, null);
    }
}
