// Stand-in for the Calberel print-ordering server, run in-process by the tests and the start command.
package calberel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Calberel print-ordering server, written from the print SDK's requests and run
 * in-process on 127.0.0.1 by the tests and the start command (point
 * WagCheckoutContextImpl.sStagingUrl at url(AUTH_PATH)).
 * <ul>
 * <li>auth, POST AUTH_PATH (JSON): checks atkn, the Base64 HMAC-SHA1 of affId + "+mweb5Url" under
 * the key the SDK signs with, and answers landingUrl, token, template, uploadLimit and err.</li>
 * <li>upload, POST /api/upload?affId=..&amp;name=.. (the image as body): stores a JPEG or PNG and
 * answers its URL, served under /images/.</li>
 * <li>landing, POST /api/landing (JSON): checks the token, keeps the cart, sets a session cookie and
 * answers status and entity, the checkout page's URL.</li>
 * <li>checkout page, GET /checkout/ID with the session cookie: lists the cart's images; its button
 * posts /checkout/ID/order and then calls window.quickprint.onCheckoutComplete().</li>
 * </ul>
 */
public class CalberelServer {
    public static final String AUTH_PATH = "/api/util/mweb5url";
    private static final int UPLOAD_LIMIT = 20;
    private static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000L;
    private static final String COOKIE = "QPSESSION";

    private final String key;
    private final HttpServer server;
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, JSONObject> carts = new ConcurrentHashMap<String, JSONObject>();

    /**
     * @param key the HMAC key the SDK's requests must be signed with
     */
    public CalberelServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", e.getMessage());
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public CalberelServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post && path.equals(AUTH_PATH)) {
            auth(ex, new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
        } else if (post && path.equals("/api/upload")) {
            upload(ex);
        } else if (post && path.equals("/api/landing")) {
            landing(ex, new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
        } else if (path.startsWith("/images/") && images.containsKey(path.substring(8))) {
            send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", images.get(path.substring(8)));
        } else if (path.startsWith("/checkout/")) {
            checkout(ex, path.substring(10), post);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private void auth(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        String affId = request.optString("affId");
        JSONObject reply = new JSONObject().put("landingUrl", "").put("token", "").put("template", "")
                .put("uploadLimit", "0");
        if (!"mweb5Url".equals(request.optString("act")) || request.optString("apiKey").isEmpty()) {
            reply.put("err", "1002");
        } else if (!sign(affId + "+mweb5Url").equals(request.optString("atkn"))) {
            reply.put("err", "1001");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis());
            reply.put("landingUrl", url("/api/landing")).put("token", token).put("template", "prints")
                    .put("uploadLimit", String.valueOf(UPLOAD_LIMIT)).put("err", "");
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString());
    }

    private void upload(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String affId = param(query, "affId");
        byte[] image = body(ex);
        boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        boolean png = image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N';
        if (affId == null || affId.isEmpty()) {
            send(ex, 403, "text/plain", "No affiliate");
        } else if (!jpeg && !png) {
            send(ex, 415, "text/plain", "Not a JPEG or PNG image");
        } else {
            String id = UUID.randomUUID() + (png ? ".png" : ".jpg");
            images.put(id, image);
            send(ex, 200, "text/plain", url("/images/" + id) + "\n");
        }
    }

    private void landing(HttpExchange ex, JSONObject cart) throws IOException, JSONException {
        JSONObject reply = new JSONObject();
        Long issued = tokens.get(cart.optString("token"));
        JSONArray cartImages = cart.optJSONArray("images");
        if (issued == null || System.currentTimeMillis() - issued > TOKEN_LIFETIME_MS) {
            reply.put("status", "failure").put("errorCode", "1007").put("errorMessage", "Session expired");
        } else if (cartImages == null || cartImages.length() == 0) {
            reply.put("status", "failure").put("errorCode", "1003").put("errorMessage", "No images");
        } else {
            String id = UUID.randomUUID().toString();
            String session = UUID.randomUUID().toString();
            carts.put(id, cart.put("session", session));
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            reply.put("status", "success").put("entity", url("/checkout/" + id));
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString());
    }

    /**
     * The checkout page (GET) or placing its order (POST .../order), only with the cart's session
     * cookie.
     */
    private void checkout(HttpExchange ex, String rest, boolean post) throws IOException, JSONException {
        String id = post ? rest.replaceFirst("/order$", "") : rest;
        JSONObject cart = carts.get(id);
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cart == null || cookies == null || !cookies.contains(COOKIE + "=" + cart.getString("session"))) {
            send(ex, 403, "text/plain", "No session");
        } else if (post) {
            cart.put("ordered", true);
            send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("order", id).toString());
        } else {
            StringBuilder page = new StringBuilder("<html><body><h1>Your prints</h1>");
            JSONArray list = cart.getJSONArray("images");
            for (int i = 0; i < list.length(); i++) {
                page.append("<img width=\"120\" src=\"").append(list.getString(i)).append("\"/>");
            }
            if (cart.has("lat")) {
                page.append("<p>Pick up near ").append(cart.getString("lat")).append(", ")
                        .append(cart.getString("lng")).append("</p>");
            }
            page.append("<button onclick=\"fetch('/checkout/").append(id).append("/order',{method:'POST'})")
                    .append(".then(function(r){if(r.ok)window.quickprint.onCheckoutComplete();})\">")
                    .append("Place order</button></body></html>");
            send(ex, 200, "text/html; charset=utf-8", page.toString());
        }
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
