package games.h365.sdk.payment;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.PaymentActivity;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProvider {

    private PlatformConfig config;
    private DataAnalystManager dataAnalystManager;

    public PaymentProvider(DataAnalystManager dataAnalystManager, PlatformConfig config) {
        this.dataAnalystManager = dataAnalystManager;
        this.config = config;
    }

    /**
     * Create an in-app purchase checkout
     * @param url API domain the checkout is created on
     * @param serviceToken Access token from Login Result
     * @param purchaseItem purchase item {ItemPack or CashItem} to deliver for purchasing
     */
    public void pay(String url, Activity activity, String serviceToken, PaymentData purchaseItem, HttpCallback callback) {
        String purchaseItemData = new Gson().toJson(purchaseItem);

        pay(url, activity, serviceToken, purchaseItemData, callback);
        // Notify to data analyst
        dataAnalystManager.initiatedCheckoutEvent(purchaseItem.getItem().getItemId(),
                purchaseItem.getItem().getItemName(),
                purchaseItem.getItem().getUnitPrice(),
                purchaseItem.getCurrency(),
                purchaseItem.getItem().getQuantity()
        );
    }

    /**
     * Create an in-app purchase checkout
     * @param url API domain the checkout is created on
     * @param serviceToken Access token from Login Result
     * @param purchaseItemData purchase item {ItemPack or CashItem} to deliver for purchasing
     */
    public void pay(String url, Activity activity, String serviceToken, String purchaseItemData, HttpCallback callback) {
        try {
            Gson gson = new Gson();

            String dataAnalystData = gson.toJson(dataAnalystManager.getDataAnalystConfigData());

            Log.i("PaymentProvider", dataAnalystData);

            JSONObject dataAnalystConfig = new JSONObject(dataAnalystData);
            JSONObject body = new JSONObject(purchaseItemData);

            body.put("merchantId", config.getMerchantId());
            body.put("serviceId", config.getServiceId());
            body.put("utm_source", config.getChannel());
            body.put("utm_medium", "iap");
            body.put("applicationUrl", DeepLinkHelper.getDeepLinkURL(activity, "payment"));
            body.put("appsflyerConfig", dataAnalystConfig);
            body.put("deviceBrand", SystemInfo.getBrand());
            body.put("deviceModel", SystemInfo.getModel());
            body.put("hideLogo", String.valueOf(config.getIsHideLogo()));
            body.put("sdkVersion", activity.getString(R.string.version));


            PlatformAPI.createPayment(url, serviceToken, body, callback);

        } catch (JSONException e) {
            HttpResult result = new HttpResult();
            result.exception = e.getMessage();
            callback.onCallback(result);
        }
    }

    /**
     * Open a URL for user to make a payment
     * @param activity current Activity
     * @param url payment checkout URL
     * @param paymentId payment ID passed on to the payment activity
     * @param uuid optional, An individual ID for the logged in user.
     * @param serviceToken service token passed on to the payment activity
     */
    public void openPaymentURL(Activity activity, String url, String paymentId, String uuid, String serviceToken, String language) {
        Uri payUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("merchantId", config.getMerchantId())
                .appendQueryParameter("serviceId", config.getServiceId())
                .appendQueryParameter("utm_source", config.getChannel())
                .appendQueryParameter("utm_medium", "iap")
                .appendQueryParameter("brand",  SystemInfo.getBrand())
                .appendQueryParameter("model",  SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("language", language)
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version))
                .build();

        // Add an optional UUID.
        Uri newUrl;
        if (uuid == null || uuid.isEmpty()) {
            newUrl = payUrl;
        } else {
            newUrl = payUrl.buildUpon()
                    .appendQueryParameter("uuid", uuid)
                    .build();
        }

        PaymentActivity.openPaymentURL(activity, newUrl, paymentId, serviceToken);
    }
}
