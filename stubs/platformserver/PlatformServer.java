/*
 * PlatformServer is a plain stand-in for the game platform's sign-in, billing and API servers, for
 * running and testing the app on this machine. Any user name signs in, and no order is ever paid.
 * Everything is kept in memory. It uses only the JDK and Gson, so it also runs on a plain JVM:
 *   java -cp <classes>:<gson jar> platformserver.PlatformServer [port]   (port 8365 by default)
 * Tests call PlatformServer.start(), which starts one server on port 8365 per JVM.
 */
package platformserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Every request goes through one context. handle collapses repeated slashes in the path and drops
 * a trailing one. route then matches the method and path while holding the object's lock, and
 * handle writes the resulting Reply, turning any runtime failure into a 500 JSON error. Tokens map
 * to users in memory, and each sign-in, by form or JSON login, issues a fresh token. A payment
 * adds an unpaid order and raises the user's unread count, which opening the notification page
 * resets. Calls listed in TOKEN_CALLS get 401 unless the Authorization header, with or without a
 * Bearer prefix, names a known token.
 */
public class PlatformServer {
    private static final int DEFAULT_PORT = 8365;
    private static final Gson GSON = new Gson();
    private static final List<String> LANGUAGES = Arrays.asList("zh-CN", "zh-TW", "en-US", "ko-KR", "vi-VN");
    private static final List<String> PAGES = Arrays.asList("top-up", "transaction-record", "notification",
            "website", "ads", "faq", "notice", "redeem-code", "forgot-password");
    private static final String[] PAGE_URLS = {"redeemCodePageUrl", "redeem-code", "topUpPageUrl", "top-up",
        "transactionRecordPageUrl", "transaction-record", "notificationPageUrl", "notification",
        "webSiteUrl", "website", "adsPageUrl", "ads"};
    private static final List<String> TOKEN_CALLS = Arrays.asList("GET /api/v1/user/get-user-info",
            "POST /api/v1/user/logout", "GET /api/v1/user", "GET /api/v1/notification/unread/count",
            "POST /api/v1/payment");
    private static PlatformServer instance;

    private final String base;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();

    private static class User {
        String name;
        String uuid = UUID.randomUUID().toString();
        String userSn;
        int freeCoinAmt = 100;
        int unread = 0; // orders created since the user last opened the notification page
    }

    private record Reply(int status, String type, String body, String location) { }

