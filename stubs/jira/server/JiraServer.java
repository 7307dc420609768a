// Stand-in for the Jira REST API (v2) that the bug report (flipboard.jira.JiraClient) calls, which can't be had.
// A small HTTP server on loopback holding its users and issues in memory: user search, issue creation and
// attachments, each answer computed from that state and the request. The app's "jira_baseurl" setting points at it.
package jira.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JiraServer {
    private static final String API = "/rest/api/2/";
    private static final Pattern ATTACHMENTS = Pattern.compile(API + "issue/([A-Z]+-\\d+)/attachments");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** The projects and their keys (the bug report's areas name these ids). */
    private static final Map<String, String> PROJECTS = Map.of("13570", "AND", "10042", "CONT");
    private static final Set<String> ISSUE_TYPES = Set.of("1", "2", "3");

    private final Gson gson = new Gson();
    private final Map<String, String> users = new LinkedHashMap<>();
    /** Issues by key: the created fields, and "attachments" (file name to size). */
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    private HttpServer http;

    public JiraServer() {
        users.put("5b10a2844c20165700ede21g", "Ada Lindqvist");
        users.put("5b10ac8d82e05b22cc7d4ef5", "Bruno Adeyemi");
        users.put("5c6f1e3a7b2d4e0012ab34cd", "Chen Wei");
    }

    public synchronized JiraServer start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
        }
        return this;
    }

    /** e.g. http://127.0.0.1:41235/rest/api/2/ (the app's "jira_baseurl" setting). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    /** The issue with [key] as created, with its "attachments", or null. */
    public synchronized JsonObject getIssue(String key) {
        return issues.get(key);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Object answer;
        int status = 200;
        synchronized (this) {
            Matcher attach = ATTACHMENTS.matcher(path);
            if (path.equals(API + "user/search") && ex.getRequestMethod().equals("GET")) {
                answer = searchUsers(query(ex.getRequestURI().getRawQuery()).getOrDefault("query", ""));
            } else if (path.equals(API + "issue") && ex.getRequestMethod().equals("POST")) {
                JsonObject created = createIssue(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                if (created.has("errors")) status = 400; else status = 201;
                answer = created;
            } else if (attach.matches() && ex.getRequestMethod().equals("POST")) {
                JsonObject issue = issues.get(attach.group(1));
                if (issue == null) {
                    status = 404;
                    answer = errors("Issue does not exist: " + attach.group(1));
                } else if (!"no-check".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
                    status = 403;
                    answer = errors("XSRF check failed");
                } else {
                    answer = addAttachments(issue, ex.getRequestHeaders().getFirst("Content-Type"), body);
                }
            } else {
                status = 404;
                answer = errors("No such resource: " + path);
            }
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonArray searchUsers(String query) {
        JsonArray found = new JsonArray();
        String q = query.toLowerCase(Locale.ROOT);
        users.forEach((id, name) -> {
            if (!q.isEmpty() && name.toLowerCase(Locale.ROOT).contains(q)) {
                JsonObject user = new JsonObject();
                user.addProperty("accountId", id);
                user.addProperty("displayName", name);
                user.add("avatarUrls", new JsonObject());
                found.add(user);
            }
        });
        return found;
    }

    private JsonObject createIssue(JsonObject issue) {
        JsonObject fields = issue.has("fields") ? issue.getAsJsonObject("fields") : new JsonObject();
        List<String> problems = new ArrayList<>();
        String project = id(fields, "project");
        if (!PROJECTS.containsKey(project)) problems.add("project: valid project is required");
        if (!ISSUE_TYPES.contains(id(fields, "issuetype"))) problems.add("issuetype: valid issue type is required");
        if (!users.containsKey(id(fields, "reporter"))) problems.add("reporter: the reporter is not a user");
        if (!fields.has("summary") || fields.get("summary").getAsString().isBlank()) problems.add("summary: You must specify a summary of the issue.");
        if (!problems.isEmpty()) return errors(String.join("; ", problems));
        long inProject = issues.keySet().stream().filter(k -> k.startsWith(PROJECTS.get(project) + "-")).count();
        String key = PROJECTS.get(project) + "-" + (inProject + 1);
        JsonObject stored = fields.deepCopy();
        stored.add("attachments", new JsonObject());
        issues.put(key, stored);
        JsonObject created = new JsonObject();
        created.addProperty("id", String.valueOf(10000 + issues.size()));
        created.addProperty("key", key);
        return created;
    }

    /** Keeps each part of the multipart body under its file name; answers the attachments made. */
    private JsonArray addAttachments(JsonObject issue, String contentType, byte[] body) {
        JsonArray made = new JsonArray();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return made;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FILENAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (!name.find()) continue;
            int size = part.length() - headersEnd - 4 - (part.endsWith("\r\n") ? 2 : 0);
            issue.getAsJsonObject("attachments").addProperty(name.group(1), size);
            JsonObject attachment = new JsonObject();
            attachment.addProperty("filename", name.group(1));
            attachment.addProperty("size", size);
            made.add(attachment);
        }
        return made;
    }

    private static String id(JsonObject fields, String field) {
        return fields.has(field) && fields.get(field).isJsonObject() && fields.getAsJsonObject(field).has("id")
                ? fields.getAsJsonObject(field).get("id").getAsString() : null;
    }

    private static JsonObject errors(String message) {
        JsonObject error = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        error.add("errorMessages", messages);
        error.add("errors", new JsonObject());
        return error;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
