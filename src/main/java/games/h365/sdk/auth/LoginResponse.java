/*
 * Turns a JSON reply into a LoginCode plus the optional data and message strings; parse throws
 * JSONException when the text is not an object or code is missing or not numeric.
 */
package games.h365.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
    public enum LoginCode {
        SUCCESS,
        FAILURE,
        EXCEPTION
    }

    private LoginCode code;
    private String data;
    private String message;

    public LoginResponse(LoginCode code, String data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    public static LoginResponse parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        LoginCode code;
        // 0 is SUCCESS, 1 is FAILURE, and every other number, such as -1, is EXCEPTION.
        switch (jsonObject.getInt("code")) {
            case 0:
                code = LoginCode.SUCCESS;
                break;
            case 1:
                code = LoginCode.FAILURE;
                break;
            default:
                code = LoginCode.EXCEPTION;
                break;
        }
        String data = parseData(jsonObject);
        String message = parseMessage(jsonObject);
        return new LoginResponse(code, data, message);

    }

    private static String parseData(JSONObject jsonObject) {
        String data = null;
        // Absent data leaves null instead of failing the parse; parseMessage does the same.
        try {
            data = jsonObject.getString("data");
        } catch (JSONException ignore) {
        }
        return data;
    }

    private static String parseMessage(JSONObject jsonObject) {
        String message = null;
        try {
            message = jsonObject.getString("message");
        } catch (JSONException ignore) {
        }
        return message;
    }

    public LoginCode getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