    private PlatformServer(int port) throws IOException {
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on port 8365 the first time; later calls return the same server. */
    public static synchronized PlatformServer start() {
        if (instance == null) {
            try {
                instance = new PlatformServer(DEFAULT_PORT);
            } catch (IOException e) {
                throw new UncheckedIOException("platform: cannot listen on port " + DEFAULT_PORT, e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new PlatformServer(port);
        System.out.println("platform: listening on http://localhost:" + port);
    }

    /** Copies of the bodies received on cps/track, in order. */
    public synchronized List<JsonObject> events() {
        return copy(events);
    }

    /** Copies of the orders created on payment, in order. */
    public synchronized List<JsonObject> orders() {
        return copy(orders);
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> copy = new ArrayList<>();
        list.forEach(o -> copy.add(o.deepCopy()));
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), body);
        } catch (RuntimeException e) {
            reply = json(500, error("server error: " + e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        if (reply.location() != null) {
            exchange.getResponseHeaders().set("Location", reply.location());
        }
        boolean noBody = bytes.length == 0 || method.equals("HEAD");
        exchange.sendResponseHeaders(reply.status(), noBody ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!noBody) {
                out.write(bytes);
            }
        }
        System.out.println("platform: " + method + " " + path + " " + reply.status());
    }

    private synchronized Reply route(String method, String path, Map<String, String> query, Headers headers,
                                     String body) {
        String call = (method.equals("HEAD") ? "GET" : method) + " " + path;
        String token = token(headers.getFirst("Authorization"));
        User user = tokens.get(token);
        if (user == null && TOKEN_CALLS.contains(call)) {
            return json(401, error("invalid token"));
        }
        switch (call) {
            case "GET /sdk/config":
                return json(200, sdkConfig().toString());
            case "GET /domain/config":
                return json(200, obj("configUrls", List.of(base + "/domain/config"),
                        "loginUrls", List.of(base + "/login"), "apiDomains", List.of(base)).toString());
            case "GET /readiness":
                return new Reply(200, "text/plain", "OK", null);
            case "GET /login":
                return html(200, "H365 sign-in", "<form method=\"POST\" action=\"/login/signin\">"
                        + "<input type=\"text\" name=\"userName\" placeholder=\"user name\">"
                        + "<input type=\"hidden\" name=\"callback\" value=\"" + esc(query.getOrDefault("callback", ""))
                        + "\"><button type=\"submit\">Sign in</button></form>" + list(query));
            case "POST /login/signin":
                return signIn(parseQuery(body));
            case "GET /api/v1/user/get-user-info":
                return ok(ids(user));
            case "POST /api/v1/user/logout":
                tokens.remove(token);
                return json(200, obj("code", 0, "message", "ok").toString());
            case "GET /api/v1/user":
                return ok(obj("userEmail", user.name + "@localhost", "pictureUrl", base + "/pages/website",
                        "userName", user.name, "nickName", user.name,
                        "freeCoinAmt", user.freeCoinAmt, "paidCoinAmt", 0));
            case "GET /api/v1/notification/unread/count":
                return ok(obj("unread", user.unread, "showTime", 3));
            case "POST /api/v1/payment":
                return createOrder(user, parseObject(body));
            case "POST /api/v1/cps/track":
                JsonObject event = parseObject(body);
                if (event == null) {
                    return json(400, error("body must be a JSON object"));
                }
                events.add(event);
                return json(200, obj("code", 0).toString());
            case "POST /api/v1/user/login":
                JsonObject login = parseObject(body);
                String name = login != null && login.has("userName") && login.get("userName").isJsonPrimitive()
                        ? login.get("userName").getAsString().trim() : "";
                return json(200, (name.isEmpty() ? obj("code", 1, "message", "userName is required")
                        : obj("code", 0, "data", newToken(userNamed(name)), "message", "ok")).toString());
            case "POST /api/v1/user/authentication":
                return json(200, (user == null ? obj("code", -4, "message", "session expired")
                        : obj("code", 0, "data", ids(user), "message", "ok")).toString());
            case "GET /game/index.html":
                return html(200, "Game", GAME_PAGE + list(query));
            default:
                return call.startsWith("GET /pages/")
                        ? page(path.substring("/pages/".length()), query, headers)
                        : json(404, error("not found: " + call));
        }
    }

    private Reply createOrder(User user, JsonObject request) {
        if (request == null || !request.has("orderId") || !request.has("item")
                || !request.get("item").isJsonObject()) {
            return json(400, error("a payment needs orderId and item"));
        }
        JsonObject item = request.getAsJsonObject("item");
        String paymentId = UUID.randomUUID().toString();
        orders.add(obj("paymentId", paymentId, "orderId", request.get("orderId"), "itemName", item.get("itemName"),
                "unitPrice", item.get("unitPrice"), "quantity", item.get("quantity"),
                "currency", request.get("currency"), "status", "unpaid", "uuid", user.uuid));
        user.unread++;
        return ok(obj("paymentId", paymentId,
                "transactionUrl", base + "/pages/transaction?paymentId=" + enc(paymentId)));
    }

    private Reply signIn(Map<String, String> form) {
        String name = form.getOrDefault("userName", "").trim();
        String callback = form.getOrDefault("callback", "");
        if (name.isEmpty() || callback.isEmpty()) {
            return html(400, "H365 sign-in", "<p>userName and callback are required</p>");
        }
        boolean newUser = !users.containsKey(name);
        String location = callback + (callback.contains("?") ? "&" : "?") + "token=" + enc(newToken(userNamed(name)))
                + "&newUserInService=" + newUser;
        return new Reply(302, "text/html", "<p>Signed in as " + esc(name) + "</p>", location);
    }

    private Reply page(String name, Map<String, String> query, Headers headers) {
        if (name.equals("transaction")) {
            for (JsonObject order : orders) {
                if (order.get("paymentId").getAsString().equals(query.get("paymentId"))) {
                    return html(200, "Transaction", "<p>Order " + text(order, "orderId") + ": "
                            + text(order, "itemName") + " x " + text(order, "quantity") + " at "
                            + text(order, "unitPrice") + " " + text(order, "currency") + "</p><p>status: "
                            + text(order, "status") + "</p>" + list(query));
                }
            }
            return html(404, "Transaction", "<p>unknown paymentId</p>" + list(query));
        } else if (!PAGES.contains(name)) {
            return json(404, error("not found: GET /pages/" + name));
        }
        String note = "";
        if (name.equals("notification")) {
            User user = tokens.get(token(headers.getFirst("serviceToken")));
            user = user != null ? user : tokens.get(token(headers.getFirst("Authorization")));
            user = user != null ? user : tokens.get(query.getOrDefault("token", ""));
            if (user != null) {
                user.unread = 0;
            }
            note = user != null ? "<p>Notifications of " + esc(user.name) + " marked read</p>" : "<p>No user</p>";
        }
        return html(200, "Page " + name, note + list(query));
    }

    private JsonObject sdkConfig() {
        JsonObject config = obj("adsOn", true, "configUrl", base + "/sdk/config",
                "contactUsEmail", "support@localhost", "singularOn", true, "matomoOn", true,
                "customEventRecordOn", true, "appsflyerOn", true);
        for (int i = 0; i < PAGE_URLS.length; i += 2) {
            config.addProperty(PAGE_URLS[i], base + "/pages/" + PAGE_URLS[i + 1]);
        }
        JsonObject languages = new JsonObject();
        JsonObject faq = new JsonObject();
        JsonObject notice = new JsonObject();
        for (String code : LANGUAGES) {
            languages.addProperty(code, code);
            faq.addProperty(code, base + "/pages/faq?lang=" + code);
            notice.addProperty(code, base + "/pages/notice?lang=" + code);
        }
        config.add("languages", languages);
        config.add("faqPageUrls", faq);
        config.add("noticePageUrls", notice);
        return config;
    }

    private User userNamed(String name) {
        return users.computeIfAbsent(name, n -> {
            User user = new User();
            user.name = n;
            user.userSn = "SN" + (users.size() + 1);
            return user;
        });
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private static JsonObject ids(User user) {
        return obj("uuid", user.uuid, "userSn", user.userSn);
    }

    /** Builds a JSON object from key, value pairs; values may be JSON elements, strings, numbers or lists. */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return object;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return esc(value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString()
                : value.toString());
    }

    private static String token(String header) {
        String value = header == null ? "" : header.trim();
        return value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : value;
    }

    private static JsonObject parseObject(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String list(Map<String, String> query) {
        StringBuilder sb = new StringBuilder("<ul class=\"query\">");
        query.forEach((k, v) -> sb.append("<li>").append(esc(k)).append(" = ").append(esc(v)).append("</li>"));
        return sb.append("</ul>").toString();
    }

    private static String error(String message) {
        return obj("error", message).toString();
    }

    private static Reply ok(JsonObject data) {
        return json(200, obj("code", 0, "data", data).toString());
    }

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json", body, null);
    }

    private static Reply html(int status, String title, String content) {
        return new Reply(status, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>",
                null);
    }

    private static final String GAME_PAGE = "<p id=\"out\">Not signed in</p>"
            + "<button onclick=\"Android.JSCallAndroid('login','')\">Login</button>"
            + "<button onclick=\"Android.JSCallAndroid('pay',JSON.stringify({orderno:'O'+Date.now(),"
            + "prop_name:'Gems',money:'72',notify_url:'http://localhost/notify',userId:'1',name:'p',"
            + "level:'1',serverId:'1'}))\">Pay</button>"
            + "<script>function fromAndroidCall(s){document.getElementById('out').textContent=s;}</script>";
}
