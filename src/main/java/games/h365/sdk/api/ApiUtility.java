/*
 * Builds a request URI from a base URL, a path and a query map, sets up an HttpClient with
 * optional authorization and body, and sends the request as GET or POST to the given callback.
 */
package games.h365.sdk.api;

import android.net.Uri;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class ApiUtility {

    /**
     *
     * @param url  Service's URL
     * @param path service path
     * @param queryArgs query argument
     * @param authorization std authorization
     * @param body The json
     * @param method POST or GET
     */
    public static void send(String url,
                            String path,
                            HashMap<String, String> queryArgs,
                            String authorization,
                            String body,
                            ApiMethod method,
                            HttpCallback callback) {

        final Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        if (path != null && !path.isEmpty()) {
            // The path is appended as already encoded, so a value like user/login keeps its slash
            // and yields base/user/login.
            uriBuilder.appendEncodedPath(path);
        }

        if (queryArgs != null) {
            for (Map.Entry<String, String> e : queryArgs.entrySet()) {
                // Query keys and values are percent-encoded here; for example, the value x y
                // becomes x%20y.
                uriBuilder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }

        final Uri uri = uriBuilder.build();

        final HttpClient httpClient = new HttpClient();

        if (authorization != null && !authorization.isEmpty()) {
            httpClient.setAuthorization(authorization);
        }

        if (body != null && !body.isEmpty()) {
            httpClient.setBody(body);
        }

        if (method == ApiMethod.GET) {
            httpClient.get(uri, callback);
        } else if (method == ApiMethod.POST) {
            httpClient.post(uri, callback);
        } else {
            // A null method also ends up here, since it matches neither constant.
            throw new IllegalArgumentException("The method of http request is wrong: " + method);
        }
    }
}
