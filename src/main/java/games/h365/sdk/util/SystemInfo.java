package games.h365.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo {
    private static final String TAG = "SystemInfo";

    /**
     * @return device brand. For example, "samsung" for a Samsung device.
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * @return device model. For example, "SAMSUNG-SH1064WC" for Samsung phone, etc..
     */
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Retrieves the ANDROID_ID of the device.
     * The ANDROID_ID is a 64-bit number (as a hex string) generated on the device.
     *
     * @param context Android context
     */
    public static String getSSAID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Retrieves the public IP of the user.
     *
     * @param callback callback to be executed when the data is retrieved
     */
    public static void getIp(GetIpCallback callback) {
        HashMap<String, String> params = new HashMap<> ();
        params.put("format", "json");

        ApiUtility.send("https://api.ipify.org", null,
                params, null, null, ApiMethod.GET,
                new HttpCallback() {
                    @Override
                    public void onCallback(HttpResult result) {
                        if (result.statusCode != 200 && !result.exception.isEmpty()) {
                            callback.onGetIp(null);
                            return;
                        }
                        try {
                            JSONObject jsonResult = new JSONObject(result.data);
                            String ip = jsonResult.getString("ip");
                            callback.onGetIp(ip);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onGetIp(null);
                        }
                    }
                }
        );
    }

    private static String gaid = "";

    /**
     * Retrieves the Google Advertising ID of the user.
     */
    public static String getGAID() {
        return gaid;
    }

    public static void getAdvertisingIdInfo(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SystemInfo.gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String appSetId = "";

    public static String getAppSetId() {
        return appSetId;
    }

    /**
     * Retrieves the App Set Id of the user.
     */
    public static void getAppSetId(Context context) {
        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                // Read the AppSet ID.
                appSetId = appSetIdInfo.getId();

                Log.i(TAG,"AppSetId retrieved:"+ appSetId);
            }
        });
    }

    public interface GetIpCallback {
        void onGetIp(String ip);
    }
}
