/*
 * Initializes the Singular SDK once in its constructor and forwards user ids and game events to
 * its static methods, logging each call. Failures are logged rather than thrown. The constructor
 * and the methods that pass no attributes catch every Exception, while the methods that build a
 * JSONObject of attributes catch only JSONException. DataAnalystManager calls setCustomerUserId,
 * completedRegistrationEvent and loginEvent.
 */
package games.h365.sdk.dataanalyst;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import games.h365.sdk.dataanalyst.Singular.SingularCustomConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularManager {
    private static final String TAG = SingularManager.class.getSimpleName();
    private Context context;

    private SingularCustomConfig singularCustomConfig;
    public SingularCustomConfig getSingularCustomConfig() {
        return singularCustomConfig;
    }

    public SingularManager(String singularApiKey, String singularSecret,Context context) {

        this.context = context;
        SingularConfig config;

        // The package name and version name are used only in the log line below; a missing package
        // leaves the version empty.
        String appId = this.context.getPackageName();
        String appVersionName = "";
        try {
            appVersionName = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // OAID collection and SDK logging are turned on. If setup throws, the error is logged
            // and the object is still built, so later methods still call Singular.
            config = new SingularConfig(singularApiKey, singularSecret).withOAIDCollection().withLoggingEnabled();
            Singular.init(context, config);
            Log.i(TAG, "Singular Config :" +
                    "\napiKey : " + config.apiKey +
                    "\nappId : " + appId +
                    "\nappVersionName : " + appVersionName);
        } catch (Exception e) {
            Log.e(TAG, "Exception in init Singular : " + e.getMessage());
        }
    }

    public void setCustomerUserId(String userSn) {
        try {
            // The same serial number is set as both the custom user id and the device custom user
            // id.
            Singular.setCustomUserId(userSn);
            Singular.setDeviceCustomUserId(userSn);

            Log.i(TAG, "SetCustomUserId : " + userSn);
        } catch (Exception e) {
            Log.e(TAG, "Exception in setCustomerUserId : " + e.getMessage());
        }

    }

    public void completedRegistrationEvent(String platformName) {
        try {
            // Sends the platform name as the registration_method attribute of the Registration
            // event.
            Singular.event("Registration", "registration_method", platformName);

            Log.i(TAG, "Registration");
        } catch (Exception e) {
            Log.e(TAG, "Exception in send completedRegistrationEvent : " + e.getMessage());
        }
    }

    public void loginEvent() {
        try {
            // Login is sent without attributes.
            Singular.event("Login");
            Log.i(TAG, "Login");
        } catch (Exception e) {
            Log.e(TAG, "Exception in send loginEvent : " + e.getMessage());
        }
    }

    public void levelAchievedEvent(int level, int score) {
        try {
            // Example: level 3 and score 120 send Level_Achieved with {"level":3,"score":120}.
            JSONObject levelArgs = new JSONObject();
            levelArgs.put("level", level);
            levelArgs.put("score", score);

            Singular.eventJSON("Level_Achieved", levelArgs);

            Log.i(TAG, "Level Achieved - " + levelArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in level achieved : " + e.getMessage());
        }
    }

    public void stepCompletionEvent(String stepID, String stepName, boolean isSuccess) {
        try {
            JSONObject stepArgs = new JSONObject();
            // The attribute names differ from the parameter names: stepName goes out as
            // step_content and isSuccess as success.
            stepArgs.put("step_id", stepID);
            stepArgs.put("step_content", stepName);
            stepArgs.put("success", isSuccess);

            Singular.eventJSON("Step_Completion", stepArgs);

            Log.i(TAG, "Step Completion - " + stepArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in step completion : " + e.getMessage());
        }
    }

    public void tutorialCompletionEvent(String tutorialId, String tutorialName) {
        try {
            JSONObject tutorialArgs = new JSONObject();
            // tutorialName is sent under tutorial_content.
            tutorialArgs.put("tutorial_id", tutorialId);
            tutorialArgs.put("tutorial_content", tutorialName);

            Singular.eventJSON("Tutorial_Completion", tutorialArgs);

            Log.i(TAG, "Tutorial Completion - " + tutorialArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in tutorial completion : " + e.getMessage());
        }
    }

    public void initiatedCheckoutEvent(String productId, String productName, double price, String currency, int quantity) {
        try {
            JSONObject checkoutArgs = new JSONObject();
            // Example: productId "p1", name "Gems", quantity 2, price 1.99 and currency "USD" give
            // product_id, product, quantity, price and currency attributes with those values.
            checkoutArgs.put("product_id", productId);
            checkoutArgs.put("product", productName);
            checkoutArgs.put("quantity", quantity);
            checkoutArgs.put("price", price);
            checkoutArgs.put("currency", currency);

            Singular.eventJSON("Initiated_Checkout", checkoutArgs);

            Log.i(TAG, "Initiated Checkout - " + checkoutArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in initiated checkout : " + e.getMessage());
        }
    }

    public void showAdsEvent() {
        try {
            // Show_Ads carries no attributes.
            Singular.event("Show_Ads");

            Log.i(TAG, "Show Ads");
        } catch (Exception e) {
            Log.e(TAG, "Exception in send showAdsEvent : " + e.getMessage());
        }
    }

}
