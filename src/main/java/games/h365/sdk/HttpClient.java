/*
 * Runs an HTTP GET or POST with HttpURLConnection on a shared pool of daemon threads and turns
 * every outcome, including exceptions, into an HttpResult. setAuthorization and setBody store
 * state on the instance, and the worker thread reads that state when the request runs, not when
 * get or post is called. A set body is sent as UTF-8 JSON, and the authorization value goes out as
 * the header exactly as given.
 */
package games.h365.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one request off the main thread with HttpURLConnection and delivers the HttpResult on the
 * main thread; the callback may be null.
 */
public class HttpClient {
    /**
     * Used for both the connect and the read timeout, so each phase gives up after about ten
     * seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * One cached pool for all instances reuses idle threads; daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpClient");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String authorization;
    private String body;

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void get(Uri uri, HttpCallback callback) {
        send("GET", uri, callback);
    }

    public void post(Uri uri, HttpCallback callback) {
        send("POST", uri, callback);
    }

    private void send(String method, Uri uri, HttpCallback callback) {
        executor.execute(() -> {
            // The blocking work stays on the pool thread; only the callback is handed to the main
            // looper.
            HttpResult result = request(method, uri);
            if (callback != null) {
                mainHandler.post(() -> callback.onCallback(result));
            }
        });
    }

    private HttpResult request(String method, Uri uri) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and reads the status; an unreachable host throws
            // here, leaving statusCode at 0.
            result.statusCode = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null;
            // read turns null into "".
            result.data = read(result.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (result.statusCode >= 400) {
                // A 404 with body "missing" gives "HTTP 404: missing"; with an empty body it gives
                // just "HTTP 404".
                result.exception = "HTTP " + result.statusCode + (result.data.isEmpty() ? "" : ": " + result.data);
            }
        } catch (IOException | RuntimeException e) {
            // Failures before any status keep statusCode 0 and data "", and exception holds the
            // exception's toString.
            result.exception = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads the whole stream, closes it, and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 only at the end of the stream, and never 0 for a non-empty buffer,
            // so the loop stops only at the end.
            while ((length = is.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            // Decoding all collected bytes at once keeps multi-byte characters intact even when
            // they were split across reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
