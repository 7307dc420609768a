/*
 * Builds URLs for the Flap web API and runs one-shot request objects against it, reporting results
 * through the callback interfaces declared here. Each public entry point creates a request, stores
 * its arguments in a start-style method and calls submit. submit moves run onto an RxJava io
 * thread, where run builds the URL with buildApiUrl, executes it synchronously on the shared
 * OkHttp client and parses the JSON reply. buildApiUrl joins the mutable baseUrl, which comes from
 * preferences and is updated by a preference listener, with device, locale and account parameters,
 * then appends per-request pairs through appendQueryParams, where Boolean entries act as guards.
 * Map-based replies count as success only for HTTP 200 with a true success flag, and only
 * RetryingRequest retries server errors.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.experiments.Experiments;
import app.experiments.core.startup.AppInitializer;
import app.json.JsonParser;
import core.util.HttpUtil;
import app.util.MathUtil;
import app.util.ScreenUtil;
import app.util.StringFormatter;
import app.util.rx.SimpleObserver;

import flipboard.app.LocaleSettings;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.RootTopicsResponse;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.util.FlipLogger;
import flipboard.util.ShareUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * FlapClient performs web requests to the Flap web api and dispatches the
 * results of those requests in callbacks.
 */
public class FlapClient {

    /**
     * Shared by the request classes; caught exceptions are logged here with their stack traces,
     * except in MarkReadRequest, which reports only the message.
     */
    public static final FlipLogger log = FlipLogger.getOrCreate("flap");
    /**
     * Read once from the manager during construction and never reassigned here.
     */
    public final String sessionId;
    /**
     * Supplies the udid, tuuid and shared preferences that go into every built URL.
     */
    private final FlipboardManager service = FlipboardManager.getInstance();
    final Context context;
    /**
     * Prefix of every URL from buildApiUrl. It is read each time a URL is built, and requests
     * build their URL inside run, so a change also affects requests already submitted whose run
     * has not started yet.
     */
    private String baseUrl;

