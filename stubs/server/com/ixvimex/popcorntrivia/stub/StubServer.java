// Part of the stand-in game server (stubs/server); see the class comment below.
package com.ixvimex.popcorntrivia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the app's game server (every host name of the app, mapped to 127.0.0.1 by the
 * build's hosts file) and for the iTunes Search API on itunes.apple.com. HTTPS on
 * 127.0.0.1:443 with the build's key store (system property stub.keystore, password changeit),
 * HTTP on 127.0.0.1:80 for the plain-http image URLs. It answers the API POSTs (Backend), the
 * data packs and placeholder images (Assets) and /search. Data: stubs/server/data (or the
 * system property stub.data).
 */
public final class StubServer {
    private static volatile boolean running;
    private static HttpsServer https;
    private static HttpServer http;
    private static Backend backend;
    private static final Map<String, byte[]> packs = new ConcurrentHashMap<>();

    private StubServer() { }

    /**
     * Starts the stand-in unless it already runs in this JVM or something else holds port 443
     * (then it returns false quietly). Call it before Robolectric starts (see build.md section 6).
     */
    public static synchronized boolean start() {
        if (running) return true;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            System.out.println("StubServer: port 443 is taken, using the server that holds it");
            return false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            String ks = System.getProperty("stub.keystore", "target/stub-tls.p12");
            char[] pass = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) { store.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(store, pass);
            // Inside a Robolectric sandbox Conscrypt is provider #1 and SunJSSE breaks there, so serve
            // with Conscrypt then; otherwise SunJSSE, pre-warmed before Robolectric installs Conscrypt.
            String prov = Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE";
            SSLContext ssl = SSLContext.getInstance("TLS", prov);
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));

            backend = load(new File(System.getProperty("stub.data", "stubs/server/data")));
            buildPacks();

            https.createContext("/", StubServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(daemons()));
            https.start();
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                http.createContext("/", StubServer::handle);
                http.setExecutor(Executors.newCachedThreadPool(daemons()));
                http.start();
            } catch (BindException taken) {
                http = null;
                System.out.println("StubServer: port 80 is taken, serving HTTPS only");
            }
            running = true;
            System.out.println("StubServer: https://127.0.0.1:443 (" + prov + ") and http://127.0.0.1:80");
            return true;
        } catch (Exception e) {
            https.stop(0);
            throw new IllegalStateException("StubServer could not start: " + e, e);
        }
    }

    /** Stops a server that start() started in this JVM (its dispatcher threads keep a JVM alive). */
    public static synchronized void stop() {
        if (!running) return;
        https.stop(0);
        if (http != null) http.stop(0);
        running = false;
    }

    private static java.util.concurrent.ThreadFactory daemons() {
        return r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        };
    }

    @SuppressWarnings("unchecked")
    static Backend load(File dir) throws IOException {
        if (!dir.isDirectory()) throw new IOException("no data folder " + dir.getAbsolutePath() + " (set -Dstub.data)");
        return new Backend((Map<String, Object>) read(dir, "settings.json"), (List<Object>) read(dir, "movies.json"),
                (List<Object>) read(dir, "bodyparts.json"), (List<Object>) read(dir, "questions.json"),
                (List<Object>) read(dir, "users.json"), (Map<String, Object>) read(dir, "sponsor.json"));
    }

    private static Object read(File dir, String name) throws IOException {
        return parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** JSON text read by org.json (android-all's, as the app has it): objects as LinkedHashMaps, arrays as Lists. */
    static Object parse(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
                String key = k.next();
                m.put(key, plain(((JSONObject) v).get(key)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int k = 0; k < ((JSONArray) v).length(); k++) l.add(plain(((JSONArray) v).get(k)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** Maps, Lists and values as JSON text by org.json, in 7-bit ASCII: other characters become \\uXXXX escapes
     *  ('/' is left as it is). */
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        for (char c : JSONObject.wrap(v).toString().replace("\\/", "/").toCharArray()) {
            if (c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** Builds an object from key, value pairs, keeping their order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** One zip per movie, or per episode of a series; an episode's rows carry the episode number as Act. */
    @SuppressWarnings("unchecked")
    private static void buildPacks() throws Exception {
        for (Map.Entry<String, String[]> p : backend.packs().entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            List<Integer> acts = new ArrayList<>();
            Map<Integer, Integer> order = new LinkedHashMap<>();
            for (Object o : backend.questions) {
                Map<String, Object> q = (Map<String, Object>) o;
                if (!p.getKey().equals(String.valueOf(q.get("movie")))) continue;
                int act = Backend.num(q.get("act"));
                int n = order.merge(act, 1, Integer::sum);
                rows.add(backend.question(q, n));
                acts.add(act);
            }
            packs.put(p.getKey(), Assets.dataPack(p.getKey(), rows, acts));
        }
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            if (path.endsWith("/index-tv.php")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                Object res;
                try {
                    res = backend.handle(form);
                } catch (RuntimeException e) {
                    System.out.println("StubServer: " + form.get("request") + " failed: " + e);
                    res = Backend.fail("Server error: " + e.getMessage());
                }
                reply(ex, 200, "application/json", write(res).getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/search")) {
                reply(ex, 200, "application/json", write(itunes(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("/datapacks/")) {
                byte[] zip = packs.get(name.replace(".zip", ""));
                reply(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else if (name.endsWith(".mp4") || name.endsWith(".m4a") || name.endsWith(".mp3")) {
                reply(ex, 404, "text/plain", new byte[0]);
            } else if (name.isEmpty() || name.endsWith(".php") || name.endsWith(".html")) {
                reply(ex, 200, "text/html", ("<html><body><p>" + ex.getRequestHeaders().getFirst("Host") + path
                        + "</p></body></html>").getBytes(StandardCharsets.US_ASCII));
            } else {
                byte[] img = Assets.image(path);
                reply(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
            }
        } catch (Exception e) {
            System.out.println("StubServer: " + ex.getRequestURI() + " failed: " + e);
            try { reply(ex, 500, "text/plain", new byte[0]); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /**
     * iTunes search: songs (entity=song) or movies (entity=movie) made from the term. The app may
     * send the whole URL again after a second '?', so only the part before it is read.
     */
    static Map<String, Object> itunes(String rawQuery) {
        String q = rawQuery == null ? "" : rawQuery.split("\\?")[0];
        Map<String, String> p = form(q);
        String term = p.getOrDefault("term", "").trim().replaceAll("\\s+", " ");
        int limit = p.containsKey("limit") ? Math.max(0, Backend.num(p.get("limit"))) : 50;
        List<Object> results = new ArrayList<>();
        if (!term.isEmpty()) {
            String title = titleCase(term);
            String slug = term.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            if ("song".equals(p.get("entity")) || "music".equals(p.get("media"))) {
                int id = 100000 + Math.floorMod(term.hashCode(), 900000);
                results.add(obj("trackId", id, "trackName", title, "previewUrl", Backend.DATA_HOST + "/media/" + slug + ".m4a",
                        "trackViewUrl", "https://itunes.apple.com/us/album/" + slug + "?i=" + id));
            } else {
                String[] genres = {"Drama", "Comedy", "Action & Adventure", "Sci-Fi & Fantasy", "Kids & Family"};
                for (String t : new String[]{title, title + " II", "The " + title + " Story"}) {
                    int h = Math.floorMod(t.hashCode(), 400000);
                    int id = 500000 + h;
                    results.add(obj("trackId", id, "trackName", t, "releaseDate", (1980 + h % 40) + "-06-15T07:00:00Z",
                            "primaryGenreName", genres[h % genres.length],
                            "artworkUrl60", Backend.DATA_HOST + "/itunes/" + id + "-60.jpg",
                            "artworkUrl100", Backend.DATA_HOST + "/itunes/" + id + "-100.jpg"));
                }
            }
        }
        while (results.size() > limit) results.remove(results.size() - 1);
        return obj("resultCount", results.size(), "results", results);
    }

    private static String titleCase(String s) {
        StringBuilder b = new StringBuilder();
        for (String w : s.split(" ")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    /** Standalone start; the key store comes from -Dstub.keystore (or the first argument). */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stub.keystore", args[0]);
        if (!start()) System.exit(1);
        Thread.currentThread().join();
    }
}
