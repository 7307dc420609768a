// Stand-in for the maker's ad server "Flint" (the calls of flipboard.service.FlintNetwork), which can't be had.
// A small HTTP server on loopback holding the ads of stubs/flint/seed.json in memory: v3/ad/query picks an ad from
// them for the request (section or topic, placement, pages since the last ad, video allowed, frequency cap), and
// impressions, clicks and metric calls are recorded against the ad they were served for. The app's
// "adserver_baseurl" setting points at it. Tests: new FlintServer().start(); getBaseUrl(); getEvents("impression").
package flint.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlintServer {
    private final Gson gson = new Gson();
    private final List<JsonObject> ads = new ArrayList<>();
    /** Each ad handed out, by its serial: the ad's id and the section and page it was asked for. */
    private final Map<String, JsonObject> served = new HashMap<>();
    /** What the app reported, oldest first: {kind: impression|click|metric, ad, value, event, …}. */
    private final List<JsonObject> events = new ArrayList<>();
    /** How many ads each device was given so far in each section (they take turns). */
    private final Map<String, Integer> turns = new HashMap<>();
    private int serial;
    private boolean failing;
    private HttpServer http;

    /** The seed of -Dflint.seed, else stubs/flint/seed.json (from the project's directory). */
    public FlintServer() {
        this(Paths.get(System.getProperty("flint.seed", "stubs/flint/seed.json")));
    }

    public FlintServer(Path seed) {
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("ads")) ads.add(e.getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the flint seed " + seed, e);
        }
    }

    public synchronized FlintServer start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
        }
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** e.g. http://127.0.0.1:41236/ (the app's "adserver_baseurl" setting). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The reports of [kind] (impression, click, metric, query), oldest first, each with the id of its "ad". */
    public synchronized List<JsonObject> getEvents(String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : events) if (kind.equals(e.get("kind").getAsString())) out.add(e.deepCopy());
        return out;
    }

    /** While [failing], every call fails (HTTP 503), as a server that is down does (tests). */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Removes an ad from rotation (tests) or puts it back. */
    public synchronized void setPaused(String adId, boolean paused) {
        for (JsonObject ad : ads) if (adId.equals(ad.get("id").getAsString())) ad.addProperty("paused", paused);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath();
        JsonObject answer;
        int status;
        synchronized (this) {
            status = failing ? 503 : 200;
            answer = failing ? fail("the ad server is down") : switch (path) {
                case "/v3/ad/query" -> query(q);
                case "/v3/ad/impression" -> record("impression", get(q, "impression_value"), get(q, "event"), "reason", get(q, "reason"));
                case "/v3/ad/click" -> record("click", get(q, "click_value"), null);
                case "/v3/ad/metric" -> record("metric", get(q, "metric_value"), null, "page", get(q, "page"), "elapsed_ms", get(q, "elapsed_ms"));
                case "/v3/ad/brand_safety" -> brandSafety(get(q, "ad_id"));
                default -> null;
            };
        }
        if (answer == null) status = 404;
        byte[] bytes = gson.toJson(answer != null ? answer : fail("no such endpoint: " + path)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The next ad for the request's section, or no ads ("ads": []) when none of the seed's may run there now. */
    private JsonObject query(Map<String, List<String>> q) {
        String section = get(q, "section_id");
        if (section == null) return fail("section_id is required");
        // the app reports the impression of the ad it placed last along with its next query
        if (get(q, "impression_value") != null) record("impression", get(q, "impression_value"), get(q, "impression_event"));
        String placement = get(q, "partner_id") != null ? "article" : "feed";
        int pagesSince = get(q, "pages_since_last_ad") == null ? 0 : Integer.parseInt(get(q, "pages_since_last_ad"));
        boolean videoAllowed = !"never".equals(get(q, "autoplay"));
        List<JsonObject> eligible = new ArrayList<>();
        for (JsonObject ad : ads) {
            if (get(q, "ad_override") != null ? !get(q, "ad_override").equals(str(ad, "id")) : ad.has("paused") && ad.get("paused").getAsBoolean()) continue;
            List<String> targets = strings(ad.get("targets"));
            List<String> placements = strings(ad.get("placements"));
            boolean capped = ad.has("max_impressions") && impressions(str(ad, "id")) >= ad.get("max_impressions").getAsInt();
            boolean video = ad.has("item") && ad.getAsJsonObject("item").has("vast");
            if ((targets.isEmpty() || targets.contains(section) || targets.contains(get(q, "topic")))
                    && (placements.isEmpty() || placements.contains(placement))
                    && pagesSince >= (ad.has("min_pages_since_last_ad") ? ad.get("min_pages_since_last_ad").getAsInt() : 0)
                    && !capped && (videoAllowed || !video)) {
                eligible.add(ad);
            }
        }
        JsonArray out = new JsonArray();
        if (!eligible.isEmpty()) {
            int turn = turns.merge(get(q, "udid") + "/" + section, 1, Integer::sum) - 1;
            // the ad whose turn it is, and the next one as its backup
            for (int i = 0; i < Math.min(2, eligible.size()); i++) {
                out.add(serve(eligible.get((turn + i) % eligible.size()), section, get(q, "page_index")));
            }
        }
        events.add(event("query", null, section, "page_index", get(q, "page_index"), "pages_since_last_ad", get(q, "pages_since_last_ad"),
                "ads", out.size()));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("ads", out);
        return answer;
    }

    /** The seed [ad] as the app gets it: with the values it reports back for this showing. */
    private JsonObject serve(JsonObject seedAd, String section, String page) {
        String id = str(seedAd, "id");
        String key = id + "/" + (++serial);
        served.put(key, event("served", id, section, "page_index", page));
        JsonObject ad = new JsonObject();
        ad.addProperty("ad_id", id);
        ad.addProperty("ad_type", str(seedAd, "ad_type"));
        ad.addProperty("page", page == null ? 0 : Integer.parseInt(page));
        ad.addProperty("impression_value", key + "/impression");
        ad.addProperty("click_value", key + "/click");
        JsonObject metrics = new JsonObject();
        for (String m : new String[]{"viewed", "display", "tap_to_expand", "collapse", "pause", "resume", "rewind", "playback_duration",
                "started", "first_quartile", "midpoint", "third_quartile", "completed"}) {
            metrics.addProperty(m, key + "/" + m);
        }
        ad.add("metric_values", metrics);
        if (seedAd.has("brand_safety")) ad.addProperty("brand_safety_url", getBaseUrl() + "v3/ad/brand_safety?ad_id=" + id);
        if (seedAd.has("assets")) ad.add("assets", seedAd.get("assets"));
        if (seedAd.has("item")) {
            JsonObject item = seedAd.getAsJsonObject("item").deepCopy();
            item.addProperty("id", key);
            item.addProperty("clickValue", key + "/click");
            item.add("metricValues", metrics);
            if (item.has("videoInfo")) item.getAsJsonObject("videoInfo").add("metric_values", metrics);
            ad.add("item", item);
        }
        return ad;
    }

    /** The brand-safety keys of the seed's ad [adId] (the sites and words its advertiser avoids), as the ad has them now. */
    private JsonObject brandSafety(String adId) {
        for (JsonObject ad : ads) if (str(ad, "id").equals(adId) && ad.has("brand_safety")) return ad.getAsJsonObject("brand_safety").deepCopy();
        return null;
    }

    /** Records a report of [value] (as served: "ad/serial/what"); unknown values fail. */
    private JsonObject record(String kind, String value, String event, String... more) {
        JsonObject servedAs = value == null ? null : served.get(value.substring(0, Math.max(0, value.lastIndexOf('/'))));
        if (servedAs == null) return fail("unknown " + kind + " value: " + value);
        JsonObject e = event(kind, str(servedAs, "ad"), str(servedAs, "section"), more);
        e.addProperty("value", value.substring(value.lastIndexOf('/') + 1));
        e.addProperty("event", event);
        e.addProperty("page_index", str(servedAs, "page_index"));
        events.add(e);
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        return ok;
    }

    private int impressions(String adId) {
        int n = 0;
        for (JsonObject e : events) if ("impression".equals(str(e, "kind")) && adId.equals(str(e, "ad")) && "impression".equals(str(e, "event"))) n++;
        return n;
    }

    private static JsonObject event(String kind, String ad, String section, Object... more) {
        JsonObject e = new JsonObject();
        e.addProperty("kind", kind);
        e.addProperty("ad", ad);
        e.addProperty("section", section);
        for (int i = 0; i + 1 < more.length; i += 2) if (more[i + 1] != null) e.addProperty((String) more[i], more[i + 1].toString());
        return e;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errormessage", message);
        return o;
    }

    private static String get(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() || v.get(0).isEmpty() ? null : v.get(0);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    public static void main(String[] args) throws Exception {
        FlintServer server = (args.length > 0 ? new FlintServer(Paths.get(args[0])) : new FlintServer()).start();
        System.out.println("Flint stand-in listening at " + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
