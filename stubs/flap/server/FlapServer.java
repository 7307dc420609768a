// Stand-in for Flipboard's "Flap" API server (the app's https://api.backend.example), which can't be had.
// A small HTTP server on loopback; every answer is computed by FlapRoutes from the in-memory FlapState.
// Tests and the start runner: FlapServer s = new FlapServer().start(); s.getBaseUrl(); ... s.stop();
// Standalone: java -cp target/classes:<gson> flap.server.FlapServer [seed.json]
package flap.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlapServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final FlapState state;
    private final FlapRoutes routes;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;

    public FlapServer() {
        this(FlapState.load(null));
    }

    public FlapServer(FlapState state) {
        this.state = state;
        this.routes = new FlapRoutes(state);
    }

    public synchronized FlapServer start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
            state.baseUrl = getBaseUrl();
        }
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** e.g. http://127.0.0.1:41234 (the app's "server_baseurl" setting). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public FlapState getState() {
        return state;
    }

    /** "METHOD path?query" of every request received, oldest first (for tests). */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** A parsed request: the path, the user it is made for, and its query and form parameters. */
    static final class Req {
        final String path;
        final String uid;
        final Map<String, List<String>> params;
        final String body;
        /** The body as sent (an uploaded image). */
        final byte[] raw;

        Req(String path, String uid, Map<String, List<String>> params, byte[] raw) {
            this.path = path;
            this.uid = uid;
            this.params = params;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
        }

        String get(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            List<String> out = new ArrayList<>();
            for (String v : params.getOrDefault(key, List.of())) {
                for (String part : v.split(",")) if (!part.isEmpty()) out.add(part);
            }
            return out;
        }

        int getInt(String key, int def) {
            try {
                return get(key) == null ? def : Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean getBool(String key) {
            return "true".equalsIgnoreCase(get(key)) || "1".equals(get(key));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        requestLog.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (ex.getRequestURI().getPath().startsWith("/media/")) {
            byte[] media;
            synchronized (state) {
                media = state.media(ex.getRequestURI().getPath().substring("/media/".length()));
            }
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(media == null ? 404 : 200, media == null ? -1 : media.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (media != null) os.write(media);
            }
            return;
        }
        Map<String, List<String>> params = new LinkedHashMap<>();
        parseForm(rawQuery, params);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (!body.isEmpty() && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(body, params);
        }
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // FlapClient appends "/<uid>" to every path; the user is that segment, else the userid parameter.
        String uid = null;
        if (!routes.has(path) && path.lastIndexOf('/') > 0 && !path.startsWith("/v1/static/")) {
            uid = path.substring(path.lastIndexOf('/') + 1);
            path = path.substring(0, path.lastIndexOf('/'));
        }
        if (uid == null || uid.equals("0") || uid.isEmpty()) uid = first(params.get("userid"));
        if ("0".equals(uid)) uid = null;

        int status = 200;
        String out;
        String type = "application/json; charset=utf-8";
        try {
            Object result;
            synchronized (state) {
                result = routes.handle(new Req(path, uid, params, raw));
            }
            if (result == null) {
                status = 404;
                out = GSON.toJson(FlapRoutes.fail(404, "no such endpoint: " + path));
            } else if (result instanceof java.net.URI) { // a redirect (a web page's flow ending on the app's link)
                status = 302;
                out = "";
                ex.getResponseHeaders().set("Location", result.toString());
            } else if (result instanceof String) {
                out = (String) result;
                type = "text/html; charset=utf-8";
            } else {
                out = GSON.toJson(result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
            }
        } catch (RuntimeException e) {
            status = 500;
            JsonObject err = FlapRoutes.fail(500, String.valueOf(e));
            out = GSON.toJson(err);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    public static void main(String[] args) throws Exception {
        FlapServer server = new FlapServer(FlapState.load(args.length > 0 ? Paths.get(args[0]) : null)).start();
        System.out.println("Flap stand-in listening at " + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
