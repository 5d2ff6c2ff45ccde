package il.co.cyrivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local stand-in for the club's https servers (API, live feed and media), on 127.0.0.1:443 for every host.
 *
 * Data file layout (one JSON object; every part is optional, a missing part answers 404):
 * <pre>
 *   homepage  object served as the "data" of jsonapi/homepage (ad, match, posts, matchdayprogram, radio, camera)
 *   news      [news posts], each with a "category" 1..3; jsonapi/news?filter=N keeps category N (0: all)
 *   teams     {"&lt;squad&gt;": [players]} for jsonapi/team?team=N
 *   players   {"&lt;player ID&gt;": {"info": {...}, "stats": [[11 strings], ...]}} for jsonapi/player?id=X
 *   matches   {"&lt;match ID&gt;": {"match", "posts", "players", "play", "gallery"}} for jsonapi/match?id=X
 *   fixtures, results, tables, stadiums, social   arrays served as "data" of the endpoint of that name
 *   tv        [clips] served as {"data": {"clips": [...]}}
 *   live      {"live": {...}, "play": [...]} served as mtafclive(...) at /he-live.json and /en-live.json
 * </pre>
 * Media: /media/&lt;file&gt; from stubs/media. jsonapi/push and jsonapi/notify store devices in memory.
 */
public final class ClubServer {
    // Robolectric may load this class in several sandbox class loaders: all state lives in the system
    // properties, as JDK types, so every loaded copy shares one server.
    private static final String SERVER = "il.co.cyrivio.stubs.server";
    private static final String DATA = "il.co.cyrivio.stubs.data";
    private static final String REQUESTS = "il.co.cyrivio.stubs.requests";
    private static final String DEVICES = "il.co.cyrivio.stubs.devices";

    public static void start() throws Exception {
        String path = System.getProperty("club.data", "stubs/data/sample.json");
        start(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static void start(String dataJson) throws Exception {
        new JSONObject(dataJson);
        Properties p = System.getProperties();
        synchronized (p) {
            p.put(DATA, dataJson);
            if (p.get(SERVER) != null) return;
            p.put(REQUESTS, new ArrayList<String>());
            p.put(DEVICES, new ConcurrentHashMap<String, Map<String, String>>());
            p.put(SERVER, create());
        }
    }

    public static void setData(String dataJson) {
        try {
            new JSONObject(dataJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("data is not a JSON object", e);
        }
        System.getProperties().put(DATA, dataJson);
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            Object s = System.getProperties().remove(SERVER);
            if (s instanceof HttpsServer) ((HttpsServer) s).stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        List<String> log = (List<String>) System.getProperties().get(REQUESTS);
        if (log == null) return new ArrayList<>();
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static Map<String, String> device(String token) {
        Map<String, String> d = devices().get(token);
        return d == null ? null : new HashMap<>(d);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> devices() {
        return (Map<String, Map<String, String>>) System.getProperties()
                .computeIfAbsent(DEVICES, k -> new ConcurrentHashMap<String, Map<String, String>>());
    }

    private static HttpsServer create() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("club.tls.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        // Once Robolectric has installed Conscrypt as the first provider, the JDK's own TLS engine no
        // longer starts, so the server uses Conscrypt then; otherwise the JDK's TLS, with one engine made
        // right away while the JDK providers still come first.
        boolean conscrypt = Security.getProvider("Conscrypt") != null;
        SSLContext ctx = conscrypt ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        System.out.println("ClubServer TLS provider: " + ctx.getProvider().getName());
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("club.address", "127.0.0.1")), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "club-server");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", ClubServer::handle);
        s.start();
        return s;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            List<String> log = (List<String>) System.getProperties()
                    .computeIfAbsent(REQUESTS, k -> new ArrayList<String>());
            synchronized (log) {
                log.add(host + " " + path + (query == null ? "" : "?" + query));
            }
            if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
                return;
            }
            JSONObject data = new JSONObject((String) System.getProperties().get(DATA));
            if (path.equals("/he-live.json") || path.equals("/en-live.json")) {
                if (!data.has("live")) {
                    error(ex, 404, "no live feed");
                    return;
                }
                send(ex, 200, "application/javascript; charset=utf-8", "mtafclive(" + data.getJSONObject("live") + ")");
                return;
            }
            if (path.startsWith("/en/jsonapi/")) path = path.substring(3);
            if (!path.startsWith("/jsonapi/")) {
                error(ex, 404, "unknown path " + path);
                return;
            }
            api(ex, path.substring("/jsonapi/".length()), params(query), data);
        } catch (Exception e) {
            try {
                error(ex, 500, String.valueOf(e));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static void api(HttpExchange ex, String endpoint, Map<String, String> q, JSONObject data) throws Exception {
        Object answer = null;
        switch (endpoint) {
            case "homepage":
                answer = data.optJSONObject("homepage");
                break;
            case "news": {
                JSONArray all = data.optJSONArray("news");
                if (all == null) break;
                int filter;
                try {
                    filter = Integer.parseInt(q.getOrDefault("filter", "0"));
                } catch (NumberFormatException e) {
                    error(ex, 400, "bad filter");
                    return;
                }
                JSONArray news = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject post = all.getJSONObject(i);
                    if (filter == 0 || post.optInt("category") == filter) news.put(post);
                }
                answer = new JSONObject().put("news", news);
                break;
            }
            case "team":
                answer = member(data, "teams", q.get("team"));
                break;
            case "player":
                answer = member(data, "players", q.get("id"));
                break;
            case "match":
                answer = member(data, "matches", q.get("id"));
                break;
            case "fixtures":
            case "results":
            case "tables":
            case "stadiums":
            case "social":
                answer = data.optJSONArray(endpoint);
                break;
            case "tv":
                if (data.has("tv")) answer = new JSONObject().put("clips", data.getJSONArray("tv"));
                break;
            case "push":
            case "notify": {
                String token = q.getOrDefault("token", "");
                if (token.isEmpty()) {
                    error(ex, 400, "no token");
                    return;
                }
                Map<String, String> d = devices().computeIfAbsent(token, k -> new ConcurrentHashMap<>());
                if (endpoint.equals("push")) {
                    d.put("lng", q.getOrDefault("lng", ""));
                    d.put("ver", q.getOrDefault("ver", ""));
                } else if (q.containsKey("slug")) {
                    d.put(q.get("slug"), q.getOrDefault("val", ""));
                }
                answer = new JSONObject().put("token", token);
                break;
            }
            default:
                error(ex, 404, "unknown endpoint " + endpoint);
                return;
        }
        if (answer == null) {
            error(ex, 404, "not found: " + endpoint + (q.isEmpty() ? "" : " " + q));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("data", answer).toString());
    }

    /** data[part][key], or null when either is missing. */
    private static Object member(JSONObject data, String part, String key) {
        JSONObject map = data.optJSONObject(part);
        return map == null || key == null ? null : map.opt(key);
    }

    private static void media(HttpExchange ex, String name) throws Exception {
        Path file = Paths.get("stubs/media", name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(file)) {
            error(ex, 404, "no media " + name);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type;
        switch (ext) {
            case "png": type = "image/png"; break;
            case "jpg": case "jpeg": type = "image/jpeg"; break;
            case "gif": type = "image/gif"; break;
            case "mp4": type = "video/mp4"; break;
            case "mp3": type = "audio/mpeg"; break;
            default: type = "application/octet-stream";
        }
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void error(HttpExchange ex, int code, String message) throws Exception {
        send(ex, code, "application/json; charset=utf-8", new JSONObject().put("error", message).toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws Exception {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private ClubServer() {}
}
