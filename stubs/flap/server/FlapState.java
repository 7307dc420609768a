// Stand-in for the data of Flipboard's "Flap" API server, which can't be had: everything it knows
// (users, sections, items, magazines, boards, follows, favourites, comments, likes, notifications,
// config files) lives here in memory, loaded from the seed file stubs/flap/seed.json.
package flap.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class FlapState {
    public static final String COVER_STORIES = "auth/flipboard/coverstories";
    public static final String NOTIFICATIONS = "auth/flipboard/notifications";

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> sections = new LinkedHashMap<>();
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> notifications = new ArrayList<>();
    final Map<String, Set<String>> likes = new LinkedHashMap<>();
    final Map<String, Set<String>> reads = new LinkedHashMap<>();
    /** Items each user reported (flagged): they leave that user's feeds. */
    final Map<String, Set<String>> flags = new LinkedHashMap<>();
    /** Votes on comments: comment id -> user id -> "UP" / "DOWN". */
    final Map<String, Map<String, String>> commentVotes = new LinkedHashMap<>();
    final Map<String, Set<String>> subscriptions = new LinkedHashMap<>();
    final Map<String, Integer> shares = new LinkedHashMap<>();
    final Map<String, JsonObject> userStates = new LinkedHashMap<>();
    final Map<String, String> shortUrls = new LinkedHashMap<>();
    /** The usage events the app posted (each with its {@code properties.uid}), oldest first. */
    final List<JsonObject> usage = new ArrayList<>();
    final JsonObject config;
    private int nextId = 1;
    /** The server's own address (set when it starts): item media stored as paths ("/media/…") are served from it. */
    String baseUrl = "";

    private FlapState(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("users")) put(users, e.getAsJsonObject(), "userid");
        for (JsonElement e : seed.getAsJsonArray("sections")) put(sections, e.getAsJsonObject(), "remoteid");
        for (JsonElement e : seed.getAsJsonArray("items")) put(items, e.getAsJsonObject(), "id");
        for (JsonElement e : seed.getAsJsonArray("comments")) comments.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("notifications")) notifications.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("likes").entrySet()) {
            likes.put(e.getKey(), new LinkedHashSet<>(strings(e.getValue())));
        }
        for (JsonObject u : users.values()) {
            sections.put(profileId(str(u, "userid")), profileSection(u));
        }
        config = seed.getAsJsonObject("config");
    }

    /** Loads the seed from the given file, else from -Dflap.seed, stubs/flap/seed.json or the classpath /flap/seed.json. */
    public static FlapState load(Path seedFile) {
        try {
            if (seedFile == null && System.getProperty("flap.seed") != null) seedFile = Paths.get(System.getProperty("flap.seed"));
            if (seedFile == null && Files.exists(Paths.get("stubs/flap/seed.json"))) seedFile = Paths.get("stubs/flap/seed.json");
            if (seedFile != null) {
                try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
                    return new FlapState(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
            try (InputStream in = FlapState.class.getResourceAsStream("/flap/seed.json")) {
                if (in == null) throw new IllegalStateException("flap seed.json not found");
                return new FlapState(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read flap seed", e);
        }
    }

    // ---- small JSON helpers ----
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    static List<String> list(JsonObject o, String key) {
        return strings(o.get(key));
    }

    static void setList(JsonObject o, String key, List<String> values) {
        o.add(key, GSON.toJsonTree(values));
    }

    static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static final Gson GSON = new Gson();

    /** A JSON object from key/value pairs; values may be strings, numbers, booleans, lists, JSON or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object value) {
        return GSON.toJsonTree(value);
    }

    private static void put(Map<String, JsonObject> map, JsonObject o, String key) {
        map.put(str(o, key), o);
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- users ----
    public JsonObject user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    JsonObject userByName(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        for (JsonObject u : users.values()) {
            if (nameOrEmail.equalsIgnoreCase(str(u, "username")) || nameOrEmail.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    JsonObject createUser(String username, String email, String password, String name) {
        String uid = String.valueOf(1000 + users.size() + nextId++);
        JsonObject u = obj("userid", uid, "username", username, "email", email, "password", password, "name", name != null ? name : username,
                "description", "", "follows", List.of(COVER_STORIES), "followsUsers", List.of(), "favorites", List.of(),
                "favoritesVersion", 1, "services", List.of("flipboard"));
        users.put(uid, u);
        sections.put(profileId(uid), profileSection(u));
        notifications.add(obj("id", newId("n"), "userid", uid, "type", "welcome", "dateCreated", now(), "read", false));
        return u;
    }

    static String profileId(String uid) {
        return "flipboard/user/" + uid;
    }

    private JsonObject profileSection(JsonObject u) {
        return obj("remoteid", profileId(str(u, "userid")), "feedType", "profile", "service", "flipboard", "userid", str(u, "userid"), "kind", "profile");
    }

    List<String> followers(String uid) {
        return users.values().stream().filter(u -> list(u, "followsUsers").contains(uid))
                .map(u -> str(u, "userid")).collect(Collectors.toList());
    }

    public boolean isSubscribed(String uid, String service) {
        return uid != null && subscriptions.getOrDefault(uid, Set.of()).contains(service);
    }

    /** Only tests call this: grants or withdraws a subscription (e.g. service "thanks" = Flipboard TV). */
    public synchronized void setSubscription(String uid, String service, boolean subscribed) {
        Set<String> set = subscriptions.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        if (subscribed) set.add(service); else set.remove(service);
    }

    public synchronized List<JsonObject> usageEvents() {
        return new ArrayList<>(usage);
    }

    /** Only tests call this: sets a setting of the config.json handed out, or removes it (null). */
    public synchronized void setConfig(String key, String value) {
        if (value == null) config.getAsJsonObject("config.json").remove(key); else config.getAsJsonObject("config.json").addProperty(key, value);
    }

    // ---- sections ----
    public JsonObject section(String remoteid) {
        if (remoteid != null && remoteid.startsWith("search/") && !sections.containsKey(remoteid)) {
            // a keyword search: the stories whose title holds the words after "search/"
            String q = remoteid.substring("search/".length());
            return obj("remoteid", remoteid, "feedType", "search", "service", "flipboard", "kind", "search", "query", q, "title", q);
        }
        if (remoteid != null && remoteid.startsWith("flipboard/list/") && !sections.containsKey(remoteid)) {
            // a user's magazines or favourites, as a feed of section links ("flipboard/list/magazine/<uid>")
            String[] p = remoteid.substring("flipboard/list/".length()).split("/", 2);
            if (p.length == 2 && (p[0].equals("magazine") || p[0].equals("favorite")) && user(p[1]) != null) {
                return obj("remoteid", remoteid, "feedType", "list", "service", "flipboard", "kind", p[0] + "List", "userid", p[1], "title", str(user(p[1]), "name"));
            }
        }
        if (remoteid != null && remoteid.startsWith("resolve/flipboard/url/") && !sections.containsKey(remoteid)) {
            // a flipboard.com link (URL-encoded): the magazine, profile or topic whose page it is
            String page = java.net.URLDecoder.decode(remoteid.substring("resolve/flipboard/url/".length()), StandardCharsets.UTF_8)
                    .replaceFirst("[?#].*", "").replaceFirst("^https?://(www\\.)?flipboard\\.com", "https://flipboard.com").replaceFirst("/$", "");
            return sections.values().stream().filter(s -> page.equals(webUrl(s))).findFirst().orElse(null);
        }
        JsonObject service = remoteid == null || sections.containsKey(remoteid) ? null : configService(remoteid);
        if (service != null && flag(service, "showSignIn") && !flag(service, "isSubscriptionService")) {
            // a service one signs in to, as a section (opened after connecting it): the items of its feeds
            return obj("remoteid", remoteid, "feedType", "service", "service", remoteid, "kind", "service", "title", str(service, "displayName"));
        }
        return remoteid == null ? null : sections.get(remoteid);
    }

    /** A section's page on flipboard.com: a magazine's as the seed gives it, a profile's and a topic's by what they name. */
    String webUrl(JsonObject s) {
        if ("profile".equals(str(s, "feedType"))) return "https://flipboard.com/@" + str(user(str(s, "userid")), "username");
        return "topic".equals(str(s, "feedType")) ? "https://flipboard.com/" + str(s, "remoteid") : str(s, "url");
    }

    /** A service of services.json (twitter, youtube, thanks …), or null. */
    JsonObject configService(String id) {
        for (JsonElement e : config.getAsJsonObject("services.json").getAsJsonArray("services")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A section as an item of a feed, which opens it. */
    private JsonObject sectionLinkItem(JsonObject s, long date) {
        return obj("type", "section", "id", "link-" + str(s, "remoteid"), "title", displayTitle(s), "dateCreated", date, "service", "flipboard", "sections", List.of(),
                "section", obj("remoteid", str(s, "remoteid"), "title", displayTitle(s), "feedType", str(s, "feedType"), "imageURL", str(s, "imageURL"), "description", str(s, "description")));
    }

    JsonObject magazineByTarget(String target) {
        for (JsonObject s : sections.values()) {
            if ("magazine".equals(str(s, "feedType")) && (target.equals(str(s, "magazineTarget")) || target.equals(str(s, "remoteid")))) return s;
        }
        return null;
    }

    JsonObject boardById(String boardId) {
        for (JsonObject s : sections.values()) {
            if ("board".equals(str(s, "feedType")) && boardId != null && boardId.equals(str(s, "boardId"))) return s;
        }
        return null;
    }

    boolean canEditMagazine(JsonObject mag, String uid) {
        return uid != null && (uid.equals(str(mag, "author")) || list(mag, "contributors").contains(uid));
    }

    String displayTitle(JsonObject s) {
        if ("profile".equals(str(s, "feedType"))) return str(user(str(s, "userid")), "name");
        return str(s, "title");
    }

    /** Section meta as the feed and lists return it. */
    JsonObject meta(JsonObject s, String viewer) {
        JsonObject m = new JsonObject();
        String id = str(s, "remoteid");
        String type = str(s, "feedType");
        m.addProperty("remoteid", id);
        m.addProperty("sectionID", id);
        m.addProperty("feedType", type);
        m.addProperty("title", displayTitle(s));
        m.addProperty("service", str(s, "service") != null ? str(s, "service") : "flipboard");
        for (String k : new String[]{"description", "imageURL", "magazineTarget", "magazineVisibility", "magazineCategory", "boardId"}) {
            if (s.has(k)) m.add(k, s.get(k));
        }
        if ("profile".equals(type)) {
            JsonObject u = user(str(s, "userid"));
            for (String k : new String[]{"userid", "username", "description", "imageURL"}) m.add(k, u.get(k));
            m.add("authorDisplayName", u.get("name"));
            m.add("authorUsername", u.get("username"));
            m.add("authorDescription", u.get("description"));
            m.addProperty("isFollowingAuthor", viewer != null && list(user(viewer), "followsUsers").contains(str(u, "userid")));
            m.add("profileSectionLink", userLink(u)); // Section.Meta.profileSectionLink: the profile's user (mute, author links)
        }
        if ("magazine".equals(type)) {
            JsonObject author = userLink(user(str(s, "author")));
            author.addProperty("userid", str(s, "author")); // a magazine's author (Magazine.Author) names its user so
            m.add("author", author);
            m.addProperty("authorDisplayName", str(user(str(s, "author")), "name"));
            m.addProperty("authorUsername", str(user(str(s, "author")), "username"));
            m.add("contributors", GSON.toJsonTree(list(s, "contributors").stream().map(c -> userLink(user(c))).collect(Collectors.toList())));
            m.addProperty("magazineContributorsCanInviteOthers", flag(s, "magazineContributorsCanInviteOthers"));
            m.addProperty("canEdit", viewer != null && canEditMagazine(s, viewer));
            if (flag(s, "group")) m.addProperty("joinTarget", str(s, "magazineTarget"));
        }
        if ("board".equals(type)) {
            m.addProperty("version", num(s, "version"));
            JsonObject root = section(str(s, "rootTopic"));
            if (root != null) m.add("rootTopic", topicInfo(root, true));
            m.add("subsections", GSON.toJsonTree(list(s, "subsections").stream().map(this::section).filter(t -> t != null)
                    .map(t -> topicInfo(t, true)).collect(Collectors.toList())));
        }
        m.addProperty("noAccess", flag(s, "premium") && !isSubscribed(viewer, "thanks"));
        if (viewer != null && user(viewer) != null) {
            m.addProperty("isFollowing", "profile".equals(type) ? list(user(viewer), "followsUsers").contains(str(s, "userid"))
                    : list(user(viewer), "follows").contains(id));
        }
        m.addProperty("followers", "profile".equals(type) ? followers(str(s, "userid")).size()
                : users.values().stream().filter(u -> list(u, "follows").contains(id)).count());
        return m;
    }

    JsonObject topicInfo(JsonObject s, boolean selected) {
        return obj("remoteid", str(s, "remoteid"), "title", displayTitle(s), "feedType", str(s, "feedType"), "imageURL", str(s, "imageURL"), "preselect", selected);
    }

    /** A user as a FeedSectionLink (follow lists, contributors, authors). */
    JsonObject userLink(JsonObject u) {
        return obj("type", "user", "feedType", "profile", "service", "flipboard", "remoteid", profileId(str(u, "userid")), "userID", str(u, "userid"),
                "username", str(u, "username"), "title", str(u, "name"), "description", str(u, "description"), "imageURL", str(u, "imageURL"));
    }

    // ---- items and feeds ----
    /** The items of a section, newest first: stored membership, or computed for profiles, boards and the user's own feeds. */
    List<JsonObject> feed(JsonObject s, String viewer) {
        String id = str(s, "remoteid");
        String kind = str(s, "kind");
        JsonObject v = user(viewer);
        List<JsonObject> out;
        if ("profile".equals(kind)) {
            Set<String> mags = sections.values().stream().filter(m -> "magazine".equals(str(m, "feedType"))
                    && str(s, "userid").equals(str(m, "author")) && (!"private".equals(str(m, "magazineVisibility")) || str(s, "userid").equals(viewer)))
                    .map(m -> str(m, "remoteid")).collect(Collectors.toSet());
            out = items.values().stream().filter(i -> list(i, "sections").stream().anyMatch(mags::contains)).collect(Collectors.toList());
        } else if ("board".equals(str(s, "feedType"))) {
            Set<String> srcs = new LinkedHashSet<>(list(s, "subsections"));
            srcs.addAll(list(s, "magazines"));
            List<String> excl = list(s, "exclusions");
            out = items.values().stream().filter(i -> list(i, "sections").stream().anyMatch(srcs::contains)
                    && list(i, "sections").stream().noneMatch(excl::contains)).collect(Collectors.toList());
        } else if ("coverstories".equals(kind)) {
            Set<String> follows = new LinkedHashSet<>(v == null ? List.of() : list(v, "follows"));
            if (v != null) for (String f : list(v, "followsUsers")) follows.add(profileId(f));
            List<JsonObject> acc = new ArrayList<>();
            for (String f : follows) {
                JsonObject fs = section(f);
                if (fs != null && !"coverstories".equals(str(fs, "kind"))) acc.addAll(feed(fs, viewer));
            }
            out = acc.stream().distinct().collect(Collectors.toList());
        } else if ("search".equals(kind)) {
            String q = str(s, "query").toLowerCase(Locale.ROOT);
            out = items.values().stream().filter(i -> String.valueOf(str(i, "title")).toLowerCase(Locale.ROOT).contains(q)).collect(Collectors.toList());
        } else if ("magazineList".equals(kind)) {
            String uid = str(s, "userid");
            out = sections.values().stream().filter(m -> "magazine".equals(str(m, "feedType")) && uid.equals(str(m, "author"))
                    && (!"private".equals(str(m, "magazineVisibility")) || uid.equals(viewer))).map(m -> sectionLinkItem(m, num(m, "dateCreated"))).collect(Collectors.toList());
        } else if ("favoriteList".equals(kind)) {
            List<String> favs = list(user(str(s, "userid")), "favorites");
            out = new ArrayList<>();
            for (int n = 0; n < favs.size(); n++) {
                JsonObject f = section(favs.get(n));
                if (f != null) out.add(sectionLinkItem(f, favs.size() - n));
            }
        } else if ("service".equals(kind)) { // only for a viewer connected to the service
            out = v == null || !list(v, "services").contains(id) ? new ArrayList<>() : items.values().stream()
                    .filter(i -> list(i, "sections").stream().map(this::section).anyMatch(f -> f != null && id.equals(str(f, "service")))).collect(Collectors.toList());
        } else if ("likes".equals(kind)) {
            out = items.values().stream().filter(i -> likes.getOrDefault(str(i, "id"), Set.of()).contains(viewer)).collect(Collectors.toList());
        } else {
            out = items.values().stream().filter(i -> list(i, "sections").contains(id)).collect(Collectors.toList());
        }
        out.removeIf(i -> flags.getOrDefault(viewer, Set.of()).contains(str(i, "id")));
        out.sort(Comparator.comparingLong((JsonObject i) -> num(i, "dateCreated")).reversed());
        return out;
    }

    /**
     * The groups sent beside a section's feed: its metrics (followers, and items for magazines), and for a board its
     * subsections as section links, rendered as tabs.
     */
    List<JsonObject> sidebarGroups(JsonObject s, String viewer) {
        JsonObject m = meta(s, viewer);
        List<JsonObject> metrics = new ArrayList<>();
        metrics.add(obj("type", "follower", "displayName", "Followers", "raw", m.get("followers").getAsLong(), "value", m.get("followers").getAsString()));
        if ("magazine".equals(str(s, "feedType"))) {
            int n = feed(s, viewer).size();
            metrics.add(obj("type", "articles", "displayName", "Stories", "raw", n, "value", String.valueOf(n)));
        }
        if ("profile".equals(str(s, "kind"))) {
            // a profile: the stories in its magazines, and the magazines the viewer may see
            String uid = str(s, "userid");
            int stories = feed(s, viewer).size();
            long mags = sections.values().stream().filter(g -> "magazine".equals(str(g, "feedType")) && uid.equals(str(g, "author"))
                    && (!"private".equals(str(g, "magazineVisibility")) || uid.equals(viewer))).count();
            metrics.add(obj("type", "articles", "displayName", "Stories", "raw", stories, "value", String.valueOf(stories)));
            metrics.add(obj("type", "magazineCount", "displayName", "Magazines", "raw", mags, "value", String.valueOf(mags)));
        }
        List<JsonObject> groups = new ArrayList<>();
        groups.add(obj("groupId", "metrics", "usageType", "metrics", "renderHints", List.of(), "metrics", metrics));
        if ("board".equals(str(s, "feedType"))) {
            List<JsonObject> tabs = list(s, "subsections").stream().map(this::section).filter(t -> t != null)
                    .map(t -> obj("type", "section", "id", str(s, "remoteid") + "#" + str(t, "remoteid"), "remoteid", str(t, "remoteid"),
                            "feedType", str(t, "feedType"), "title", displayTitle(t), "service", "flipboard"))
                    .collect(Collectors.toList());
            groups.add(obj("groupId", "subsections", "usageType", "subsections", "title", displayTitle(s),
                    "renderHints", List.of(obj("type", "tabs")), "items", tabs));
        }
        if (s.has("magazineCardPage")) {
            // magazines to follow, as a page box carousel at that page: the public magazines holding the section's stories, with their topics
            Set<String> holders = feed(s, viewer).stream().flatMap(i -> list(i, "sections").stream()).collect(Collectors.toSet());
            List<JsonObject> mags = sections.values().stream().filter(g -> "magazine".equals(str(g, "feedType")) && holders.contains(str(g, "remoteid"))
                    && !"private".equals(str(g, "magazineVisibility"))).map(g -> obj("type", "section", "remoteid", str(g, "remoteid"), "feedType", "magazine",
                    "service", "flipboard", "title", displayTitle(g), "image", obj("mediumURL", str(g, "imageURL")), "authorDisplayName", str(user(str(g, "author")), "name"),
                    "sectionLinks", items.values().stream().filter(i -> list(i, "sections").contains(str(g, "remoteid"))).flatMap(i -> list(i, "sections").stream())
                            .distinct().filter(t -> t.startsWith("topic/") && section(t) != null).map(t -> { JsonObject l = topicInfo(section(t), false); l.addProperty("type", "topic"); return l; })
                            .collect(Collectors.toList()))).collect(Collectors.toList());
            groups.add(obj("groupId", "recommended_topic_magazines", "usageType", "recommended_topic_magazines", "items", mags,
                    "renderHints", List.of(obj("type", "pageboxCarousel", "style", "pagebox", "pageIndex", num(s, "magazineCardPage")))));
        }
        return groups;
    }

    /** An item as the app receives it: the stored fields less the membership, plus the section it is shown in. */
    JsonObject itemOut(JsonObject i, String sectionId, String viewer) {
        JsonObject o = i.deepCopy();
        o.remove("sections");
        o.addProperty("sectionID", sectionId);
        for (String k : new String[]{"canLike", "canReply", "canShare", "canRead", "canUnread"}) o.addProperty(k, true);
        o.addProperty("canShareLink", i.has("sourceURL"));
        o.addProperty("flipboardSocialId", str(i, "id"));
        o.addProperty("isLiked", viewer != null && likes.getOrDefault(str(i, "id"), Set.of()).contains(viewer));
        o.addProperty("isRead", viewer != null && reads.getOrDefault(viewer, Set.of()).contains(str(i, "id")));
        if (String.valueOf(str(i, "audioURL")).startsWith("/media/")) o.addProperty("audioURL", baseUrl + str(i, "audioURL"));
        String topic = !"post".equals(str(i, "type")) ? null : list(i, "sections").stream().filter(t -> t.startsWith("topic/") && !t.equals(sectionId) && section(t) != null).findFirst().orElse(null);
        if (topic != null) { // a story (post) shown outside its topic links to it (the item's topic tag)
            JsonObject link = topicInfo(section(topic), false);
            link.addProperty("type", "topic");
            o.add("sectionLinks", GSON.toJsonTree(List.of(link)));
        }
        addLink(o);
        if (o.has("items")) o.getAsJsonArray("items").forEach(card -> addLink(card.getAsJsonObject())); // a group's cards (a storyboard's)
        return o;
    }

    /** A link to a section (a section item): the section it opens, as its "link" section link. */
    private static void addLink(JsonObject o) {
        if (!"section".equals(str(o, "type")) || !o.has("section")) return;
        JsonObject link = o.getAsJsonObject("section").deepCopy();
        link.addProperty("type", "link");
        o.add("sectionLinks", GSON.toJsonTree(List.of(link)));
    }

    /** Uploaded avatars by file name (served under /media/). */
    final Map<String, byte[]> uploads = new LinkedHashMap<>();

    /**
     * The media file "<item id>.wav" of an audio item whose audioURL is that path: as long as the item's duration,
     * silent, 8-bit mono at 4 kHz (small enough to serve whole). Null for other names.
     */
    byte[] media(String name) {
        if (uploads.containsKey(name)) return uploads.get(name);
        JsonObject item = items.get(name.replaceFirst("\\.wav$", ""));
        if (item == null || !("/media/" + name).equals(str(item, "audioURL"))) return null;
        int rate = 4000;
        int n = rate * Math.max(1, item.has("duration") ? item.get("duration").getAsInt() : 1);
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (wav.hasRemaining()) wav.put((byte) 128);
        return wav.array();
    }

    JsonObject notificationOut(JsonObject n) {
        JsonObject actor = user(str(n, "actor"));
        JsonObject item = items.get(str(n, "oid"));
        String verb = str(n, "type");
        String text = actor == null ? "Welcome to Flipboard" : str(actor, "name") + ("follow".equals(verb) ? " is now following you"
                : "like".equals(verb) ? " liked " : "comment".equals(verb) ? " commented on " : " flipped ")
                + (item != null && !"follow".equals(verb) ? "\"" + str(item, "title") + "\"" : "");
        return obj("id", str(n, "id"), "type", "notification", "notificationType", verb, "service", "flipboard", "text", text,
                "dateCreated", num(n, "dateCreated"), "isRead", n.get("read").getAsBoolean(), "userid", str(actor, "userid"),
                "authorDisplayName", str(actor, "name"), "authorUsername", str(actor, "username"), "authorImage", obj("smallURL", str(actor, "imageURL")),
                "oid", item == null ? null : str(item, "id"), "sectionLinks", actor == null ? List.of() : List.of(userLink(actor)),
                "referredByItems", item == null ? List.of() : List.of(itemOut(item, null, str(n, "userid"))));
    }

    List<JsonObject> notificationsFor(String uid) {
        return notifications.stream().filter(n -> str(n, "userid").equals(uid))
                .sorted(Comparator.comparingLong((JsonObject n) -> num(n, "dateCreated")).reversed()).collect(Collectors.toList());
    }

    void notify(String recipient, String actor, String type, String oid) {
        if (recipient == null || recipient.equals(actor) || user(recipient) == null) return;
        notifications.add(obj("id", newId("n"), "userid", recipient, "actor", actor, "type", type, "oid", oid, "dateCreated", now(), "read", false));
    }

    /** The Flipboard user who owns an item: the author of a flip, or the author of the magazine it is in. */
    String owner(JsonObject item) {
        if (item.has("flippedBy")) return str(item, "flippedBy");
        for (String s : list(item, "sections")) {
            JsonObject sec = section(s);
            if (sec != null && "magazine".equals(str(sec, "feedType"))) return str(sec, "author");
        }
        return null;
    }
}
