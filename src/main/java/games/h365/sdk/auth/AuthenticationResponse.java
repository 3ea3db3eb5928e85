/*
 * Parses a JSON reply into a typed code plus optional data and message strings. Only code is
 * required: a missing or non-numeric code makes parse throw, while absent data or message become
 * null.
 */
package games.h365.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponse {
    public enum AuthenticationCode {
        SUCCESS,
        MERCHANT_ID_ERROR,
        SERVICE_ID_ERROR,
        UUID_ERROR,
        SESSION_ERROR,
        EXCEPTION
    }

    private AuthenticationCode code;
    private String data;
    private String message;

    public AuthenticationResponse(AuthenticationCode code, String data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    public static AuthenticationResponse parse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        AuthenticationCode code;
        // Codes 0 through -4 map to named values; anything else, such as 7 or -5, becomes
        // EXCEPTION.
        switch (jsonObject.getInt("code")) {
            case 0:
                code = AuthenticationCode.SUCCESS;
                break;
            case -1:
                code = AuthenticationCode.MERCHANT_ID_ERROR;
                break;
            case -2:
                code = AuthenticationCode.SERVICE_ID_ERROR;
                break;
            case -3:
                code = AuthenticationCode.UUID_ERROR;
                break;
            case -4:
                code = AuthenticationCode.SESSION_ERROR;
                break;
            default:
                code = AuthenticationCode.EXCEPTION;
                break;
        }
        // For example {"code":-3} gives UUID_ERROR with null data and message.
        String data = parseData(jsonObject);
        String message = parseMessage(jsonObject);
        return new AuthenticationResponse(code, data, message);

    }

    private static String parseData(JSONObject jsonObject) {
        String data = null;
        try {
            // A failed lookup is swallowed so the value stays null; parseMessage does the same.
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

    public AuthenticationCode getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
