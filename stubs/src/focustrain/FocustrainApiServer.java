/*
 * STAND-IN: a small local replacement for the Focustrain API server (the watermark service that
 * com.lanrelia.focustrainsdk.network.ApiClient, WatermarkHandler and the loaders call), for the
 * tests and the start command only. Own code, written from those callers. It serves the data in
 * stubs/data/focustrain/ (watermarks.json and images/) on 127.0.0.1 over HTTPS with the JDK's
 * HttpsServer, under a certificate for 127.0.0.1 that sslContext() makes and this JVM then trusts:
 *   GET  /api/watermarks           public watermarks within max_distance km of latitude/longitude,
 *                                  matching hashtag_2 and is_square, nearest first, paged by
 *                                  offset and length, each with its distance in km
 *   GET  /api/private-watermarks   the same for the watermarks owned by the token in
 *                                  "Authorization: token ...", with no distance limit; 401 for an
 *                                  unknown token
 *   GET  /sponsor_image            {"name": ...}: the sponsor image of the token's account
 *   GET  /images/NAME              the image bytes
 *   POST /analytics/track_usage/   adds the posted photo and video counts to the totals it keeps;
 *   GET  /analytics/track_usage/   shows those totals
 */
package focustrain;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FocustrainApiServer {
    private final HttpServer server;
    private final File dataDir;
    private final JSONObject data;
    /** Usage totals per watermark id: photo and video counts. */
    private final Map<String, int[]> totals = new TreeMap<>();
    private static SSLContext sslContext;

    /** Starts the server on a free port of 127.0.0.1, serving dataDir (stubs/data/focustrain). */
    public static FocustrainApiServer start(File dataDir) throws IOException, JSONException {
        FocustrainApiServer api = new FocustrainApiServer(dataDir);
        api.server.start();
        return api;
    }

    private FocustrainApiServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "watermarks.json").toPath()),
                StandardCharsets.UTF_8));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server = https;
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * The TLS context of the stand-ins (this server and the tests' MockWebServers): a key and a
     * self-signed certificate for 127.0.0.1, made once with the JDK's keytool. It also makes
     * this JVM trust that certificate: OkHttp through javax.net.ssl.trustStore, HttpURLConnection
     * (the image loaders) through its default socket factory.
     */
    public static synchronized SSLContext sslContext() throws IOException {
        if (sslContext != null) return sslContext;
        File store = File.createTempFile("focustrain-tls", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        try {
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "EC",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "focustrain")
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("keytool: " + output);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, "focustrain".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "focustrain".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "focustrain");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            sslContext = context;
            return context;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Host and port, as FocustrainSDK.setApiHost takes them. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String owner = owner(exchange);
        if (path.equals("/api/watermarks")) {
            sendJson(exchange, 200, watermarks(query, "", true).toString());
        } else if (path.equals("/api/private-watermarks")) {
            if (owner == null) sendJson(exchange, 401, "{\"detail\": \"Invalid token.\"}");
            else sendJson(exchange, 200, watermarks(query, owner, false).toString());
        } else if (path.equals("/sponsor_image")) {
            if (owner == null) sendJson(exchange, 401, "{\"detail\": \"Invalid token.\"}");
            else sendJson(exchange, 200, new JSONObject().put("name", account(owner).optString("sponsor_image")).toString());
        } else if (path.startsWith("/images/") && path.indexOf('/', 8) < 0 && !path.contains("..")) {
            File image = new File(new File(dataDir, "images"), path.substring(8));
            if (!image.isFile()) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, path.endsWith(".gif") ? "image/gif" : "image/png", Files.readAllBytes(image.toPath()));
        } else if (path.equals("/analytics/track_usage/")) {
            if (exchange.getRequestMethod().equals("POST")) {
                addUsage(new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            sendJson(exchange, 200, usage().toString());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JSONArray watermarks(Map<String, String> query, String owner, boolean near) throws JSONException {
        double latitude = number(query.get("latitude"), 0);
        double longitude = number(query.get("longitude"), 0);
        double maxDistance = number(query.get("max_distance"), Double.MAX_VALUE);
        String hashtag2 = query.get("hashtag_2");
        String square = query.get("is_square");
        final List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.getJSONArray("watermarks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject watermark = all.getJSONObject(i);
            if (!owner.equals(watermark.optString("owner"))) continue;
            if (hashtag2 != null && !hashtag2.isEmpty() && !hashtag2.equalsIgnoreCase(watermark.optString("hashtag_2"))) continue;
            if (square != null && !square.isEmpty() && Boolean.parseBoolean(square) != watermark.optBoolean("is_square", true)) continue;
            double distance = distanceKm(latitude, longitude, watermark.getDouble("latitude"), watermark.getDouble("longitude"));
            if (near && distance > maxDistance) continue;
            JSONObject copy = new JSONObject(watermark.toString());
            copy.remove("owner");
            found.add(copy.put("distance", distance));
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
            }
        });
        int offset = (int) number(query.get("offset"), 0);
        int length = (int) number(query.get("length"), found.size());
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, offset); i < found.size() && i < offset + length; i++) {
            page.put(found.get(i));
        }
        return page;
    }

    /** Great-circle distance in km. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private synchronized void addUsage(JSONArray stats) throws JSONException {
        for (int i = 0; i < stats.length(); i++) {
            JSONObject stat = stats.getJSONObject(i);
            int[] total = totals.get(stat.getString("id"));
            if (total == null) totals.put(stat.getString("id"), total = new int[2]);
            total[0] += stat.optInt("photo_count");
            total[1] += stat.optInt("video_count");
        }
    }

    /** The usage totals: {"ID": {"photo_count": n, "video_count": n}, ...}. */
    private synchronized JSONObject usage() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, int[]> entry : totals.entrySet()) {
            result.put(entry.getKey(), new JSONObject().put("photo_count", entry.getValue()[0])
                    .put("video_count", entry.getValue()[1]));
        }
        return result;
    }

    /** The token of a known account from "Authorization: token ...", else null. */
    private String owner(HttpExchange exchange) throws JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("token ")) return null;
        String token = auth.substring(6).trim();
        return account(token) == null ? null : token;
    }

    private JSONObject account(String token) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("token").equals(token)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static double number(String value, double fallback) {
        try {
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
