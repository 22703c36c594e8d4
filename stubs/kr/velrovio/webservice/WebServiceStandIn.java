// Stand-in for the app's web service at service.example (user cash, device check, cash update,
// notice page, login check), which can't be had here. A small HTTP server on 127.0.0.1 only; the
// app reaches it when the system property iclooplayer.service.url holds baseUrl() (BKTools.requestURL).
// Requests carry authinfo=<URL-safe Base64 of a JSON object>; answers are URL-safe Base64 (no padding)
// of a JSON object. Cash products and banner/event settings come from webservice.json (class path).
package kr.velrovio.webservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStandIn {
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Integer> cash = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final List<String> visits = new ArrayList<>();

    public static WebServiceStandIn start(int port) throws IOException {
        WebServiceStandIn service = new WebServiceStandIn(port);
        service.server.start();
        return service;
    }

    private WebServiceStandIn(int port) throws IOException {
        try (InputStream in = WebServiceStandIn.class.getResourceAsStream("webservice.json")) {
            if (in == null) {
                throw new IOException("webservice.json is not on the class path");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/app/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Query strings of the main_ad_m2.html visits, in order.
    public synchronized List<String> visits() {
        return new ArrayList<>(visits);
    }

    public synchronized int cashOf(String deviceId) {
        Integer value = cash.get(deviceId);
        return value == null ? 0 : value;
    }

    // The push token the device sent last ("" if none).
    public synchronized String pushTokenOf(String deviceId) {
        String token = pushTokens.get(deviceId);
        return token == null ? "" : token;
    }

    // Test entry: a user the login check then answers for this user_id.
    public synchronized void addUser(String userId, String userName, String userEmail, int isPro) {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId);
        user.addProperty("user_name", userName);
        user.addProperty("user_email", userEmail);
        user.addProperty("user_ispro", isPro);
        users.put(userId, user);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (path.equals("/app/main_ad_m2.html")) {
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                visits.add(query == null ? "" : query);
            }
            body = "<html><body><p>iClooPlayer notice</p></body></html>";
        } else {
            JsonObject auth = readAuthInfo(exchange);
            JsonObject json;
            if (auth == null) {
                json = ret(1);
            } else if (path.equals("/app/users/user_cash_info.php")) {
                json = cashInfo(auth);
            } else if (path.equals("/app/get_device_info3.php")) {
                json = deviceInfo(auth);
            } else if (path.equals("/app/users/user_cash_update.php")) {
                json = cashUpdate(auth);
            } else if (path.equals("/app/users/user_login_check.php")) {
                json = loginCheck(auth);
            } else {
                json = null;
            }
            if (json == null) {
                status = 404;
                body = "not found";
            } else {
                body = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject cashInfo(JsonObject auth) {
        JsonObject json = ret(0);
        json.addProperty("cash", cashOf(field(auth, "device_id")));
        json.add("chargecash_url", data.get("chargecash_url"));
        json.add("cashproduct", data.get("cashproduct"));
        return json;
    }

    // get_device_info3.php is a licence check: it answers no feature_info, so no feature is unlocked.
    private synchronized JsonObject deviceInfo(JsonObject auth) {
        keepPushToken(auth);
        return data.getAsJsonObject("device_info");
    }

    // Adds the server's own cash for the product (the cash the app sends is not trusted).
    private synchronized JsonObject cashUpdate(JsonObject auth) {
        String device = field(auth, "device_id");
        String product = field(auth, "product");
        for (JsonElement element : data.getAsJsonArray("cashproduct")) {
            JsonObject item = element.getAsJsonObject();
            if (device.length() > 0 && item.get("name").getAsString().equals(product)) {
                int now = cashOf(device) + item.get("cash").getAsInt();
                cash.put(device, now);
                JsonObject json = ret(0);
                json.addProperty("cash", now);
                return json;
            }
        }
        return ret(1);
    }

    private synchronized JsonObject loginCheck(JsonObject auth) {
        keepPushToken(auth);
        JsonObject user = users.get(field(auth, "user_id"));
        if (user == null) {
            return ret(1);
        }
        JsonObject json = ret(0);
        for (Map.Entry<String, JsonElement> entry : user.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        return json;
    }

    private void keepPushToken(JsonObject auth) {
        String token = field(auth, "push_token");
        if (token.length() > 0) {
            pushTokens.put(field(auth, "device_id"), token);
        }
    }

    private static JsonObject ret(int value) {
        JsonObject json = new JsonObject();
        json.addProperty("ret", value);
        return json;
    }

    private static String field(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    // The form field authinfo: URL-safe Base64 (padding optional) of a JSON object; null when unreadable.
    private static JsonObject readAuthInfo(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream in = exchange.getRequestBody();
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("authinfo=")) {
                try {
                    String value = URLDecoder.decode(pair.substring("authinfo=".length()), "UTF-8").trim();
                    String json = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
                    return JsonParser.parseString(json).getAsJsonObject();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
