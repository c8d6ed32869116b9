/*
 * Stand-in for the scale API server, which cannot be had here. Written from what the app sends and
 * reads: it logs drivers in from a data file (drivers, trucks, data version, tables of changes),
 * serves the trucks and the changes to holders of a valid token, and keeps the records posted to it
 * in memory, per endpoint, keyed by DateTime. Listens on 127.0.0.1 only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ScaleApiServer {
    public static final int PORT = 8085;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Long> accessTokenExpiry = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONArray> records = new ConcurrentHashMap<>();

    /** dataFile: {"version", "expires_in", "drivers": [{"username", "password"}], "trucks": [{"Id", "Name", "Meter"}], "changes": {table: rows}} */
    public ScaleApiServer(int port, InputStream dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(dataFile.readAllBytes(), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", this::token);
        server.createContext("/api/", this::api);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The records posted to an endpoint ("loads", "gps", ...), in the order they arrived. */
    public JSONArray received(String endpoint) {
        return records.getOrDefault(endpoint, new JSONArray());
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean granted = false;
            if ("password".equals(form.get("grant_type"))) {
                JSONArray drivers = data.getJSONArray("drivers");
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject driver = drivers.getJSONObject(i);
                    granted |= driver.getString("username").equals(form.get("username"))
                            && driver.getString("password").equals(form.get("password"));
                }
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                granted = refreshTokens.contains(form.get("refresh_token"));
            }
            if (!granted) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            int expiresIn = data.getInt("expires_in");
            String accessToken = UUID.randomUUID().toString();
            String refreshToken = UUID.randomUUID().toString();
            accessTokenExpiry.put(accessToken, System.currentTimeMillis() + expiresIn * 1000L);
            refreshTokens.add(refreshToken);
            JSONObject answer = new JSONObject();
            answer.put("access_token", accessToken);
            answer.put("refresh_token", refreshToken);
            answer.put("token_type", "bearer");
            answer.put("expires_in", expiresIn);
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("(?i)^bearer ", "");
            Long expiry = accessTokenExpiry.get(token);
            if (expiry == null || expiry < System.currentTimeMillis()) {
                send(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/trucks")) {
                send(exchange, 200, data.getJSONArray("trucks").toString());
            } else if (path.equals("/api/changes")) {
                String version = parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("version", "0");
                boolean older = Double.parseDouble(version) < data.getDouble("version");
                send(exchange, 200, older ? data.getJSONObject("changes").toString() : "{}");
            } else {
                postRecords(exchange, path.substring("/api/".length()));
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 500, e.toString());
        }
    }

    private synchronized void postRecords(HttpExchange exchange, String endpoint) throws IOException, JSONException {
        JSONArray posted = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray held = records.computeIfAbsent(endpoint, k -> new JSONArray());
        JSONArray confirmed = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            String dateTime = posted.getJSONObject(i).optString("DateTime");
            for (int j = 0; j < held.length(); j++) {
                if (held.getJSONObject(j).optString("DateTime").equals(dateTime)) {
                    send(exchange, 500, "{\"Message\":\"Violation of PRIMARY KEY constraint on " + endpoint + ": " + dateTime + "\"}");
                    return;
                }
            }
            confirmed.put(new JSONObject().put("DateTime", dateTime));
        }
        for (int i = 0; i < posted.length(); i++) held.put(posted.get(i));
        JSONObject answer = new JSONObject();
        answer.put("Records", confirmed);
        answer.put("VersionNumber", data.get("version"));
        send(exchange, 200, new JSONArray().put(answer).toString());
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
