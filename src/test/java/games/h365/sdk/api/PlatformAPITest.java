/*
 * Calls PlatformAPI's static request methods against the local platform server and checks each
 * HttpResult: status code, body, exception text, and that the callback runs on the main looper.
 * Response parsing is tested separately by feeding JSON to LoginResponse and
 * AuthenticationResponse and checking the resulting codes, data and messages. A last test shows
 * that SystemInfo.getIp reports null when its lookup fails. The call helper turns each
 * asynchronous callback into a return value by polling until a result arrives.
 */
package games.h365.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.R;
import games.h365.sdk.auth.AuthenticationResponse;
import games.h365.sdk.auth.AuthenticationResponse.AuthenticationCode;
import games.h365.sdk.auth.LoginResponse;
import games.h365.sdk.auth.LoginResponse.LoginCode;
import games.h365.sdk.util.SystemInfo;

import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Platform;

@RunWith(RobolectricTestRunner.class)
public class PlatformAPITest {
    /**
     * First entry of the defaultApiDomains resource plus the API path prefix, the base passed to
     * every request.
     */
    private final String api = RuntimeEnvironment.getApplication().getResources()
            .getStringArray(R.array.defaultApiDomains)[0] + "/api/v1/";

    @Before
    public void startPlatform() {
        Platform.server();
    }

    @Test
    public void loginAndAuthenticationAnswerOnMainThreadWithStatusAndData() throws Exception {
        // A random user name lets each run sign in as a new user.
        HttpResult login = call(cb -> PlatformAPI.login(api, json("userName", "api-" + UUID.randomUUID()), cb));
        assertEquals(200, login.statusCode);
        assertSame("", login.exception); // GameSdkActivity compares it by reference
        LoginResponse loggedIn = LoginResponse.parse(login.data);
        assertEquals(LoginCode.SUCCESS, loggedIn.getCode());
        assertEquals("ok", loggedIn.getMessage());

        // The login data is the token that authentication is asked about.
        AuthenticationResponse known = AuthenticationResponse.parse(
                call(cb -> PlatformAPI.authentication(api, new JSONObject(), loggedIn.getData(), cb)).data);
        assertEquals(AuthenticationCode.SUCCESS, known.getCode());
        assertTrue(new JSONObject(known.getData()).getString("uuid").length() > 0);
        AuthenticationResponse unknown = AuthenticationResponse.parse(
                call(cb -> PlatformAPI.authentication(api, new JSONObject(), "no-such-token", cb)).data);
        assertEquals(AuthenticationCode.SESSION_ERROR, unknown.getCode());
        // A blank user name makes login fail.
        assertEquals(LoginCode.FAILURE, LoginResponse.parse(
                call(cb -> PlatformAPI.login(api, json("userName", " "), cb)).data).getCode());
    }

    @Test
    public void refusedAndUnreachableRequestsSetException() throws Exception {
        // A 401 still delivers the server's body, and also sets a non-empty exception.
        HttpResult refused = call(cb -> PlatformAPI.getUser(api, "no-such-token", cb));
        assertEquals(401, refused.statusCode);
        assertTrue(refused.data.contains("invalid token"));
        assertFalse(refused.exception.isEmpty());

        int port;
        // Binding port 0 and closing the socket at once yields a local port nothing listens on, so
        // the request fails with status 0.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        HttpResult unreachable = call(cb -> PlatformAPI.getUser("http://127.0.0.1:" + port + "/api/v1/", "t", cb));
        assertEquals(0, unreachable.statusCode);
        assertFalse(unreachable.exception.isEmpty());
    }

    @Test
    public void responsesMapCodesToEnumsWithDataAndMessage() throws Exception {
        LoginCode[] login = {LoginCode.SUCCESS, LoginCode.FAILURE, LoginCode.EXCEPTION};
        // Login codes 0, 1 and 2 map by position to SUCCESS, FAILURE and EXCEPTION.
        for (int code = 0; code < login.length; code++) {
            LoginResponse r = LoginResponse.parse("{\"code\":" + code + ",\"data\":\"d" + code + "\",\"message\":\"m\"}");
            assertEquals(login[code], r.getCode());
            assertEquals("d" + code, r.getData());
            assertEquals("m", r.getMessage());
        }
        AuthenticationCode[] auth = {AuthenticationCode.SUCCESS, AuthenticationCode.MERCHANT_ID_ERROR,
            AuthenticationCode.SERVICE_ID_ERROR, AuthenticationCode.UUID_ERROR, AuthenticationCode.SESSION_ERROR,
            AuthenticationCode.EXCEPTION};
        for (int code = 0; code < auth.length; code++) {
            // Authentication codes are 0 down to -5, so negating the index picks the enum; object
            // data comes back as its JSON text.
            AuthenticationResponse r = AuthenticationResponse.parse("{\"code\":" + -code + ",\"data\":{\"a\":1},\"message\":\"m\"}");
            assertEquals(auth[code], r.getCode());
            assertEquals("{\"a\":1}", r.getData());
            assertEquals("m", r.getMessage());
        }
        // An unknown code with no other fields gives EXCEPTION and null data and message.
        LoginResponse bare = LoginResponse.parse("{\"code\":7}");
        assertEquals(LoginCode.EXCEPTION, bare.getCode());
        assertNull(bare.getData());
        assertNull(bare.getMessage());
    }

    @Test
    public void ipLookupThatCannotReachItsServiceGivesNull() {
        // The sentinel separates a callback that delivered null from one that has not run yet.
        String[] ip = {"unset"};
        SystemInfo.getIp(value -> ip[0] = value);
        Platform.waitFor(() -> !"unset".equals(ip[0]));
        assertNull(ip[0]);
    }

    /**
     * Records the looper of the thread the callback ran on, waits for the result, then requires
     * that looper to be the main one.
     */
    private static HttpResult call(Consumer<HttpCallback> request) {
        HttpResult[] result = new HttpResult[1];
        Looper[] looper = new Looper[1];
        request.accept(r -> {
            looper[0] = Looper.myLooper();
            result[0] = r;
        });
        Platform.waitFor(() -> result[0] != null);
        assertSame(Looper.getMainLooper(), looper[0]);
        return result[0];
    }

    private static JSONObject json(String key, String value) {
        return new JSONObject(Map.of(key, value));
    }
}
