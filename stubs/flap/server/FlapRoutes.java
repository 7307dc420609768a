// Stand-in for the endpoints of Flipboard's "Flap" API server, which can't be had: each handler computes
// its answer from FlapState and the request, and writes change the state. Paths and parameter names are the
// ones FlapClient builds (and the Retrofit interfaces use); stubs/README-server.md lists them.
package flap.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static flap.server.FlapState.list;
import static flap.server.FlapState.now;
import static flap.server.FlapState.num;
import static flap.server.FlapState.json;
import static flap.server.FlapState.obj;
import static flap.server.FlapState.setList;
import static flap.server.FlapState.str;

final class FlapRoutes {
    private static final Gson GSON = new Gson();
    private static final int MAX_FAVORITES = 10;

    private final FlapState st;
    private final Map<String, Function<FlapServer.Req, Object>> routes = new LinkedHashMap<>();

    FlapRoutes(FlapState state) {
        this.st = state;
        // account
        routes.put("/v1/flipboard/login", this::login); routes.put("/v1/users/xauthLogin", this::login);
        routes.put("/v1/flipboard/connect", this::connect);
        routes.put("/v1/flipboard/loginWithSsoToken", r -> sso(r, false)); routes.put("/v1/flipboard/connectWithSsoToken", r -> sso(r, true));
        routes.put("/v1/flipboard/checkEmail", this::checkEmail); routes.put("/v1/flipboard/checkUsername", this::checkUsername);
        routes.put("/v1/flipboard/changePassword", this::changePassword);
        routes.put("/v1/flipboard/updateAccountProfile", this::updateAccountProfile);
        routes.put("/v1/flipboard/uploadAvatarImage", this::uploadAvatar);
        routes.put("/v1/flipboard/userInfo", this::userInfo);
        routes.put("/v1/flipboard/removeService", this::removeService);
        routes.put("/v1/users/services", this::servicePage); routes.put("/v1/users/servicesConnect", this::serviceConnect);
        routes.put("/v1/users/convertToken", this::convertToken); routes.put("/v1/users/getApiToken", this::apiToken);
        routes.put("/v1/userstate/getState", this::getState); routes.put("/v1/userstate/putState", this::putState);
        routes.put("/v1/flipboard/subscriptionStatus", this::subscriptionStatus); routes.put("/v1/flipboard/tvEligibility", this::tvEligibility);
        routes.put("/v1/thanks/myLists", this::thanksLists);
        // feeds and lists
        routes.put("/v1/users/updateFeed", this::updateFeed);
        routes.put("/v1/social/sectionList", this::sectionList);
        routes.put("/v1/social/getMyLists", this::myLists);
        routes.put("/v1/social/relatedStories", this::relatedStories);
        routes.put("/v1/social/unreadCount", this::unreadCount);
        routes.put("/v1/social/sectionSearch", this::search);
        routes.put("/v1/social/socialSearch", this::socialSearch);
        // social
        routes.put("/v1/social/like", r -> like(r, true)); routes.put("/v1/social/unlike", r -> like(r, false));
        routes.put("/v1/social/reply", this::reply);
        routes.put("/v1/social/deleteComment", this::deleteComment);
        routes.put("/v1/social/voteComment", this::voteComment); routes.put("/v1/social/flagComment", this::flagComment);
        routes.put("/v1/social/commentary", r -> commentary(r, false)); routes.put("/v1/social/likes", r -> commentary(r, true));
        routes.put("/v1/social/share", this::share);
        routes.put("/v1/social/shareWithComment", this::flip);
        routes.put("/v1/social/destroy", this::destroy);
        routes.put("/v1/social/flagItem", this::flagItem);
        routes.put("/v1/social/read", r -> read(r, true)); routes.put("/v1/social/unread", r -> read(r, false));
        routes.put("/v1/social/follow", r -> follow(r, true)); routes.put("/v1/social/unfollow", r -> follow(r, false));
        routes.put("/v1/social/followers", r -> userList(r, true)); routes.put("/v1/social/following", r -> userList(r, false));
        routes.put("/v1/social/suggestedFollows", this::suggestedFollows); routes.put("/v1/social/suggestedFollowsFromEmail", this::suggestedFollows);
        // magazines
        routes.put("/v1/curator/createMagazine", this::createMagazine);
        routes.put("/v1/curator/editMagazine", this::editMagazine);
        routes.put("/v1/curator/destroyMagazine", this::destroyMagazine);
        routes.put("/v1/curator/removeContributor", this::removeContributor);
        routes.put("/v1/curator/magazines", r -> magazines(r, false)); routes.put("/v1/curator/contributorMagazines", r -> magazines(r, true));
        routes.put("/v1/curator/acceptContributorInvite", this::acceptInvite);
        routes.put("/v1/curator/communityGroups", this::communityGroups); routes.put("/v1/curator/joinCommunityGroup", this::joinGroup);
        // boards
        routes.put("/v1/boards/create", this::createBoard);
        routes.put("/v1/boards/info", this::boardInfo); routes.put("/v1/boards/list", this::boardList);
        routes.put("/v1/boards/update", this::updateBoard);
        routes.put("/v1/boards/delete", this::deleteBoard);
        routes.put("/v1/boards/customize", this::customizeBoard);
        routes.put("/v1/boards/rootTopics", this::rootTopics); routes.put("/v1/boards/recommended", this::recommendedBoards);
        // usage events (a JSON array of them per batch), kept
        routes.put("/v1/usage", r -> { JsonParser.parseString(r.body).getAsJsonArray().forEach(e -> st.usage.add(e.getAsJsonObject())); return ok(); });
        // favourites
        routes.put("/v1/flipboard/favorites", r -> favoritesOut(user(r)));
        routes.put("/v1/flipboard/addFavorite", r -> addFavorites(r, List.of(String.valueOf(r.get("sectionid")))));
        routes.put("/v1/flipboard/addFavorites", r -> addFavorites(r, r.all("sectionid")));
        routes.put("/v1/flipboard/removeFavorites", this::removeFavorites); routes.put("/v1/flipboard/optOutCarouselFavorite", this::removeFavorites);
        routes.put("/v1/flipboard/moveFavorite", this::moveFavorite);
        // links
        routes.put("/v1/flipboard/shortenURL", this::shorten); routes.put("/v1/flipboard/shortenSection", this::shorten);
        routes.put("/v1/flipboard/lengthenURL", this::lengthen);
    }

    boolean has(String path) {
        return routes.containsKey(path) || path.startsWith("/v1/static/");
    }

    Object handle(FlapServer.Req r) {
        if (r.path.startsWith("/v1/static/")) return staticFile(r.path.substring("/v1/static/".length()));
        Function<FlapServer.Req, Object> h = routes.get(r.path);
        return h == null ? null : h.apply(r);
    }

