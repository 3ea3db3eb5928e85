/*
 * Connects the page reached through the inherited webFace and webView to the H365SDK. onCreate
 * builds one shared SDK object, and the overridden login, pay, switchAccount and savePlayerInfo
 * hooks turn JSON strings from the page into SDK calls, reporting back through webFace. The static
 * instance, h365SDK and p_token fields link these steps. onCreate must run before any hook, and
 * pay sends the token saved by an earlier login. Results arrive in SDK callbacks, and work that
 * touches the page is posted to the UI thread.
 */
package com.game.sdk;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obririo.lin.MainActivity;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkActivity extends MainActivity {

	/**
	 * Set in onCreate and used by hooks and callbacks to reach webFace and the UI thread; it stays
	 * null until the first onCreate.
	 */
	static GameSdkActivity instance = null;
	/**
	 * Created in onCreate; every hook dereferences it, so a hook called before onCreate throws a
	 * NullPointerException.
	 */
	static H365SDK h365SDK;
	/**
	 * Token from the last login onSuccess, passed unchanged to pay; it stays null if no login has
	 * succeeded.
	 */
	static String p_token;
	static String TAG = "H365";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		// getBundleGameID gives "" when the meta-data can't be read, and that value is still
		// passed to the SDK as the service id.
		final String md_game_id = getBundleGameID();


		Log.d(TAG, "初始化：merchantId=" + "BnnGame" + "  serviceId=" + md_game_id+"   environment=" + "production");

		//按语言选择初始化方式
		String lang = getBundleData("lang");

		// Only the exact value "viet" selects the constructor with an explicit locale and flag;
		// any other value uses the four-argument form.
		if(lang.equals("viet")){
			h365SDK = new H365SDK(instance, "BnnGame",md_game_id, "production","vi-VN",false);
		}else{
			h365SDK = new H365SDK(instance, "BnnGame",md_game_id, "production");
		}
	}

	@Override
	public void initSDK() {
		GameSdkActivity.instance.webFace.showToast("sdkBackInit");
	}

	@Override
	public void login() {

		Log.i(TAG,"调用登陆接口");
		// Login takes two steps: the SDK login yields a token, and validate checks that token
		// before the page is told anything.
		h365SDK.login(new LoginCallback() {

			@Override
			public void onSuccess(String token, boolean newUser)  {
				Log.d(TAG,"登录成功");
				// Stored before validation, so pay can use this token even if validation then
				// fails.
				p_token = token;
				h365SDK.validate(token, new HttpCallback() {

					@Override
					public void onCallback(HttpResult result) {
						Log.d(TAG,"statusCode: " + result.statusCode);
						Log.d(TAG,"exception: " + result.exception);

						if (result.exception != null && result.exception != "") {
							Log.d(TAG,"登录验证失败，exception=" + result.exception);

						} else {
							Log.d(TAG,"登录验证成功:" + result.data);

							try {

								/**
								 * 登录成功 ，拼装登录成功信息uuid#28543451#0
								 */

								JSONObject json = new JSONObject(result.data);

								// The uuid sits one level down. "data" is read as text and parsed
								// again, which works whether the server sends an object or a JSON
								// string.
								String data = json.getString("data");

								Log.d(TAG,"登录验证成功2:" + data);

								json = new JSONObject(data);

								 // The page receives the uuid plus a fixed suffix; for example,
								 // uuid "abc" becomes "abc#28543451#0".
								 String info = json.getString("uuid") + "#28543451#0";

								Log.d(TAG,"sdk登录回调，登录成功: info=" + info);
								GameSdkActivity.instance.webFace.callJs("login", info);

							} catch (JSONException e) {

								// On a parse error only a stack trace is printed, and the page
								// gets no login call.
								e.printStackTrace();
							}

						}

					}
				});
			}

			@Override
			public void onFailure(String error) {
				// A login failure is only logged; nothing reaches the page.
				Log.d(TAG,"登录失败，error=" + error);

			}
		});
	}

	@Override
	public void pay(String info) {
		/**
		 * orderno=订单号 prop_name=道具名 money=金额 notify_url=回调URL userId=用户id
		 */

		Log.e("TAG", info);

		// Parsing, building the payment and the SDK call all run inside this posted task on the UI
		// thread.
		GameSdkActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {
					JSONObject json = new JSONObject(info);
					String prop_name = json.getString("prop_name");
					String orderno = json.getString("orderno");
					String money = json.getString("money");
					String notify_url = json.getString("notify_url");
					String userId = json.getString("userId");
					// These keys are read only to require them: a missing one throws JSONException
					// and ends the payment before any SDK call.
					json.getString("name");
					json.getString("level");
					json.getString("serverId");


					/**
					 * 人民币转美元
					 */
					double price = (double) Math.round(Float.parseFloat(money) / 7.2 * 100) / 100;

					Log.i("TAG", "转化后price: " + money);

					// price was rounded to cents above. For example, money "72" gives 72/7.2 =
					// 10.0, then ×100 = 1000, which rounds and divides back to 10.0. Money "10"
					// gives 1.3889, then 138.89, rounded to 139, so the price is 1.39.
					PaymentItem item = new PaymentItem(prop_name,prop_name, price, 1,
							"", prop_name);

					// The currency is given as USD, to match the converted price.
					PaymentData data = new PaymentData(orderno,notify_url,"", item, "USD");
					Log.i(TAG, "userId: "+userId);

					// Depends on p_token from an earlier login.
					h365SDK.pay(data,p_token, new HttpCallback() {

						@Override
						public void onCallback(HttpResult result) {
							Log.d(TAG,"支付状态 statusCode: " + result.statusCode);
							Log.d(TAG,"支付状态 data: " + result.data);
							Log.d(TAG,"支付状态 exception: " + result.exception);
							if (result.exception != null && result.exception != "") {
								Log.d(TAG,"支付失败");
							} else {

                                String transactionUrl ="";
                                String paymentId ="";


                                try {
                                    // A successful response must hold data.transactionUrl and
                                    // data.paymentId, which are both passed to openPaymentURL. If
                                    // either is missing, no URL opens and the failure is logged
                                    // instead of the success line below.
                                    JSONObject objResult = new JSONObject(result.data);
                                    JSONObject objData = objResult.getJSONObject("data");
                                    transactionUrl = objData.getString("transactionUrl");
                                    paymentId = objData.getString("paymentId");


									h365SDK.openPaymentURL(transactionUrl,paymentId);
                                } catch (Exception e) {

									Log.d(TAG,"支付失败，exception=" + e);
									return;
                                }

							Log.d(TAG,"支付成功");
							}
						}
					});


				} catch (JSONException e1) {
					// A missing or malformed field ends the payment with only a stack trace.
					e1.printStackTrace();
				}

			}
		});

	}

	@Override
	public void switchAccount() {

		// Logout runs asynchronously, so the toast at the end appears right after the request,
		// before onSuccess or onFailure.
		h365SDK.logout(new LogoutCallback() {
			@Override
			public void onSuccess() {
				Log.d(TAG,"登出成功");

				// WebView methods must run on the UI thread, so the reload is posted there from
				// the callback.
				instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {

					webView.reload();
					}
				});


			}

			@Override
			public void onFailure(String s) {
				Log.d(TAG, "登出失败，error=" + s);
			}
		});
		GameSdkActivity.instance.webFace.showToast("sdkBackSwitchAccount");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void savePlayerInfo(String playerInfo) {

		try {
			JSONObject json = new JSONObject(playerInfo);

			int dataType = json.getInt("dataType");

			// All five keys must exist or getString throws, and then no analytics event is sent.
			// The string itself only feeds the log line.
			String userData = "serverId:" + json.getString("server_id") + "," + "serverName:" + json.getString("server_name") + "," + "userId:" + json.getString("role_id") + "," + "nickName:" + json.getString("role_name") + "," + "level:" + json.getString("role_level");
			Log.i("tga", "h365 上传用户数据:" + userData);

			// dataType 0 sends a registration event and 1 sends a login event; any other value
			// sends nothing.
			if (dataType == 0) {
				h365SDK.getDataAnalystManager().completedRegistrationEvent();
			} else if (dataType == 1) {
				h365SDK.getDataAnalystManager().loginEvent();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


		Log.i("TAG", "savePlayerInfo:" + playerInfo);

	}

	/**
	 * Writes three values under fixed keys in the private "userinfo" preferences; commit writes
	 * them synchronously.
	 */
	private void saveSp(String username, String sign, String logintime) {
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);

		@SuppressLint("CommitPrefEdits")
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("jsusername", username);
		editor.putString("jssign", sign);
		editor.putString("jslogintime", logintime);
		editor.commit();
	}

	/**
	 * Reads "game_id" as a string. Missing meta-data causes an exception and gives "", while a
	 * missing key gives null.
	 */
	public String getBundleGameID() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getString("game_id");
		} catch (Exception e) {
			return "";
		}
	}

}