    /**
     * Loads the base URL from the private flipboard_settings preferences, replaces an unparseable
     * value with the default, and keeps listening for later edits of that key.
     */
    FlapClient(Context context) {
        this.context = context;
        sessionId = FlipboardManager.getInstance().getSessionId();
        SharedPreferences sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        baseUrl = sharedPreferences.getString("server_baseurl", "https://api.backend.example");
        // HttpUrl.parse returns null for a string that is not a well-formed http or https URL; in
        // that case a toast warns the user and the default is used.
        if (HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(FlipboardManager.getInstance().getAppContext(), "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = "https://api.backend.example";
        }
        // The listener passes any new value for server_baseurl to setBaseUrl, re-reading with the
        // same default if the key has been removed.
        sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("server_baseurl")) {
                    setBaseUrl(sharedPreferences.getString("server_baseurl", "https://api.backend.example"));
                }
            }
        });
    }

    /**
     * Only builds the URL and sends nothing. loginService and entrypoint are appended after the
     * common parameters, and a null entryPoint is dropped by appendQueryParams.
     */
    public String buildLoginUrl(UserSession account, String serviceId, String entryPoint) {
        return buildApiUrl("/v1/users/services", account, "loginService", serviceId, "entrypoint", entryPoint);
    }

    /**
     * Same as buildLoginUrl plus subscribe=true, placed between loginService and entrypoint in the
     * query.
     */
    public String buildSubscribeLoginUrl(UserSession account, String serviceId, String entryPoint) {
        return buildApiUrl("/v1/users/services", account, "loginService", serviceId, "subscribe", true, "entrypoint", entryPoint);
    }

    /** The root topics that boards are built around. */
    public Observable<RootTopicsResponse> fetchRootTopics() {
        // Unlike the request classes below, this goes through the network layer's observable, so
        // threading and parsing are decided there.
        return service.getFlapNetwork().getRootTopics();
    }

    /**
     * Stores the value as given and affects URLs built afterwards.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    /**
     * Sends an already complete URL through RetryingRequest with body parsing off, so a 200 reply
     * is closed unread and only failures reach onError.
     */
    public class RawRequest extends RetryingRequest {
        String url;

        RawRequest(UserSession account) {
            super(account, false);
        }

        /**
         * The URL is stored before submit because run, on the background thread, reads it back
         * through getUrl.
         */
        public RawRequest send(String url) {
            this.url = url;
            submit();
            return this;
        }

        @Override
        protected String getUrl() {
            return url;
        }

    }

    /**
     * Results are delivered on the background thread that ran the request, not on the thread that
     * started it.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(String message);
    }

    /**
     * Typed form of Callback used by ListsRequest for parsed section lists.
     */
    public interface SectionListCallback extends Callback<SectionListResult> {
    }

    /** A call on a service's behalf; [onFailure] when the service wants the user to sign in again. */
    public interface ServiceCallback extends Callback<Map<String, Object>> {
        void onFailure(String service, String message);
    }

    /**
     * Sends every error through onFailure. Generic errors and maintenance both use error code 1100
     * and API code -1 and differ only in the message, so subclasses implement just onFailure and
     * onSuccess.
     */
    public abstract static class LoginCallback implements Callback<UserInfo> {
        public abstract void onFailure(int errorCode, int apiErrorcode, String errormessage);

        @Override
        public void onError(String message) {
            onFailure(1100, -1, message);
        }

        public void onMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }
    }

    /**
     * Fire and forget. The callback may be null here, because RemoveServiceRequest checks it
     * before each use.
     */
    public void removeService(UserSession account, String service, Callback<Map<String, Object>> callback) {
        new RemoveServiceRequest(account).start(service, callback);
    }

    /**
     * Removes a linked service from the account. Unlike requests that use deliverRequest, it
     * tolerates a null callback.
     */
    private class RemoveServiceRequest extends ApiRequest {
        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceRequest(UserSession account) {
            super(account);
        }

        public RemoveServiceRequest start(String service, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            submit();
            return this;
        }

        /**
         * A 200 reply with success true goes to onSuccess. A 200 reply with success false goes to
         * onError with the server's errormessage, which may be null. Any other status goes to
         * onError with the HTTP reason phrase.
         */
        @Override
        protected void run() {
            String url = buildApiUrl("/v1/flipboard/removeService", account, "service", service);
            log.debug("Flap removeService: %s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                Response response = client.newCall(builder.build()).execute();
                if (callback != null) {
                    if (response.code() == 200) {
                        Map<String, Object> map = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), Map.class);
                        if (map != null) {
                            if (MathUtil.getBoolean(map, "success", false)) {
                                callback.onSuccess(map);
                            } else {
                                callback.onError(MathUtil.getString(map, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here, so failures during the call or while reading
                // the stream are reported, and the callback is still released in finally.
                log.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                // Dropping the callback after one delivery means running this same object again
                // would report nothing.
                callback = null;
            }
        }
    }

    /**
     * Template for login calls. A subclass supplies getUrl, which may also fill postData, and run
     * then performs the call and maps the UserInfo reply onto a LoginCallback.
     */
    private abstract class LoginRequest extends ApiRequest {
        LoginCallback callback;
        /** Form data sent as the request's body, where the URL must not carry it (a password). */
        String postData;

        LoginRequest(UserSession account) {
            super(account);
        }

        /**
         * Must be called before submit, because performLogin calls the callback without a null
         * check.
         */
        void setCallback(LoginCallback callback) {
            this.callback = callback;
        }

        protected abstract String getUrl();

        @Override
        protected void run() {
            // getUrl runs before performLogin because XAuthRequest fills postData inside getUrl,
            // and performLogin reads it afterwards.
            String url = getUrl();
            performLogin(url);
        }

        protected void performLogin(String url) {
            log.debug("flap: login request");
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // With postData the request becomes a form POST; without it the builder is left as
                // OkHttp's default GET.
                if (postData != null) {
                    builder.post(RequestBody.create(postData.getBytes(), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")));
                }
                Response response = client.newCall(builder.build()).execute();
                int code = response.code();
                if (code == 200) {
                    UserInfo info = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), UserInfo.class);
                    // A reply that parses to nothing is reported through onError, which
                    // LoginCallback turns into onFailure with code 1100.
                    if (info == null) {
                        callback.onError("Unexpected null response from flap");
                    } else if (!info.success) {
                        // Passes the server errorcode, the loginDetails error or -1 when details
                        // are missing, and the message or an empty string, so this branch never
                        // hands onFailure a null message.
                        callback.onFailure(info.errorcode, info.loginDetails != null ? info.loginDetails.error : -1, info.errormessage != null ? info.errormessage : "");
                    } else {
                        // Server experiments are saved before onSuccess runs, so the callback
                        // already sees them.
                        Experiments.saveServerExperiments(info.experiments);
                        // When the reply nests the user under userInfo, that inner object is
                        // delivered; otherwise the outer reply itself is passed on.
                        callback.onSuccess(info.userInfo != null ? info.userInfo : info);
                    }
                } else if (code == 418) {
                    callback.onMaintenance();
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Released after one delivery, as in the other callback-holding requests.
                callback = null;
            }
        }
    }


    /**
     * Username and password login against the service in config, or against the config's own
     * authentication endpoint when it has one.
     */
    public class XAuthRequest extends LoginRequest {
        String username;
        String password;
        ConfigService config;

        XAuthRequest(UserSession account, ConfigService config) {
            super(account);
            this.config = config;
        }

        /**
         * Sets the callback before submit, because run may start at once on the io thread and call
         * it.
         */
        XAuthRequest start(String username, String password, LoginCallback callback) {
            setCallback(callback);
            this.username = username;
            this.password = password;
            submit();
            return this;
        }

        @Override
        protected String getUrl() {
            // The query key for the user name comes from config, URL-encoded, and otherwise
            // defaults to username; for example, a config key of email produces &email= followed
            // by the encoded name.
            String usernameKey = config.authenticationUserNameKey != null ? HttpUtil.urlEncode(config.authenticationUserNameKey) : "username";
            // The password goes into the POST body rather than the URL, and this assignment is the
            // reason getUrl must run before performLogin.
            postData = "password=" + HttpUtil.urlEncode(password);
            // With a custom endpoint the path is replaced and no loginService pair is sent.
            if (config.authenticationEndPoint != null) {
                return buildApiUrl("/" + HttpUtil.urlEncode(config.authenticationEndPoint), account,
                        usernameKey, username);
            }
            // The default endpoint also identifies the service through loginService=config.id.
            return buildApiUrl("/v1/users/xauthLogin", account,
                    usernameKey, username, "loginService", config.id);
        }
    }
    /**
     * Removes one item from a magazine, identified by both its source url and its oid.
     */
    public class RemoveItemRequest extends ApiRequest {
        private String magazineTarget;
        private String itemId;
        private String itemUrl;
        Callback<Map<String, Object>> callback;

        RemoveItemRequest(UserSession account) {
            super(account);
        }

        /**
         * The item must be non-null. Its title is read for the log, and its id and source URL are
         * copied here, so run uses the values from start time.
         */
        public RemoveItemRequest start(String magazineTarget, FeedItem item, Callback<Map<String, Object>> callback) {
            log.debug("Removin item %s from magazine %s", item.getTitle(), magazineTarget);
            this.magazineTarget = magazineTarget;
            this.itemId = item.getId();
            this.itemUrl = item.getSourceURL();
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // A null itemUrl or itemId is dropped from the query by appendQueryParams rather than
            // sent empty.
            String url = buildApiUrl("/v1/social/destroy", account, "url", itemUrl, "oid", itemId, "target", magazineTarget);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }
    /**
     * Sets or clears a magazine's cover through the generic editMagazine key/value call.
     */
    private class PromoteCoverRequest extends ApiRequest {
        private String target;
        private FeedItem coverItem;
        Callback<Map<String, Object>> callback;

        PromoteCoverRequest(UserSession account) {
            super(account);
        }

        public PromoteCoverRequest start(String target, FeedItem coverItem, Callback<Map<String, Object>> callback) {
            // coverItem may be null, which means sending an empty cover id, so logging is guarded.
            if (coverItem != null && coverItem.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", coverItem.getTitle(), target);
            }
            this.target = target;
            this.coverItem = coverItem;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url;
            // With no cover item, the request sends key=coverItemId with an empty value.
            if (coverItem == null) {
                url = buildApiUrl("/v1/curator/editMagazine", account, "target", target, "key", "coverItemId", "value", "");
            } else {
                String imageURL = coverItem.getImageUrl();
                // Keys and values line up by position. When imageURL is non-null the query gets
                // key=coverItemId&key=imageURL&value=<id>&value=<imageURL>. When it is null, both
                // guards skip their pair, leaving key=coverItemId&value=<id>.
                url = buildApiUrl("/v1/curator/editMagazine", account,
                        "target", target,
                        "key", "coverItemId", imageURL != null,
                        "key", "imageURL", "value", coverItem.getId(), imageURL != null,
                        "value", imageURL);
            }
            log.debug("flap.editMagazine: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }

    /**
     * Removes one contributor from a magazine, using the shared deliverRequest path.
     */
    private class RemoveContributorRequest extends ApiRequest {
        private String target;
        private String contributorId;
        Callback<Map<String, Object>> callback;

        RemoveContributorRequest(UserSession account) {
            super(account);
        }

        public RemoveContributorRequest start(String target, String authorId, Callback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", authorId, target);
            this.target = target;
            this.callback = callback;
            this.contributorId = authorId;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/curator/removeContributor", account, "target", target, "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }

    /**
     * Sends several magazine settings in one editMagazine call as parallel key and value lists.
     */
    class EditMagazineRequest extends ApiRequest {
        private String target;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean contributorsCanInviteOthers;
        Callback<Map<String, Object>> callback;

        EditMagazineRequest(UserSession account) {
            super(account);
        }

        public EditMagazineRequest start(String target, MagazineVisibility visibility, String title, String description,
                                         String category, boolean contributorsCanInviteOthers, Callback<Map<String, Object>> callback) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", target, title, description, visibility, category);
            this.target = target;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInviteOthers = contributorsCanInviteOthers;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // Every key has a matching value in the same order, and each guard drops a key
            // together with its value. For example, with description null and category set, the
            // keys are visibility, title, invite flag and category, and the values follow in the
            // same order.
            String url = buildApiUrl("/v1/curator/editMagazine", account, "target", target,
                    "key", "magazineVisibility",
                    "key", "title",
                    description != null, "key", "description",
                    "key", "magazineContributorsCanInviteOthers",
                    category != null, "key", "magazineCategory",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    "value", contributorsCanInviteOthers,
                    category != null, "value", category);
            log.debug("flap.editMagazine: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }

    /**
     * Exchanges an OAuth token through the shared executeRequest path, so it answers in the same
     * way as deliverRequest.
     */
    public class ConvertTokenRequest extends ApiRequest {
        private String token;
        Callback<Map<String, Object>> callback;

        ConvertTokenRequest(UserSession account) {
            super(account);
        }

        public ConvertTokenRequest start(String token, Callback<Map<String, Object>> callback) {
            log.debug("converting oauth token");
            this.token = token;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // A null token is omitted from the query by appendQueryParams.
            String url = buildApiUrl("/v1/users/convertToken", account, "token", token);
            log.debug("flap.convertToken");
            executeRequest(callback, url, this, true);
        }
    }

    /**
     * Fetches an API token for the given client_id; the reply map reaches onSuccess only when its
     * success flag is true.
     */
    private class ApiTokenRequest extends ApiRequest {
        String clientId;
        Callback<Map<String, Object>> callback;

        ApiTokenRequest(UserSession account) {
            super(account);
        }

        public ApiTokenRequest start(String clientId, Callback<Map<String, Object>> callback) {
            log.debug("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/users/getApiToken", account, "client_id", clientId);
            log.debug("flap.geAPIToken: url=%s", url);
            executeRequest(callback, url, this, true);
        }
    }

    /**
     * Deletes a magazine by its target id through deliverRequest.
     */
    public class DeleteMagazineRequest extends ApiRequest {
        private String target;
        Callback<Map<String, Object>> callback;

        DeleteMagazineRequest(UserSession account) {
            super(account);
        }

        public DeleteMagazineRequest start(String target, Callback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", target);
            this.target = target;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/curator/destroyMagazine", account, "target", target);
            log.debug("flap.deleteMagazine: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }

    /**
     * Creates a magazine. Any null among description, category and link is dropped from the query
     * rather than sent empty.
     */
    public class CreateMagazineRequest extends ApiRequest {
        private String title;
        private String description;
        private MagazineVisibility visibility;
        Callback<Map<String, Object>> callback;
        private String category;
        private String link;

        CreateMagazineRequest(UserSession account) {
            super(account);
        }

        public CreateMagazineRequest start(String title, String description, MagazineVisibility visibility, String category,
                                           String link, Callback<Map<String, Object>> callback) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // visibility is appended through its toString, and link carries the referredBy
            // argument of createMagazine.
            String url = buildApiUrl("/v1/curator/createMagazine", account, "magazineVisibility", visibility, "title", title, "description",
                    description, "magazineCategory", category, "link", link);
            log.debug("flap.createMagazine: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }

    /**
     * Base of all requests. It holds the account whose uid goes into the URL, and submit hands run
     * to an io worker so callers never block on the network.
     */
    public abstract static class ApiRequest {
        final UserSession account;

        protected ApiRequest(UserSession account) {
            this(account, false);
        }
        protected ApiRequest(UserSession account, boolean isNotification) {
            this.account = account;
        }

        /**
         * Observable.just emits this request once, and subscribeOn moves that emission, and so
         * run, onto a Schedulers.io thread. submit returns before the request starts, and calling
         * it twice runs the request twice.
         */
        public void submit() {
            Observable.just(this)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SimpleObserver<ApiRequest>() {
                        @Override
                        public void onValue(ApiRequest request) {
                            ApiRequest.this.run();
                        }
                    });
        }

        /**
         * Run this request
         */
        protected abstract void run();
    }

    /**
     * A request that retries 5xx replies with a growing delay and reports through overridable
     * hooks instead of a Callback.
     */
    public abstract class RetryingRequest extends ApiRequest {

        /**
         * When true, run leaves out the form Content-Type and ab_test headers. It has to be set
         * before submit, since run reads it on another thread.
         */
        public boolean rawMode = false;
        /**
         * When false, a 200 reply is closed unread and neither onObject nor onError is called.
         */
        private final boolean parseBody;

        RetryingRequest(UserSession account, boolean parseBody) {
            super(account);
            this.parseBody = parseBody;
        }

        protected abstract String getUrl();

        /**
         * Empty by default, so a subclass that does not override it hears nothing about failures.
         */
        protected void onError(String message) {
        }

        /**
         * Called only for a 200 reply when parseBody is true and the body parses to a non-null
         * object.
         */
        protected void onObject(FlintObject obj) {
        }

        @Override
        protected void run() {
            String url = getUrl();
            // attempt counts replies received and timeout is the next wait in milliseconds; both
            // drive the 5xx retry below.
            int attempt = 1;
            int timeout = 1000;
            while (true) {
                try {
                    log.debug("URL %s", url);
                    Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                    builder.url(url);
                    if (!rawMode) {
                        builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        Headers.Builder abBuilder = new Headers.Builder();
                        // The experiment ids are comma-separated, and each becomes its own ab_test
                        // header; for example, "a,b" gives two headers.
                        String ids = Experiments.getExperimentIds();
                        if (!MathUtil.isEmpty(ids)) {
                            for (String id : ids.split(",")) {
                                abBuilder.add("ab_test", id);
                            }
                            builder.headers(abBuilder.build());
                        }
                    }
                    // The User-Agent is sent in raw mode too, and only when the first user agent
                    // is non-null.
                    String currentUserAgent = ScreenUtil.getUserAgents(context).first;
                    if (currentUserAgent != null) {
                        builder.header("User-Agent", ShareUtil.buildUserAgent(currentUserAgent));
                    }
                    Response response = FlipboardManager.getInstance().getNetworkManager().getClient().newCall(builder.build()).execute();
                    // The counter moves only after a reply arrives. An exception from execute
                    // skips it and goes straight to the catch, which ends the loop without
                    // retrying.
                    attempt++;
                    try {
                        // Only a 5xx reply is retried, at most three requests in all. First 503:
                        // attempt 2, wait 1000 ms. Second 503: attempt 3, wait 2000 ms. Third 503:
                        // attempt 4 fails the check and falls through to onError.
                        if ((response.code() >= 500 && response.code() < 600) && attempt <= 3) {
                            try {
                                log.info("RETRY attempt %s after %s ms: %s", attempt, timeout, url);
                                Thread.sleep(timeout);
                                timeout *= 2;
                            } catch (Throwable t) {
                                try {
                                    FlipLogger.MAIN.warnThrowable(t);
                                } catch (Throwable ignored) {
                                }
                            }
                            // Nada, just retry.
                            continue;
                        } else if (response.code() == 200) {
                            // Without parseBody a 200 reply needs no handling beyond closing it.
                            if (parseBody) {
                                FlintObject obj = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), FlintObject.class);
                                if (obj != null) {
                                    onObject(obj);
                                } else {
                                    onError("Unexpected null response from " + url);
                                }
                            }
                        } else {
                            // Covers every other status, including a 5xx reply once the retries
                            // are used up.
                            onError("Unexpected response: " + response.message());
                        }
                    } finally {
                        // This runs on every path, including the retry continue, so each attempt's
                        // response is closed before the next call.
                        response.close();
                    }
                } catch (Exception e) {
                    log.errorThrowable(e);
                    onError("unexpected exception: " + e);
                }
                // Leaves after one pass; only the 5xx branch loops, through continue.
                break;
            }
        }
    }

    /**
     * The shared path for plain map-returning calls.
     */
    void deliverRequest(Callback<Map<String, Object>> callback, String url, ApiRequest request) {
        executeRequest(callback, url, request, false);
    }

    /**
     * Runs synchronously on the caller's thread, which is the request's io thread. The callback is
     * called without a null check, so callers must pass one.
     */
    void executeRequest(Callback<Map<String, Object>> callback, String url, ApiRequest request, boolean isLoginRequest) {
        try {
            OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
            Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
            builder.url(url);
            builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            Response response = client.newCall(builder.build()).execute();
            if (response.code() == 200) {
                Map<String, Object> map = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), Map.class);
                if (map != null) {
                    if (MathUtil.getBoolean(map, "success", false)) {
                        // Only a 200 reply whose success flag is true reaches onSuccess; the whole
                        // reply map is handed over.
                        callback.onSuccess(map);
                    } else {
                        // The server's errormessage is passed as is and may be null when the reply
                        // omits it.
                        callback.onError(MathUtil.getString(map, "errormessage", null));
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            } else {
                // Any status other than 200 reports the HTTP reason phrase, and the body is not
                // read.
                callback.onError("Unexpected response from flap: " + response.message());
            }
        } catch (IOException e) {
            log.errorThrowable(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Likes or unlikes an item. The itemId field holds the whole FeedItem, whose activity id is
     * sent as oid.
     */
    private class LikeRequest extends ApiRequest {
        final FeedItem itemId;
        boolean like;
        ServiceCallback callback;

        LikeRequest(UserSession account, Section section, FeedItem item) {
            super(account);
            this.itemId = item;
        }

        public LikeRequest start(boolean like, ServiceCallback callback) {
            this.like = like;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String action;
            // The flag picks the endpoint: /v1/social/like or /v1/social/unlike.
            if (like) {
                action = "like";
            } else {
                action = "unlike";
            }
            // The item must be non-null, because its activity id is read here inside run.
            String url = buildApiUrl("/v1/social/" + action, account, "oid", itemId.getItemActivityId());
            log.debug("flap.%s: url=%s", action, url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                Response response = client.newCall(builder.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (MathUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            String actionStr = MathUtil.getString(map, "action", null);
                            String errorMessage = MathUtil.getString(map, "errormessage", null);
                            // A failure with no errormessage calls neither onFailure nor onError,
                            // so the caller gets no result for that case.
                            if (errorMessage != null) {
                                // When the server asks for relogin, onFailure receives the service
                                // name so the caller can prompt for sign-in again; any other
                                // failure goes to onError.
                                if (actionStr != null && actionStr.equals("relogin")) {
                                    callback.onFailure(MathUtil.getString(map, "service", null), errorMessage);
                                } else {
                                    callback.onError(MathUtil.getString(map, "errormessage", null));
                                }
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    public interface CommentaryCallback extends Callback<CommentaryResult> {
    }

    /**
     * Fetches commentary, or likes when fetchLikes supplies another endpoint, for a batch of item
     * ids.
     */
    private class CommentaryRequest extends ApiRequest {

        List<String> oids;
        CommentaryCallback callback;
        private String endpoint = "/v1/social/commentary";
        private String pageKey;

        private CommentaryRequest(UserSession account) {
            super(account);
        }

        /**
         * Uses the commentary endpoint with no page key.
         */
        public CommentaryRequest start(List<String> itemIds, CommentaryCallback callback) {
            start(itemIds, "/v1/social/commentary", null, callback);
            return this;
        }
        
        /**
         * Any endpoint path and page key may be supplied, as fetchLikes does for /v1/social/likes.
         */
        public CommentaryRequest start(List<String> itemIds, String endpoint, String pageKey, CommentaryCallback callback) {
            this.oids = itemIds;
            this.callback = callback;
            this.endpoint = endpoint;
            this.pageKey = pageKey;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // The oid list becomes repeated parameters; for example, ["a","b"] adds &oid=a&oid=b.
            // A null pageKey is left out.
            String url = buildApiUrl(endpoint, account, "oid", oids, "pageKey", pageKey);
            log.debug("flap.commentary: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                Response response = client.newCall(builder.build()).execute();
                if (response.code() == 200) {
                    CommentaryResult result = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), CommentaryResult.class);
                    // The parsed result is passed on without a success check, just as the parser
                    // returns it.
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Each suggestion type carries the API path its request is sent to.
     */
    public enum FollowSuggestionType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowSuggestionType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Requests follow suggestions, either paged or derived from hashed email addresses.
     */
    private class FollowListRequest extends ApiRequest {
        public String serviceUserId;
        // If suggestionType is SUGGESTED_FOLLOWERS_FROM_EMAIL,
        // follow user id suggestions will be based on these email addresses.
        public List<String> emails;
        public FollowSuggestionType suggestionType;
        /**
         * Used unless the caller passes a non-empty service.
         */
        public String service = "flipboard";
        public boolean showStaffPicks;
        Callback<Map<String, Object>> callback;
        public String pageKey;

        FollowListRequest(UserSession account) {
            super(account);
        }

        /**
         * type must be non-null, because run reads suggestionType.endpoint.
         */
        void start(String serviceUserId, String pageKey, FollowSuggestionType type, boolean showStaffPicks, String service,
                Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.suggestionType = type;
            this.showStaffPicks = showStaffPicks;
            if (!MathUtil.isEmpty(service)) {
                this.service = service;
            }

            this.callback = callback;
            submit();
        }

        /**
         * pageKey stays null and is omitted, while showStaffPicks stays false and is still sent as
         * showStaffPicks=false.
         */
        void startWithEmails(String serviceUserId, List<String> emails, String service,
                Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            this.suggestionType = FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            
            if (!MathUtil.isEmpty(service)) {
                this.service = service;
            }

            this.callback = callback;
            submit();
        }

        @Override
        protected void run() {
            List<String> hashed = null;
            if (emails != null) {
                hashed = new ArrayList<>();
                for (String email : emails) {
                    // Each address is lowercased and has "friend" appended before hashing, so case
                    // variants give the same hash; only the hashes reach the URL, under the key
                    // email.
                    hashed.add(MathUtil.hash(email.toLowerCase() + "friend"));
                }
            }
            // showStaffPicks sits in a value position, so appendQueryParams appends it as text
            // rather than reading it as a guard.
            String url = buildApiUrl(suggestionType.endpoint, account, "pageKey", pageKey, "service", service,
                    "serviceUserid", serviceUserId, "email", hashed, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);
            deliverRequest(callback, url, this);
        }
    }

    /**
     * Shares an item identified by its social id and service.
     */
    private class ShareRequest extends ApiRequest {

        Callback<Map<String, Object>> callback;
        final FeedItem item;

        ShareRequest(UserSession account, Section section, FeedItem item) {
            super(account);
            this.item = item;
        }

        public ShareRequest start(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/social/share", account, "oid", item.getSocialId(), "service", item.getService());
            log.debug("flap.share: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                Response response = client.newCall(builder.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (MathUtil.getBoolean(map, "success", false)) {
                            // The ad share metric is logged only after a successful share, before
                            // onSuccess runs.
                            AdMetricValues metricValues = item.getAdMetricValues();
                            if (metricValues != null) {
                                AdManager2.logAdMetric(metricValues.getShare(), null, false, false);
                            }
                            callback.onSuccess(map);
                        } else {
                            callback.onError(MathUtil.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches a section list from a path supplied by the caller.
     */
    private class ListsRequest extends ApiRequest {

        SectionListCallback callback;
        String path;
        String pageKey;

        ListsRequest(UserSession account) {
            super(account);
        }

        public ListsRequest start(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // The path is given without a leading slash, which is added here; fetchLists passes
            // config.subsectionMethodName.
            String url = buildApiUrl("/" + path, account, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", url);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                Response response = client.newCall(builder.build()).execute();
                if (response.code() == 200) {
                    SectionListResult result = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), SectionListResult.class);
                    // As in CommentaryRequest, the parsed result is passed on without a success
                    // check.
                    callback.onSuccess(result);
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Returns a request that has already been submitted, so the caller may keep a reference but
     * does not need to start it.
     */
    public XAuthRequest xauthLogin(UserSession account, ConfigService config, String username, String password, LoginCallback callback) {
        XAuthRequest req = new XAuthRequest(account, config);
        req.start(username, password, callback);
        return req;
    }

    public DeleteMagazineRequest deleteMagazine(UserSession account, String target, Callback<Map<String, Object>> callback) {
        DeleteMagazineRequest req = new DeleteMagazineRequest(account);
        req.start(target, callback);
        return req;
    }

    public void requestApiToken(UserSession account, String clientId, Callback<Map<String, Object>> callback) {
        new ApiTokenRequest(account).start(clientId, callback);
    }

    public void likeItem(UserSession account, boolean like, Section section, FeedItem item, ServiceCallback callback) {
        new LikeRequest(account, section, item).start(like, callback);
    }

    public RemoveItemRequest removeItemFromMagazine(UserSession account, String magazineTarget, FeedItem item,
                                                    Callback<Map<String, Object>> callback) {
        RemoveItemRequest req = new RemoveItemRequest(account);
        req.start(magazineTarget, item, callback);
        return req;
    }

    /**
     * config must be non-null, because its subsectionMethodName becomes the request path.
     */
    public void fetchLists(UserSession account, ConfigService config, String pageKey, SectionListCallback callback) {
        new ListsRequest(account).start(config.subsectionMethodName, pageKey, callback);
    }

    public void fetchCommentary(UserSession account, List<String> oids, CommentaryCallback callback) {
        new CommentaryRequest(account).start(oids, callback);
    }

    /**
     * Appends device and locale parameters to an arbitrary template, with no baseUrl, uid path
     * segment or jobid. The template must carry no query of its own, because a ? is added here.
     */
    public String buildUrlWithDeviceInfo(String urlTemplate, UserSession account, Object... args) {
        StringBuilder url = new StringBuilder(128);
        url.append(urlTemplate);

        String localeString = LocaleSettings.getLocale();
        String langString = resolveLanguageTag(Locale.getDefault().getLanguage(), localeString);

        url.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                service.getUdid(), service.getTuuid(), FlipboardManager.getInstance().getAppInfo().getVersion(),
                HttpUtil.urlEncode(FlipboardManager.getInstance().getAppInfo().getDeviceName()),
                HttpUtil.urlEncode(langString), HttpUtil.urlEncode(localeString),
                FlipboardManager.getInstance().getScreenSizeInches()));
        // account must be non-null; userid is added only when the account does not need a
        // Flipboard login.
        if (!account.needsFlipboardLogin()) {
            url.append("&userid=");
            url.append(account.uid);
        }

        return url.toString();
    }

    public void fetchLikes(UserSession account, List<String> oids, String pageKey, CommentaryCallback callback) {
        new CommentaryRequest(account).start(oids, "/v1/social/likes", pageKey, callback);
    }

    /**
     * Uses the manager's current user as the account instead of taking one from the caller.
     */
    public void followList(String serviceUserId, String pageKey, FollowSuggestionType type, boolean showStaffPicks,
            String service, Callback<Map<String, Object>> callback) {
        new FollowListRequest(FlipboardManager.getInstance().getUser()).start(serviceUserId, pageKey, type, showStaffPicks, service,
                callback);
    }

    public void followListByEmails(String serviceUserId, List<String> emails, String service,
            Callback<Map<String, Object>> callback) {
        new FollowListRequest(FlipboardManager.getInstance().getUser()).startWithEmails(serviceUserId, emails, service, callback);
    }

    public void shareItem(UserSession account, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
        new ShareRequest(account, section, item).start(callback);
    }

    public void markItemsRead(UserSession account, String sectionId, String service, Collection<FeedItem> items,
                              Callback<Map<String, Object>> callback) {
        // An empty collection sends nothing, and the callback is never called.
        if (items.size() > 0) {
            new MarkReadRequest(account).startRead(sectionId, service, items, callback);
        }
    }

    /**
     * Static file names are limited to the set in ContentGuideLoader.staticFiles.
     */
    public boolean isValidStaticFile(String filename) {
        return ContentGuideLoader.staticFiles.contains(filename);
    }

    public void markItemsUnread(UserSession account, String sectionId, Collection<FeedItem> items,
                                Callback<Map<String, Object>> callback) {
        // As with markItemsRead, an empty collection sends no request and produces no callback.
        if (items.size() > 0) {
            new MarkReadRequest(account).startUnread(sectionId, items, callback);
        }
    }

    /**
     * Marks items read or unread in one POST, with the item ids in the body instead of the URL.
     */
    private class MarkReadRequest extends ApiRequest {
        String action;
        String sectionId;
        String service;
        Collection<FeedItem> items;
        Callback<Map<String, Object>> callback;

        MarkReadRequest(UserSession account) {
            super(account);
        }

        public void startRead(String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            submit();
        }

        public void startUnread(String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            submit();
        }

        @Override
        protected void run() {
            // action selects /v1/social/read or /v1/social/unread. The unread path never sets
            // service, so it is left out of the query.
            String url = buildApiUrl("/v1/social/" + action, account, "sectionid", sectionId, "service", service);
            StringBuilder postData = new StringBuilder();
            if (items != null) {
                for (FeedItem item : items) {
                    // Builds the form body; ids "a" and "b" give "oid=a&oid=b", and the separator
                    // is added only after the first entry.
                    postData.append(postData.length() > 0 ? "&" : "").append("oid=").append(HttpUtil.urlEncode(item.getId()));
                }
            }
            String data = postData.toString();
            log.debug("flap.%s: url=%s?%s", action, url, data);
            try {
                OkHttpClient client = FlipboardManager.getInstance().getNetworkManager().getClient();
                Request.Builder builder = FlipboardManager.getInstance().getNetworkManager().createRequestBuilder();
                builder.url(url);
                // The form content type comes from the RequestBody's media type, since no
                // Content-Type header is set here.
                builder.post(RequestBody.create(data.getBytes(), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")));
                Response response = client.newCall(builder.build()).execute();
                if (response.code() == 200) {
                    Map<String, Object> map = JsonParser.fromStream(FlipboardManager.getInstance().getNetworkManager().openResponseStream(response), Map.class);
                    if (map != null) {
                        if (MathUtil.getBoolean(map, "success", false)) {
                            callback.onSuccess(map);
                        } else {
                            callback.onError(MathUtil.getString(map, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Only the exception message is passed on, and it may be null.
                callback.onError(e.getMessage()); // no stack trace in mark read/unread
            } finally {
                callback = null;
            }
        }
    }

    /**
     * referredBy is sent as the link parameter.
     */
    public CreateMagazineRequest createMagazine(UserSession account, String title, String description, MagazineVisibility visibility,
                                                String category, String referredBy, Callback<Map<String, Object>> callback) {
        CreateMagazineRequest req = new CreateMagazineRequest(account);
        req.start(title, description, visibility, category, referredBy, callback);
        return req;
    }

    /**
     * Uses the manager's current user as the account.
     */
    public void removeContributor(String magazineId, String authorId, Callback<Map<String, Object>> callback) {
        new RemoveContributorRequest(FlipboardManager.getInstance().getUser()).start(magazineId, authorId, callback);
    }

    public void promoteCoverItem(UserSession account, String magazineId, FeedItem item, Callback<Map<String, Object>> callback) {
        new PromoteCoverRequest(account).start(magazineId, item, callback);
    }

    /**
     * Reads the magazine's fields at call time and sends them all through EditMagazineRequest.
     */
    public EditMagazineRequest editMagazine(UserSession account, Magazine magazine, Callback<Map<String, Object>> callback) {
        EditMagazineRequest req = new EditMagazineRequest(account);
        req.start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory,
                magazine.magazineContributorsCanInviteOthers, callback);
        return req;
    }

    public ConvertTokenRequest convertOAuthToken(UserSession account, String token, Callback<Map<String, Object>> callback) {
        ConvertTokenRequest req = new ConvertTokenRequest(account);
        req.start(token, callback);
        return req;
    }

    /**
     * localeString must be non-null, because startsWith is called on it. For example, zh_TW and
     * zh_HK give zh-Hant, zh_CN gives zh-Hans, and en_US returns langString unchanged.
     */
    public final String resolveLanguageTag(String langString, String localeString) {
        String languageTag = langString;
        // zh is language, and localeString is like zh_TW, zh_CN, etc. To distinguish
        // language variant, change langString to zh-Hant or zh-Hans.
        if (localeString.startsWith("zh")) {
            if (localeString.startsWith("zh_TW") || localeString.startsWith("zh_HK")) {
                languageTag = "zh-Hant";
            } else {
                languageTag = "zh-Hans";
            }
        }
        return languageTag;
    }

    /**
     * Throws IllegalArgumentException for names outside the allowed set. The result is a
     * hyphen-joined key of file name, language, locale and app version rather than a URL.
     */
    public String buildStaticFileUrl(String filename) {
        if (!isValidStaticFile(filename)) {
            throw new IllegalArgumentException("flap static files must be one of Flap." + ContentGuideLoader.staticFiles);
        }
        SharedPreferences prefs = service.getSharedPreferences();
        String localeString = LocaleSettings.getLocale();
        String langString = resolveLanguageTag(Locale.getDefault().getLanguage(), localeString);
        // For contentGuide.json, a saved content guide language and the snapshot locale override
        // the device values, when present.
        if (filename.equals("contentGuide.json")) {
            langString = prefs.getString("content_guide_language", langString);
            String snapshotLocale = LocaleSettings.getContentGuideLocale();
            if (snapshotLocale != null) {
                localeString = snapshotLocale;
            }
        }
        return filename + "-" + langString + "-" + localeString + "-" + FlipboardManager.getInstance().getAppInfo().getVersion();
    }

    /**
     * For example, path /v1/curator/destroyMagazine with uid 7 gives
     * baseUrl/v1/curator/destroyMagazine/7?userid=7&udid=… followed by jobid and the request
     * pairs. A null account uses 0 in both places.
     */
    public String buildApiUrl(String path, UserSession account, Object... args) {
        String localeString = LocaleSettings.getLocale();
        String snapshotLocale = LocaleSettings.getContentGuideLocale();
        // locale_cg is the snapshot locale when one is set and otherwise the current locale.
        String locale_cg = snapshotLocale == null ? localeString : snapshotLocale;
        // A new job id is generated for each URL built, so retries of one RetryingRequest reuse
        // the id from its single getUrl call.
        String jobid = FlipboardManager.getInstance().getNetworkManager().generateJobId();
        String langString = resolveLanguageTag(Locale.getDefault().getLanguage(), localeString);
        // app is briefingplus or flipboard, depending on the manager's mode.
        String app = FlipboardManager.getInstance().isBriefingPlus() ? "briefingplus" : "flipboard";
        StringBuilder url = new StringBuilder(128);
        // Screen size is formatted with one decimal, and the device name, language, locale and
        // locale_cg are URL-encoded.
        url.append(baseUrl)
           .append(path)
           .append("/")
           .append(account == null ? 0 : account.uid)
           .append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                account == null ? 0 : account.uid, service.getUdid(), service.getTuuid(),
                FlipboardManager.getInstance().getAppInfo().getVersion(),
                HttpUtil.urlEncode(FlipboardManager.getInstance().getAppInfo().getDeviceName()),
                HttpUtil.urlEncode(langString), HttpUtil.urlEncode(localeString),
                FlipboardManager.getInstance().getScreenSizeInches(), HttpUtil.urlEncode(locale_cg), app));
        url.append(String.format("&jobid=%s", jobid));
        // variant=ngl is added only for the ngl variant.
        if (AppInitializer.isNglVariant()) {
            url.append("&variant=ngl");
        }
        return appendQueryParams(url, args);
    }

    /**
     * Reads args as key/value pairs. A Boolean in a key position is a guard: false skips the next
     * two entries, while true takes the next entry as the key. A null value drops its pair, and
     * arrays or Lists repeat the key once per element.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private String appendQueryParams(StringBuilder url, Object... args) {
        int i = 0;
        while (i < args.length) {
            Object key = args[i++];
            if (key instanceof Boolean) {
                // With false, i already points past the guard, so adding 2 skips exactly the key
                // and value it covers.
                if (Boolean.FALSE.equals(key)) {
                    i += 2;
                    continue;
                }
                key = args[i++];
            }
            Object value = args[i++];
            // A null value is skipped together with its key, so optional parameters may be passed
            // as null.
            if (value != null) {
                // For example, key oid with ["a","b"] appends &oid=a&oid=b; each element is
                // URL-encoded through its toString.
                if (value instanceof Object[]) {
                    for (Object subValue : (Object[]) value) {
                        url.append("&").append(key).append('=').append(HttpUtil.urlEncode(subValue.toString()));
                    }

                } else if (value instanceof List) {
                    for (Object subValue : (List) value) {
                        url.append("&").append(key).append('=').append(HttpUtil.urlEncode(subValue.toString()));
                    }
                } else {
                    // Keys are appended unencoded, while values are URL-encoded through toString,
                    // so a Boolean value becomes true or false.
                    url.append("&").append(key).append('=').append(HttpUtil.urlEncode(value.toString()));
                }
            }
        }
        return url.toString();
    }

    /**
     * rawMode is set before send, because send submits right away and run reads the flag on the io
     * thread.
     */
    public RawRequest postRawRequest(UserSession account, String url) {
        RawRequest request = new RawRequest(account);
        request.rawMode = true;
        request.send(url);
        return request;
    }
}