    // ---- response helpers ----
    static JsonObject ok(Object... kv) {
        JsonObject o = obj("success", true);
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    static JsonObject fail(int code, String message) {
        return obj("success", false, "errorcode", code, "errormessage", message);
    }

    private static JsonObject notLoggedIn() {
        return fail(1101, "You need to be logged in to do that");
    }

    private JsonObject user(FlapServer.Req r) {
        return st.user(r.uid);
    }

    private static <T> List<T> page(List<T> all, FlapServer.Req r, int defLimit, JsonObject out) {
        int from = Math.max(0, r.getInt("pageKey", 0));
        int to = Math.min(all.size(), from + Math.max(1, r.getInt("limit", defLimit)));
        if (to < all.size()) out.addProperty("pageKey", String.valueOf(to)); else out.add("pageKey", null);
        return from >= all.size() ? List.of() : all.subList(from, to);
    }

    private static void addTo(JsonObject o, String key, String value) {
        List<String> l = list(o, key);
        if (!l.contains(value)) l.add(value);
        setList(o, key, l);
    }

    private static void removeFrom(JsonObject o, String key, String value) {
        List<String> l = list(o, key);
        if (l.remove(value)) setList(o, key, l);
    }

    private void unfollowEverywhere(String remoteid) {
        st.users.values().forEach(u -> { removeFrom(u, "follows", remoteid); removeFrom(u, "favorites", remoteid); });
    }

    // ---- account ----
    private JsonObject userInfoOut(JsonObject u, boolean self) {
        String uid = str(u, "userid");
        // a subscription (e.g. Flipboard TV, service "thanks") is an account on that service
        List<String> names = new ArrayList<>(list(u, "services"));
        st.subscriptions.getOrDefault(uid, Set.of()).stream().filter(s -> !names.contains(s)).forEach(names::add);
        List<JsonObject> services = names.stream().map(s -> obj("service", s, "serviceID", uid, "userid", uid,
                "screenname", str(u, "username"), "name", str(u, "name"), "profileImageURL", str(u, "imageURL"), "description", str(u, "description"),
                "subscriptionLevel", st.isSubscribed(uid, s) ? "all" : "none")).collect(Collectors.toList());
        return ok("userid", Long.parseLong(uid), "username", str(u, "username"), "name", str(u, "name"), "description", str(u, "description"),
                "imageURL", str(u, "imageURL"), "email", self ? str(u, "email") : null, "privateProfile", FlapState.flag(u, "privateProfile"),
                "myServices", services, "magazines", ownMagazines(uid, false, self).stream().map(m -> st.meta(m, uid)).collect(Collectors.toList()),
                "followersCount", st.followers(uid).size(), "followingCount", list(u, "followsUsers").size(), "experiments", u.has("experiments") ? u.get("experiments") : new JsonObject(),
                "stateRevision", st.userStates.containsKey(uid) ? num(st.userStates.get(uid), "revision") : 1);
    }

    private Object login(FlapServer.Req r) {
        String name = r.get("username") != null ? r.get("username") : r.get("email");
        JsonObject u = st.userByName(name);
        if (u == null && r.getBool("create") && name != null && name.contains("@")) {
            u = st.createUser(name.substring(0, name.indexOf('@')), name, r.get("password"), r.get("realName"));
        }
        if (u == null) return withLoginError(fail(1107, "No account exists for " + name), 1107);
        if (!String.valueOf(str(u, "password")).equals(r.get("password"))) {
            return withLoginError(fail(1102, "The username or password you entered is incorrect"), 1102);
        }
        return userInfoOut(u, true);
    }

    private static JsonObject withLoginError(JsonObject o, int code) {
        o.add("loginDetails", obj("error", code));
        return o;
    }

    private Object connect(FlapServer.Req r) {
        String name = r.get("username") != null ? r.get("username") : r.get("email");
        String password = r.get("password");
        if (name == null || name.isEmpty()) return fail(3108, "Enter an email address or username");
        if (st.userByName(name) != null) return fail(3109, "An account already exists for " + name);
        if (password == null || password.length() < 8) return fail(1103, "The password must have at least 8 characters");
        boolean email = name.contains("@");
        JsonObject u = st.createUser(email ? name.substring(0, name.indexOf('@')) : name, email ? name : r.get("email"), password, r.get("realName"));
        return userInfoOut(u, true);
    }

    private Object sso(FlapServer.Req r, boolean create) {
        String service = r.get("service");
        String token = r.get("token");
        for (JsonObject u : st.users.values()) {
            if (u.has("ssoTokens") && token != null && token.equals(str(u.getAsJsonObject("ssoTokens"), service))) return userInfoOut(u, true);
        }
        if (!create || token == null) return withLoginError(fail(1107, "No account is connected to this " + service + " sign-in"), 1107);
        JsonObject u = st.createUser(service + "_" + Math.abs(token.hashCode()), null, null, null);
        u.add("ssoTokens", obj(service, token));
        return userInfoOut(u, true);
    }

    private Object checkEmail(FlapServer.Req r) {
        String email = r.get("email");
        int code = email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 3108 : st.userByName(email) != null ? 3109 : 0;
        return ok("email", email, "valid", code == 0, "errorcode", code, "errormessage",
                code == 3108 ? "That is not a valid email address" : code == 3109 ? "An account already exists for this email address" : null);
    }

    private Object checkUsername(FlapServer.Req r) {
        String name = r.get("username");
        return ok("username", name, "available", name != null && name.matches("[A-Za-z0-9_]{3,30}") && st.userByName(name) == null);
    }

    private Object changePassword(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        if (!String.valueOf(str(u, "password")).equals(r.get("password"))) return fail(1102, "The current password is incorrect");
        String np = r.get("newPassword");
        if (np == null || np.length() < 8) return fail(1103, "The new password must have at least 8 characters");
        u.addProperty("password", np);
        return ok();
    }

    private Object updateAccountProfile(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        String name = r.get("username");
        if (name != null && !name.isEmpty() && !name.equals(str(u, "username"))) {
            if (!name.matches("[A-Za-z0-9_]{3,30}") || st.userByName(name) != null) return fail(3110, "The username " + name + " is not available");
            u.addProperty("username", name);
        }
        if (r.get("realName") != null) u.addProperty("name", r.get("realName"));
        if (r.get("imageURL") != null) u.addProperty("imageURL", r.get("imageURL"));
        if (r.get("description") != null) u.addProperty("description", r.get("description"));
        return userInfoOut(u, true);
    }

    /** Keeps the uploaded image and answers its URL (the app then sets it as imageURL with updateAccountProfile). */
    private Object uploadAvatar(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        if (r.raw.length == 0) return fail(1104, "No image");
        String name = "avatar-" + r.uid + "-" + (st.uploads.size() + 1) + ".jpg";
        st.uploads.put(name, r.raw);
        return ok("result", st.baseUrl + "/media/" + name);
    }

    private Object userInfo(FlapServer.Req r) {
        String other = r.get("serviceUserid");
        JsonObject u = st.user(other != null ? other : r.uid);
        if (u == null) return fail(1101, "No such user");
        JsonObject o = userInfoOut(u, other == null || other.equals(r.uid));
        o.add("userInfo", o.deepCopy());
        return o;
    }

    private Object removeService(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        List<String> services = list(u, "services");
        if (!services.remove(r.get("service"))) return fail(1200, "Service " + r.get("service") + " is not connected");
        setList(u, "services", services);
        return ok();
    }

    /**
     * A service's sign-in page (FlapClient.buildLoginUrl), a plain stand-in for the service's own: Connect goes to
     * servicesConnect; Cancel ends on the link the app catches. A subscription can't be bought here: its page (subscribe,
     * or a subscription service such as Flipboard TV) answers "not subscribed".
     */
    private Object servicePage(FlapServer.Req r) {
        String id = r.get("loginService");
        JsonObject service = st.configService(id);
        if (service == null) return fail(1105, "No such service: " + id);
        String name = str(service, "displayName");
        String cancel = "flipboard://servicelogin?service=" + id + "&success=false";
        if (r.getBool("subscribe") || FlapState.flag(service, "isSubscriptionService")) {
            return page(name, "Not subscribed: a subscription to " + name + " can't be bought here.", "Close", cancel);
        }
        if (user(r) == null) return page(name, "Sign in to Flipboard first.", "Cancel", cancel);
        return page(name, "Connect your " + name + " account to Flipboard?", "Connect", "/v1/users/servicesConnect/" + r.uid + "?loginService=" + id, "Cancel", cancel);
    }

    private static String page(String title, String text, String... links) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + title + "</h1><p>" + text + "</p>");
        for (int i = 0; i + 1 < links.length; i += 2) html.append("<p><a href=\"").append(links[i + 1]).append("\">").append(links[i]).append("</a></p>");
        return html.append("</body></html>").toString();
    }

    /** Connect on the sign-in page: the user gets an account on the service (never a subscription); ends on the app's link. */
    private Object serviceConnect(FlapServer.Req r) {
        String id = r.get("loginService");
        JsonObject service = st.configService(id);
        boolean connected = user(r) != null && service != null && !FlapState.flag(service, "isSubscriptionService");
        if (connected) addTo(user(r), "services", id);
        return java.net.URI.create("flipboard://servicelogin?service=" + id + "&success=" + connected);
    }

    private Object convertToken(FlapServer.Req r) {
        String token = r.get("token");
        for (JsonObject u : st.users.values()) {
            if (u.has("ssoTokens") && u.getAsJsonObject("ssoTokens").entrySet().stream().anyMatch(e -> e.getValue().getAsString().equals(token))) {
                return ok("userid", str(u, "userid"), "username", str(u, "username"));
            }
        }
        return fail(1107, "Unknown token");
    }

    private Object apiToken(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        return ok("access_token", sha1("access:" + r.uid + ":" + r.get("client_id") + ":" + str(u, "password")),
                "refresh_token", sha1("refresh:" + r.uid + ":" + r.get("client_id")), "client_id", r.get("client_id"));
    }

    private Object getState(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        JsonObject stored = st.userStates.get(r.uid);
        if (stored != null) return ok("userid", Long.parseLong(r.uid), "revision", num(stored, "revision"), "state", stored.get("state"));
        // No state uploaded yet: the state built from what the user follows (less Cover Stories, which the app keeps first itself).
        List<JsonObject> toc = list(u, "follows").stream().filter(id -> !"auth/flipboard/coverstories".equals(id)).map(st::section).filter(s -> s != null).map(s -> st.meta(s, r.uid)).collect(Collectors.toList());
        return ok("userid", Long.parseLong(r.uid), "revision", 1, "state", obj("revision", 1, "data", obj("tocSections", toc)));
    }

    private Object putState(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null && r.uid != null) return notLoggedIn();
        String json = r.get("state") != null ? r.get("state") : r.body;
        JsonObject state;
        try {
            JsonElement e = JsonParser.parseString(json);
            state = e.getAsJsonObject().has("state") ? e.getAsJsonObject().getAsJsonObject("state") : e.getAsJsonObject();
        } catch (RuntimeException ex) {
            return fail(1300, "The state could not be read");
        }
        boolean hasSections = state.has("data") && state.getAsJsonObject("data").has("tocSections")
                && state.getAsJsonObject("data").getAsJsonArray("tocSections").size() > 0;
        // A user without a uid (a first launch) becomes a new user holding its state; an empty state holds nothing.
        if (u == null && !hasSections) return fail(1301, "A new user's state needs sections");
        if (u == null) u = st.createUser(null, null, null, null);
        String uid = str(u, "userid");
        JsonObject prev = st.userStates.get(uid);
        long revision = (prev == null ? 1 : num(prev, "revision")) + 1;
        state.addProperty("revision", revision);
        st.userStates.put(uid, obj("revision", revision, "state", state));
        // The sections of the state are what the user follows.
        if (state.has("data") && state.getAsJsonObject("data").has("tocSections")) {
            List<String> follows = new ArrayList<>();
            for (JsonElement s : state.getAsJsonObject("data").getAsJsonArray("tocSections")) {
                String id = str(s.getAsJsonObject(), "remoteid");
                if (id != null) follows.add(id);
            }
            setList(u, "follows", follows);
        }
        return ok("userid", Long.parseLong(uid), "revision", revision);
    }

    private Object subscriptionStatus(FlapServer.Req r) {
        boolean sub = st.isSubscribed(r.uid, r.get("service"));
        return ok("service", r.get("service"), "subscribed", sub, "entitled", sub, "subscriptionLevel", sub ? "all" : "none");
    }

    private Object tvEligibility(FlapServer.Req r) {
        return ok("eligibility", st.isSubscribed(r.uid, "thanks"));
    }

    private Object thanksLists(FlapServer.Req r) {
        String type = r.get("type");
        return ok("items", !st.isSubscribed(r.uid, "thanks") ? List.of() : st.sections.values().stream()
                .filter(s -> str(s, "remoteid").startsWith("thanks/") && (type == null || str(s, "remoteid").contains(type)))
                .map(s -> st.meta(s, r.uid)).collect(Collectors.toList()));
    }

    // ---- feeds ----
    private Object updateFeed(FlapServer.Req r) {
        JsonArray out = new JsonArray();
        for (String asked : r.all("sections")) {
            // a magazine opened from its invite link: "<remoteid>?inviteToken=<token>"
            String inviteToken = asked.contains("?inviteToken=") ? asked.substring(asked.indexOf("?inviteToken=") + 13) : null;
            String id = inviteToken != null ? asked.substring(0, asked.indexOf('?')) : asked;
            JsonObject s = st.section(id);
            if (s == null) { // a flipboard.com page it doesn't know; any other section holds nothing (yet): no items, at its end
                out.add(id.startsWith("resolve/") ? obj("sectionID", id, "success", false, "errormessage", "No such section: " + id)
                        : obj("sectionID", id, "items", List.of(), "pageKey", null, "neverLoadMore", true));
                continue;
            }
            JsonObject meta = st.meta(s, r.uid);
            JsonObject part = obj("sectionID", id, "section", meta, "pageKey", null);
            List<JsonObject> items = List.of();
            if ("notifications".equals(str(s, "kind"))) {
                items = page(st.notificationsFor(r.uid), r, 20, part).stream().map(st::notificationOut).collect(Collectors.toList());
                // fetching the list is reading it: the unread count starts again from here (these items still show as new)
                if (r.get("pageKey") == null) st.notificationsFor(r.uid).forEach(n -> n.addProperty("read", true));
            } else {
                // a premium section without a subscription lists its items (behind the roadblock) without their media
                boolean locked = meta.get("noAccess").getAsBoolean();
                items = page(st.feed(s, r.uid), r, 20, part).stream().map(i -> st.itemOut(i, id, r.uid)).collect(Collectors.toList());
                if (locked) items.forEach(i -> { i.remove("h264URL"); i.remove("videoSiteURL"); i.remove("audioURL"); });
                if ("magazine".equals(str(s, "feedType")) && r.get("pageKey") == null) {
                    // a magazine's first page starts with its cover: title, description, image and author, over its newest story
                    JsonObject cover = obj("type", "sectionCover", "id", "cover-" + id, "sectionID", id, "service", "flipboard", "title", str(meta, "title"),
                            "description", str(s, "description"), "authorDisplayName", str(meta, "authorDisplayName"),
                            "image", str(s, "imageURL") == null ? null : obj("originalURL", str(s, "imageURL")),
                            "section", obj("remoteid", id, "title", str(meta, "title"), "feedType", "magazine", "imageURL", str(s, "imageURL")),
                            "refersTo", items.isEmpty() ? null : items.get(0), "dateCreated", items.isEmpty() ? 0 : num(items.get(0), "dateCreated"));
                    items = new ArrayList<>(items);
                    items.add(0, cover);
                }
            }
            part.add("items", json(items));
            if (inviteToken != null && "magazine".equals(str(s, "feedType")) && !str(s, "author").equals(r.uid) && !list(s, "contributors").contains(r.uid)) {
                JsonObject author = st.user(str(s, "author"));
                part.add("invite", obj("magazineTarget", str(s, "magazineTarget"), "inviteToken", inviteToken, "title", str(s, "title"),
                        "authorDisplayName", str(author, "name"), "authorImage", obj("originalURL", str(author, "imageURL"))));
            }
            part.add("sidebarGroups", json(st.sidebarGroups(s, r.uid)));
            part.addProperty("neverLoadMore", part.get("pageKey").isJsonNull());
            out.add(part);
        }
        return ok("sections", out);
    }

    private Object sectionList(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        JsonObject o = ok();
        List<Object> metas = list(u, "follows").stream().map(st::section).filter(s -> s != null)
                .map(s -> st.meta(s, r.uid)).collect(Collectors.toList());
        o.add("items", json(page(metas, r, 50, o)));
        return o;
    }

    /** The lists of a connected service: the seed's feeds of that service, for a user who has an account on it. */
    private Object myLists(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        String service = r.get("service");
        if (!list(u, "services").contains(service)) return fail(1105, "Not connected to " + service);
        JsonObject o = ok();
        o.add("items", json(st.sections.values().stream().filter(s -> service.equals(str(s, "service")))
                .map(s -> st.meta(s, r.uid)).collect(Collectors.toList())));
        return o;
    }

    private Object relatedStories(FlapServer.Req r) {
        String id = r.get("remoteid");
        JsonObject item = st.items.get(id);
        List<String> topics = item == null ? List.of(String.valueOf(id))
                : list(item, "sections").stream().filter(t -> t.startsWith("topic/")).collect(Collectors.toList());
        return ok("type", "group", "items", st.items.values().stream().filter(i -> i != item && list(i, "sections").stream().anyMatch(topics::contains))
                .sorted(Comparator.comparingLong((JsonObject i) -> num(i, "dateCreated")).reversed()).limit(6)
                .map(i -> st.itemOut(i, topics.isEmpty() ? null : topics.get(0), r.uid)).collect(Collectors.toList()));
    }

    private Object unreadCount(FlapServer.Req r) {
        long unread = st.notificationsFor(r.uid).stream().filter(n -> !n.get("read").getAsBoolean()).count();
        return ok("unreadCount", unread, "unreadCounts", obj(FlapState.NOTIFICATIONS, unread, FlapState.COVER_STORIES, unread));
    }

    // ---- search ----
    private JsonObject searchItem(JsonObject s, String viewer) {
        JsonObject m = st.meta(s, viewer);
        return obj("remoteid", m.get("remoteid"), "title", m.get("title"), "feedType", m.get("feedType"), "service", m.get("service"),
                "description", m.get("description"), "imageURL", m.get("imageURL"), "category", str(s, "feedType"),
                "metricsDisplay", m.get("followers").getAsLong() + " followers", "magazineAuthor", m.has("author") ? str(m.getAsJsonObject("author"), "title") : null);
    }

    private List<JsonObject> matches(String q, String category, String viewer, boolean social) {
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : st.sections.values()) {
            if (s.has("kind") && !"profile".equals(str(s, "kind"))) continue;
            String service = str(s, "service") == null ? "flipboard" : str(s, "service");
            if (social == "flipboard".equals(service)) continue;
            if ("magazine".equals(str(s, "feedType")) && "private".equals(str(s, "magazineVisibility"))) continue;
            if (category != null && !category.equals(str(s, "feedType"))) continue;
            String hay = (st.displayTitle(s) + " " + str(s, "description") + " " + str(s, "remoteid")).toLowerCase(Locale.ROOT);
            if ("profile".equals(str(s, "feedType"))) hay += " " + str(st.user(str(s, "userid")), "username");
            if (!needle.isEmpty() && hay.contains(needle)) out.add(searchItem(s, viewer));
        }
        return out;
    }

    private Object search(FlapServer.Req r) {
        String q = r.get("q");
        String category = r.get("category") != null ? r.get("category") : r.get("categories");
        boolean typeahead = "autosuggest".equals(r.get("type"));
        List<JsonObject> all = matches(q, category, r.uid, false);
        // articles match too, by title: one keyword-search section ("search/<q>") whose feed holds them
        if ((category == null || "story".equals(category)) && q != null && !q.isBlank()) {
            String needle = q.toLowerCase(Locale.ROOT).trim();
            long n = st.items.values().stream().filter(i -> String.valueOf(str(i, "title")).toLowerCase(Locale.ROOT).contains(needle)).count();
            if (n > 0) all.add(obj("remoteid", "search/" + needle, "title", q.trim(), "feedType", "search", "category", "story", "service", "flipboard",
                    "description", n + " stories"));
        }
        Map<String, List<JsonObject>> byCategory = new LinkedHashMap<>();
        for (JsonObject s : all) byCategory.computeIfAbsent(str(s, "category"), k -> new ArrayList<>()).add(s);
        int perCategory = category != null ? Integer.MAX_VALUE : 3;
        List<JsonObject> cats = byCategory.entrySet().stream().map(e -> obj("category", e.getKey(),
                "categoryTitle", "story".equals(e.getKey()) ? "Stories" : Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1) + "s",
                "searchResultItems", e.getValue().stream().limit(perCategory).collect(Collectors.toList()),
                "moreResult", e.getValue().size() > perCategory ? e.getKey() : null)).collect(Collectors.toList());
        return ok("q", q, "searchResultItems", all.stream().limit(typeahead ? 6 : all.size()).collect(Collectors.toList()), "categories", cats);
    }

    private Object socialSearch(FlapServer.Req r) {
        // grouped by service (the list) and kind of feed (the category within it)
        List<JsonObject> found = matches(r.get("q"), null, r.uid, true);
        for (JsonObject i : found) {
            String service = str(i, "service");
            i.addProperty("categoryList", Character.toUpperCase(service.charAt(0)) + service.substring(1));
            i.addProperty("categoryTitle", Character.toUpperCase(str(i, "category").charAt(0)) + str(i, "category").substring(1) + "s");
        }
        return ok("searchResultItems", found);
    }

    // ---- social ----
    private JsonObject item(FlapServer.Req r) {
        return r.get("oid") == null ? null : st.items.get(r.get("oid"));
    }

    private Object like(FlapServer.Req r, boolean like) {
        JsonObject i = item(r);
        if (user(r) == null) return notLoggedIn();
        if (i == null) return fail(1400, "No such item: " + r.get("oid"));
        Set<String> set = st.likes.computeIfAbsent(str(i, "id"), k -> new LinkedHashSet<>());
        if (like && set.add(r.uid)) st.notify(st.owner(i), r.uid, "like", str(i, "id"));
        if (!like) set.remove(r.uid);
        return ok("likeCount", set.size());
    }

    private Object reply(FlapServer.Req r) {
        JsonObject i = item(r);
        if (user(r) == null) return notLoggedIn();
        if (i == null) return fail(1400, "No such item: " + r.get("oid"));
        String text = r.get("text");
        if (text == null || text.isBlank()) return fail(1401, "The comment is empty");
        JsonObject c = obj("id", st.newId("c"), "oid", str(i, "id"), "userid", r.uid, "text", text, "dateCreated", now());
        st.comments.add(c);
        st.notify(st.owner(i), r.uid, "comment", str(i, "id"));
        return ok("result", commentOut(c, r.uid));
    }

    private Object deleteComment(FlapServer.Req r) {
        boolean removed = st.comments.removeIf(c -> str(c, "id").equals(r.get("commentid")) && str(c, "userid").equals(r.uid));
        return removed ? ok() : fail(1402, "No such comment of yours");
    }

    /** A comment as [viewer] sees it: whether they may delete it, and how they voted on it. */
    private JsonObject commentOut(JsonObject c, String viewer) {
        JsonObject u = st.user(str(c, "userid"));
        Map<String, String> votes = st.commentVotes.get(str(c, "id"));
        String vote = votes == null || viewer == null ? "NONE" : votes.getOrDefault(viewer, "NONE");
        return obj("type", "comment", "id", str(c, "id"), "text", str(c, "text"), "dateCreated", num(c, "dateCreated"), "service", "flipboard",
                "userid", str(u, "userid"), "authorDisplayName", str(u, "name"), "authorUsername", str(u, "username"), "authorImageURL", str(u, "imageURL"),
                "authorImage", obj("smallURL", str(u, "imageURL")), "canDelete", str(c, "userid").equals(viewer), "commentVoteState", vote);
    }

    /** Vote on a comment: "UP", "DOWN" or "NONE". */
    private Object voteComment(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        String id = r.get("commentid"), vote = r.get("vote");
        if (st.comments.stream().noneMatch(c -> str(c, "id").equals(id))) return fail(1402, "No such comment: " + id);
        if (!List.of("UP", "DOWN", "NONE").contains(vote)) return fail(1403, "No such vote: " + vote);
        st.commentVotes.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(r.uid, vote);
        return ok();
    }

    /** Report a comment: it leaves the reporter's threads. */
    private Object flagComment(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        String id = r.get("commentid");
        if (st.comments.stream().noneMatch(c -> str(c, "id").equals(id))) return fail(1402, "No such comment: " + id);
        st.flags.computeIfAbsent(r.uid, k -> new LinkedHashSet<>()).add(id);
        return ok();
    }

    private Object commentary(FlapServer.Req r, boolean likesOnly) {
        List<JsonObject> out = new ArrayList<>();
        for (String oid : r.all("oid")) {
            List<JsonObject> comments = st.comments.stream().filter(c -> oid.equals(str(c, "oid")))
                    .filter(c -> !st.flags.getOrDefault(r.uid, Set.of()).contains(str(c, "id"))).collect(Collectors.toList());
            Set<String> likers = st.likes.getOrDefault(oid, Set.of());
            List<JsonObject> all = new ArrayList<>();
            if (!likesOnly) comments.forEach(c -> all.add(commentOut(c, r.uid)));
            for (String uid : likers) {
                JsonObject l = st.userLink(st.user(uid));
                l.addProperty("type", "like");
                l.addProperty("userid", uid);
                l.addProperty("authorDisplayName", str(st.user(uid), "name"));
                all.add(l);
            }
            JsonObject paging = new JsonObject();
            List<JsonObject> shown = page(all, r, 50, paging);
            JsonObject entry = obj("id", oid, "commentCount", comments.size(), "likeCount", likers.size(), "shareCount", st.shares.getOrDefault(oid, 0),
                    "commentary", shown, likesOnly ? "likesPageKey" : "commentsPageKey", paging.get("pageKey"));
            // a user's posts feed ("flipboard-_posts_:m:<uid>-0"): how many follow the user
            java.util.regex.Matcher posts = java.util.regex.Pattern.compile("flipboard-_posts_:m:(.+)-0").matcher(oid);
            if (posts.matches() && st.user(posts.group(1)) != null) entry.addProperty("subscribersCount", st.followers(posts.group(1)).size());
            out.add(entry);
        }
        return ok("items", out);
    }

    private Object share(FlapServer.Req r) {
        JsonObject i = item(r);
        if (i == null) return fail(1400, "No such item: " + r.get("oid"));
        st.shares.merge(str(i, "id"), 1, Integer::sum);
        return ok("shareCount", st.shares.get(str(i, "id")));
    }

    /** Flip an item (or a URL) into one or more magazines, with an optional caption. */
    private Object flip(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        JsonObject original = item(r);
        if (original == null && r.get("url") != null) {
            original = st.items.values().stream().filter(i -> r.get("url").equals(str(i, "sourceURL"))).findFirst().orElse(null);
        }
        if (original == null && r.get("url") == null) return fail(1400, "Nothing to flip");
        List<String> targets = r.all("target");
        if (targets.isEmpty()) return fail(1500, "No magazine to flip into");
        JsonArray created = new JsonArray();
        for (String target : targets) {
            JsonObject mag = st.magazineByTarget(target);
            if (mag == null) return fail(1501, "No such magazine: " + target);
            if (!st.canEditMagazine(mag, r.uid)) return fail(1502, "You can't flip into " + str(mag, "title"));
        }
        for (String target : targets) {
            JsonObject mag = st.magazineByTarget(target);
            JsonObject flip = original != null ? original.deepCopy() : new JsonObject();
            if (original == null) flip = obj("type", "post", "title", r.get("url"), "sourceURL", r.get("url"), "service", "flipboard");
            String id = st.newId("flip");
            flip.addProperty("id", id);
            flip.addProperty("dateCreated", now());
            flip.addProperty("flippedBy", r.uid);
            setList(flip, "sections", List.of(str(mag, "remoteid")));
            flip.add("referredByItems", json(List.of(obj("type", "status", "service", "flipboard", "userid", r.uid, "authorDisplayName", str(user(r), "name"),
                    "authorUsername", str(user(r), "username"), "text", r.get("text") == null ? "" : r.get("text"), "dateCreated", now()))));
            st.items.put(id, flip);
            if (original != null) st.notify(st.owner(original), r.uid, "flip", str(original, "id"));
            created.add(id);
        }
        return ok("results", created);
    }

    private Object destroy(FlapServer.Req r) {
        JsonObject mag = r.get("target") == null ? null : st.magazineByTarget(r.get("target"));
        if (mag == null) return fail(1501, "No such magazine: " + r.get("target"));
        if (!st.canEditMagazine(mag, r.uid)) return fail(1502, "You can't edit this magazine");
        JsonObject i = item(r);
        if (i == null || !list(i, "sections").contains(str(mag, "remoteid"))) return fail(1400, "The item is not in this magazine");
        List<String> secs = list(i, "sections");
        secs.remove(str(mag, "remoteid"));
        if (secs.isEmpty()) st.items.remove(str(i, "id")); else setList(i, "sections", secs);
        return ok();
    }

    /** Report an item (as offensive, intrusive ads …): it leaves the reporter's feeds. */
    private Object flagItem(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        JsonObject i = item(r);
        if (i == null) return fail(1400, "No such item: " + r.get("oid"));
        st.flags.computeIfAbsent(r.uid, k -> new LinkedHashSet<>()).add(str(i, "id"));
        return ok("type", r.get("type"));
    }

    private Object read(FlapServer.Req r, boolean read) {
        if (user(r) == null) return notLoggedIn();
        Set<String> set = st.reads.computeIfAbsent(r.uid, k -> new LinkedHashSet<>());
        List<String> oids = r.all("oid");
        if (FlapState.NOTIFICATIONS.equals(r.get("sectionid"))) {
            for (JsonObject n : st.notificationsFor(r.uid)) {
                if (oids.isEmpty() || oids.contains(str(n, "id"))) n.addProperty("read", read);
            }
        }
        for (String oid : oids) if (read) set.add(oid); else set.remove(oid);
        return ok("count", oids.size());
    }

    private Object follow(FlapServer.Req r, boolean follow) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        List<String> following = list(u, "followsUsers");
        List<String> ids = r.all("serviceUserid");
        for (String id : ids) {
            if (st.user(id) == null || id.equals(r.uid)) return fail(1600, "No such user: " + id);
        }
        for (String id : ids) {
            if (follow && !following.contains(id)) {
                following.add(id);
                st.notify(id, r.uid, "follow", null);
            }
            if (!follow) following.remove(id);
        }
        setList(u, "followsUsers", following);
        return ok();
    }

    private Object userList(FlapServer.Req r, boolean followers) {
        String of = r.get("serviceUserid") != null ? r.get("serviceUserid") : r.uid;
        JsonObject u = st.user(of);
        if (u == null) return fail(1600, "No such user: " + of);
        List<String> ids = followers ? st.followers(of) : list(u, "followsUsers");
        JsonObject o = ok("total", ids.size());
        o.add("items", json(page(ids, r, 20, o).stream().map(id -> st.userLink(st.user(id))).collect(Collectors.toList())));
        return o;
    }

    private Object suggestedFollows(FlapServer.Req r) {
        JsonObject me = user(r);
        List<String> following = me == null ? List.of() : list(me, "followsUsers");
        List<String> hashes = r.all("email");
        List<JsonObject> candidates = st.users.values().stream()
                .filter(u -> !str(u, "userid").equals(r.uid) && !following.contains(str(u, "userid")))
                .filter(u -> hashes.isEmpty() && !r.path.endsWith("FromEmail") || matchesEmailHash(u, hashes))
                .sorted(Comparator.comparingInt((JsonObject u) -> st.followers(str(u, "userid")).size()).reversed())
                .collect(Collectors.toList());
        JsonObject o = ok();
        o.add("items", json(page(candidates, r, 10, o).stream().map(st::userLink).collect(Collectors.toList())));
        return o;
    }

    /** The app sends hash(lower-case email + "friend"); the hash function is matched as hex md5, sha-1 or sha-256. */
    private static boolean matchesEmailHash(JsonObject u, List<String> hashes) {
        String email = str(u, "email");
        if (email == null) return false;
        String in = email.toLowerCase(Locale.ROOT) + "friend";
        for (String alg : new String[]{"MD5", "SHA-1", "SHA-256"}) {
            if (hashes.contains(hex(alg, in))) return true;
        }
        return false;
    }

    private static String hex(String alg, String in) {
        try {
            byte[] d = MessageDigest.getInstance(alg).digest(in.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + (d.length * 2) + "x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String in) {
        return hex("SHA-1", in);
    }

    // ---- magazines ----
    private List<JsonObject> ownMagazines(String uid, boolean contributed, boolean includePrivate) {
        return st.sections.values().stream().filter(s -> "magazine".equals(str(s, "feedType")))
                .filter(s -> contributed ? list(s, "contributors").contains(uid) : uid.equals(str(s, "author")))
                .filter(s -> includePrivate || !"private".equals(str(s, "magazineVisibility")))
                .collect(Collectors.toList());
    }

    private Object createMagazine(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        String title = r.get("title");
        if (title == null || title.isBlank()) return fail(1700, "A magazine needs a title");
        if (ownMagazines(r.uid, false, true).stream().anyMatch(m -> title.equalsIgnoreCase(str(m, "title")))) {
            return fail(1701, "You already have a magazine called " + title);
        }
        String target = st.newId("mag");
        JsonObject m = obj("remoteid", "flipboard/magazine/" + target, "magazineTarget", target, "feedType", "magazine", "service", "flipboard",
                "title", title, "description", r.get("description") == null ? "" : r.get("description"),
                "magazineVisibility", r.get("magazineVisibility") == null ? "public" : r.get("magazineVisibility"),
                "magazineCategory", r.get("magazineCategory"), "author", r.uid, "contributors", List.of(), "inviteToken", sha1("invite:" + target).substring(0, 12));
        st.sections.put(str(m, "remoteid"), m);
        addTo(u, "follows", str(m, "remoteid"));
        return ok("magazine", st.meta(m, r.uid));
    }

    private JsonObject editable(FlapServer.Req r) {
        return r.get("target") == null ? null : st.magazineByTarget(r.get("target"));
    }

    private Object editMagazine(FlapServer.Req r) {
        JsonObject m = editable(r);
        if (m == null) return fail(1501, "No such magazine: " + r.get("target"));
        if (!r.uid.equals(str(m, "author"))) return fail(1502, "Only the owner can edit this magazine");
        List<String> keys = r.params.getOrDefault("key", List.of());
        List<String> values = r.params.getOrDefault("value", List.of());
        for (int k = 0; k < keys.size() && k < values.size(); k++) {
            String key = keys.get(k);
            String value = values.get(k);
            switch (key) {
                case "title": case "description": case "magazineVisibility": case "magazineCategory": case "coverItemId": case "imageURL":
                    m.addProperty(key, value);
                    break;
                case "magazineContributorsCanInviteOthers":
                    m.addProperty(key, Boolean.parseBoolean(value));
                    break;
                default:
                    return fail(1703, "Unknown magazine setting: " + key);
            }
        }
        return ok("magazine", st.meta(m, r.uid));
    }

    private Object destroyMagazine(FlapServer.Req r) {
        JsonObject m = editable(r);
        if (m == null) return fail(1501, "No such magazine: " + r.get("target"));
        if (!r.uid.equals(str(m, "author"))) return fail(1502, "Only the owner can delete this magazine");
        String id = str(m, "remoteid");
        st.sections.remove(id);
        st.items.values().removeIf(i -> list(i, "sections").equals(List.of(id)));
        st.items.values().forEach(i -> removeFrom(i, "sections", id));
        unfollowEverywhere(id);
        return ok();
    }

    private Object removeContributor(FlapServer.Req r) {
        JsonObject m = editable(r);
        if (m == null) return fail(1501, "No such magazine: " + r.get("target"));
        String who = r.get("contributorid");
        if (!r.uid.equals(str(m, "author")) && !r.uid.equals(who)) return fail(1502, "Only the owner can remove contributors");
        List<String> cs = list(m, "contributors");
        if (!cs.remove(who)) return fail(1704, "Not a contributor: " + who);
        setList(m, "contributors", cs);
        return ok();
    }

    private Object magazines(FlapServer.Req r, boolean contributed) {
        String of = r.get("serviceUserid") != null ? r.get("serviceUserid") : r.uid;
        if (st.user(of) == null) return fail(1600, "No such user: " + of);
        return ok("magazines", ownMagazines(of, contributed, of.equals(r.uid)).stream().map(m -> st.meta(m, r.uid)).collect(Collectors.toList()));
    }

    private Object acceptInvite(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        JsonObject m = editable(r);
        if (m == null) return fail(1501, "No such magazine: " + r.get("target"));
        if (!String.valueOf(r.get("inviteToken")).equals(str(m, "inviteToken"))) return fail(1705, "This invitation is not valid");
        return addContributor(m, r.uid);
    }

    private JsonObject addContributor(JsonObject m, String uid) {
        if (!uid.equals(str(m, "author"))) addTo(m, "contributors", uid);
        addTo(st.user(uid), "follows", str(m, "remoteid"));
        return ok("section", st.meta(m, uid));
    }

    private Object communityGroups(FlapServer.Req r) {
        String of = r.get("serviceUserid") != null ? r.get("serviceUserid") : r.uid;
        return ok("communities", st.sections.values().stream().filter(s -> FlapState.flag(s, "group"))
                .filter(s -> of.equals(str(s, "author")) || list(s, "contributors").contains(of)).map(s -> st.meta(s, r.uid)).collect(Collectors.toList()));
    }

    private Object joinGroup(FlapServer.Req r) {
        if (user(r) == null) return notLoggedIn();
        JsonObject m = editable(r);
        if (m == null || !FlapState.flag(m, "group")) return fail(1501, "No such community group: " + r.get("target"));
        return addContributor(m, r.uid);
    }

    // ---- boards ----
    private JsonObject boardsOut(List<JsonObject> boards, String viewer) {
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject b : boards) {
            JsonObject m = st.meta(b, viewer);
            m.add("magazines", GSON.toJsonTree(list(b, "magazines").stream().map(st::section).filter(s -> s != null).map(s -> st.meta(s, viewer)).collect(Collectors.toList())));
            m.add("exclusions", GSON.toJsonTree(list(b, "exclusions")));
            results.add(m);
        }
        return ok("results", results);
    }

    private Object createBoard(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        List<String> subs = r.all("sections").stream().filter(id -> st.section(id) != null).collect(Collectors.toList());
        String root = r.get("rootTopicId");
        if (subs.isEmpty() && root != null && st.section(root) != null) subs.add(root);
        if (subs.isEmpty()) return fail(1800, "A board needs at least one topic");
        String boardId = st.newId("board");
        JsonObject b = obj("remoteid", "flipboard/board/" + boardId, "boardId", boardId, "feedType", "board", "service", "flipboard",
                "title", r.get("title") != null ? r.get("title") : st.displayTitle(st.section(subs.get(0))), "description", "", "author", r.uid,
                "version", 1, "rootTopic", root, "subsections", subs, "exclusions", List.of(), "magazines", List.of());
        st.sections.put(str(b, "remoteid"), b);
        addTo(u, "follows", str(b, "remoteid"));
        return boardsOut(List.of(b), r.uid);
    }

    private Object boardInfo(FlapServer.Req r) {
        List<JsonObject> boards = new ArrayList<>();
        for (String id : r.all("boardIds").isEmpty() ? r.all("boardId") : r.all("boardIds")) {
            JsonObject b = st.boardById(id);
            if (b == null) return fail(1801, "No such board: " + id);
            boards.add(b);
        }
        return boardsOut(boards, r.uid);
    }

    private Object boardList(FlapServer.Req r) {
        return boardsOut(st.sections.values().stream().filter(s -> "board".equals(str(s, "feedType")) && String.valueOf(r.uid).equals(str(s, "author")))
                .collect(Collectors.toList()), r.uid);
    }

    private Object updateBoard(FlapServer.Req r) {
        JsonObject b = st.boardById(r.get("boardId"));
        if (b == null) return fail(1801, "No such board: " + r.get("boardId"));
        if (!String.valueOf(r.uid).equals(str(b, "author"))) return fail(1502, "Only the owner can edit this board");
        if (r.get("version") != null && r.getInt("version", -1) != num(b, "version")) {
            return fail(1802, "The board has changed since version " + r.get("version"));
        }
        if (r.get("title") != null) b.addProperty("title", r.get("title"));
        if (r.get("description") != null) b.addProperty("description", r.get("description"));
        edit(b, "subsections", r.all("addSections"), r.all("removeSections"));
        edit(b, "exclusions", r.all("addExclusions"), r.all("removeExclusions"));
        edit(b, "magazines", r.all("addMagazines"), r.all("removeMagazines"));
        b.addProperty("version", num(b, "version") + 1);
        return boardsOut(List.of(b), r.uid);
    }

    private void edit(JsonObject o, String key, List<String> add, List<String> remove) {
        LinkedHashSet<String> set = new LinkedHashSet<>(list(o, key));
        set.addAll(add.stream().filter(id -> st.section(id) != null || key.equals("exclusions")).collect(Collectors.toList()));
        set.removeAll(remove);
        setList(o, key, new ArrayList<>(set));
    }

    private Object deleteBoard(FlapServer.Req r) {
        JsonObject b = st.boardById(r.get("boardId"));
        if (b == null) return fail(1801, "No such board: " + r.get("boardId"));
        if (!String.valueOf(r.uid).equals(str(b, "author"))) return fail(1502, "Only the owner can delete this board");
        st.sections.remove(str(b, "remoteid"));
        unfollowEverywhere(str(b, "remoteid"));
        return ok();
    }

    private Object customizeBoard(FlapServer.Req r) {
        JsonObject root = st.section(r.get("rootTopic"));
        if (root == null) return fail(1803, "No such topic: " + r.get("rootTopic"));
        List<JsonObject> subs = new ArrayList<>(List.of(st.topicInfo(root, true)));
        for (String id : list(root, "related")) if (st.section(id) != null) subs.add(st.topicInfo(st.section(id), false));
        return ok("groups", List.of(obj("title", "Related to " + st.displayTitle(root), "subsections", subs)));
    }

    private List<JsonObject> topics() {
        return st.sections.values().stream().filter(s -> "topic".equals(str(s, "feedType"))).collect(Collectors.toList());
    }

    private Object rootTopics(FlapServer.Req r) {
        return ok("results", topics().stream().map(t -> st.topicInfo(t, false)).collect(Collectors.toList()));
    }

    private Object recommendedBoards(FlapServer.Req r) {
        JsonObject u = user(r);
        List<String> follows = u == null ? List.of() : list(u, "follows");
        List<JsonObject> notFollowed = topics().stream().filter(t -> !follows.contains(str(t, "remoteid"))).map(t -> st.topicInfo(t, false)).collect(Collectors.toList());
        return ok("recommendedResults", notFollowed.stream().limit(5).collect(Collectors.toList()),
                "editorialResults", notFollowed.stream().skip(5).collect(Collectors.toList()),
                "boards", st.sections.values().stream().filter(s -> "board".equals(str(s, "feedType")) && !String.valueOf(r.uid).equals(str(s, "author")))
                        .map(b -> st.topicInfo(b, false)).collect(Collectors.toList()));
    }

    // ---- favourites ----
    private Object favoritesOut(JsonObject u) {
        if (u == null) return notLoggedIn();
        return ok("version", num(u, "favoritesVersion"), "results", list(u, "favorites").stream().map(st::section).filter(s -> s != null).map(s -> {
            JsonObject m = st.meta(s, str(u, "userid"));
            m.addProperty("favoriteKey", str(s, "remoteid"));
            return m;
        }).collect(Collectors.toList()));
    }

    private Object addFavorites(FlapServer.Req r, List<String> ids) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        List<String> favs = list(u, "favorites");
        for (String id : ids) {
            if (st.section(id) == null) return fail(1900, "No such section: " + id);
            if (!favs.contains(id)) favs.add(id);
        }
        if (favs.size() > MAX_FAVORITES) {
            // the home is full: the answer says so and carries the favourites as they stay
            JsonObject full = fail(1901, "You can have at most " + MAX_FAVORITES + " favorites");
            full.addProperty("maxReached", true);
            full.add("favorites", json(favoritesOut(u)));
            return full;
        }
        return saveFavorites(u, favs);
    }

    private Object saveFavorites(JsonObject u, List<String> favs) {
        setList(u, "favorites", favs);
        u.addProperty("favoritesVersion", num(u, "favoritesVersion") + 1);
        return favoritesOut(u);
    }

    private Object removeFavorites(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        List<String> favs = list(u, "favorites");
        List<String> keys = r.all("key");
        if (!favs.removeAll(keys)) return fail(1902, "Not a favorite: " + keys);
        return saveFavorites(u, favs);
    }

    private Object moveFavorite(FlapServer.Req r) {
        JsonObject u = user(r);
        if (u == null) return notLoggedIn();
        List<String> favs = list(u, "favorites");
        int from = r.getInt("fromIndex", -1), to = r.getInt("toIndex", -1);
        if (from < 0 || to < 0 || from >= favs.size() || to >= favs.size()) return fail(1903, "No favorite at that position");
        favs.add(to, favs.remove(from));
        return saveFavorites(u, favs);
    }

    // ---- links and config files ----
    private Object shorten(FlapServer.Req r) {
        String url = r.get("url") != null ? r.get("url") : r.get("sectionid");
        if (url == null) return fail(2000, "Nothing to shorten");
        if ("invite".equals(r.get("createAction"))) {
            // a magazine's invitation to contribute, from its owner or a contributor the owner lets invite; others get the plain link
            JsonObject m = st.section(url);
            if (m == null || !"magazine".equals(str(m, "feedType"))) return fail(1501, "No such magazine: " + url);
            if (r.uid.equals(str(m, "author")) || (list(m, "contributors").contains(r.uid) && FlapState.flag(m, "magazineContributorsCanInviteOthers"))) {
                url = url + "?inviteToken=" + str(m, "inviteToken");
            }
        }
        if (r.get("url") == null) url = sectionLink(url);
        String code = sha1(url).substring(0, 7);
        st.shortUrls.put(code, url);
        if ("true".equals(r.get("multipleLinks")) && r.get("oid") != null) {
            // an article's links: straight to it, and to the item's preview on Flipboard
            String preview = "https://flipboard.com/item/" + r.get("oid"), previewCode = sha1(preview).substring(0, 7);
            st.shortUrls.put(previewCode, preview);
            return ok("result", "https://flip.it/" + code, "articleDirectLink", "https://flip.it/" + code, "articlePreviewLink", "https://flip.it/" + previewCode);
        }
        return ok("result", "https://flip.it/" + code, "permalink", "https://flip.it/" + code);
    }

    private Object lengthen(FlapServer.Req r) {
        String url = String.valueOf(r.get("url"));
        String code = url.substring(url.lastIndexOf('/') + 1);
        // a link shortened here before, or a section's link (the code is its SHA-1's start)
        String longUrl = st.shortUrls.getOrDefault(code, st.sections.keySet().stream().map(FlapRoutes::sectionLink)
                .filter(link -> sha1(link).substring(0, 7).equals(code)).findFirst().orElse(null));
        if (longUrl == null) return fail(2001, "Unknown short link: " + url);
        JsonObject s = !longUrl.startsWith(SHOW_SECTION) ? null
                : st.section(java.net.URLDecoder.decode(longUrl.substring(SHOW_SECTION.length()), StandardCharsets.UTF_8).split("\\?")[0]);
        return ok("result", obj("url", longUrl, "section", s == null ? null : st.meta(s, r.uid)));
    }

    private static final String SHOW_SECTION = "flipboard://showsection/";

    /** The link that opens a section (its id, with an invite's token) in the app, as FlipboardUrlHandler reads it. */
    static String sectionLink(String id) {
        return SHOW_SECTION + java.net.URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private Object staticFile(String name) {
        JsonElement file = st.config.get(name);
        return file == null ? null : file;
    }
}
