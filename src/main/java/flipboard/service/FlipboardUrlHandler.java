/*
 * Receives incoming links and routes each one to a screen of the app, opening the launch screen
 * when a link is not handled. onCreate works out where the user came from, records it as the
 * nav-from value on the FlipboardManager singleton, and passes the link with its intent to
 * handleUrlWithFlags. That method checks intent actions first and then the host: links without a
 * host go to the launch screen, sstream story items open a story, links on the app's web domain
 * become share, email-campaign or section links, short links are lengthened over the network, and
 * the app's own scheme is dispatched by host in handleFlipboardScheme. Sections the user does not
 * have yet are built as placeholders and registered as pending before they are launched.
 */
package flipboard.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.resources.StringResources;
import app.util.MathUtil;
import app.util.StringFormatter;
import app.toolbox.UrlUtil;
import app.util.rx.ObserverAdapter;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginCallback;
import flipboard.activities.BaseActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.CoreInitializer;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.createMagazine.CreateCustomMagazineActivity.MagazineType;
import flipboard.gui.ToastHelper;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationCanceller;
import flipboard.remoteservice.LibraryItemLoader;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountLogin;
import flipboard.util.FlipLogger;
import flipboard.util.NavigationHelper;
import flipboard.util.NavigationHelper2;
import flipboard.util.ShortUrlUtil;
import flipboard.util.ThanksManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Activity that receives deep links and routes them inside the app.
 */
public class FlipboardUrlHandler extends Activity {

    /**
     * Entry point for callers inside the app. It always marks the link as internal and not opened
     * from seneca, and returns handleUrlWithFlags's result so the caller can decide what to do
     * when it is false.
     */
    public static boolean handleUrl(Context context, Uri data, String from, Intent intent) {
            return handleUrlWithFlags(context, data, from, intent, true, false);
    }

    /**
     * Only dispatches the link and then finishes, so this activity never shows UI of its own.
     * CoreInitializer.init is called before any FlipboardManager use below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreInitializer.init(this);
        Intent intent = getIntent();
        // Read here so it can be forwarded into the section intent that the showsection case
        // builds.
        boolean openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false);
        Uri data = intent.getData();
        // The usage source is chosen in priority order: notification bundle, sstream scheme, a
        // from query parameter, utm_source=email, the flipboard_nav_from extra, and finally
        // "external_link".
        Bundle notificationUsage = intent.getBundleExtra("extra_notification_usage");
        String from;
        if (notificationUsage != null) {
            // Opened from a push notification: report the click with the notification's usage data
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification,
                    UsageEvent.EventCategory.push_message);
            event.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key of the notification bundle is copied onto the event as it stands, after
            // the fixed "clicked" method.
            for (String key : notificationUsage.keySet()) {
                event.set(key, notificationUsage.get(key));
            }
            // timeReceived defaults to 0 when it is absent, and only a positive value adds
            // time_spent. For example, received at 1000 ms and opened at 4000 ms gives 3000.
            long timeReceived = notificationUsage.getLong("timeReceived", 0L);
            if (timeReceived > 0L) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            event.submit();
            FlipboardManager.getInstance().setNavFrom("push_notification");
            // -1 is passed when the intent carries no notification id.
            NotificationCanceller.cancel(this, intent.getIntExtra("extra_notification_id", -1));
            from = "push_notification";
        } else if (data != null && data.getScheme() != null && data.getScheme().equals("sstream")) {
            FlipboardManager.getInstance().setNavFrom("sstream");
            from = "sstream";
        } else if (data != null && data.getQueryParameter("from") != null) {
            // The parameter becomes the usage source, but nav-from is set to the fixed data-lib
            // value rather than to the parameter.
            from = data.getQueryParameter("from");
            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
        } else if (data != null && "email".equals(data.getQueryParameter("utm_source"))) {
            FlipboardManager.getInstance().setNavFrom("email");
            from = "email";
        } else {
            String navFrom = intent.getStringExtra("flipboard_nav_from");
            // A nav-from extra set by the sender is used when present. Otherwise the link counts
            // as external.
            from = navFrom == null ? "external_link" : navFrom;
            FlipboardManager.getInstance().setNavFrom(from);
        }
        // A link counts as internal only on the app's own scheme with internal=true. parseBoolean
        // gives false for a missing or non-"true" value, so web links and short links are always
        // external here.
        boolean internalLink = data != null
                && "flipboard".equals(data.getScheme())
                && Boolean.parseBoolean(data.getQueryParameter("internal"));
        // When nothing handled the link, the launch screen opens with CLEAR_TOP so the user still
        // lands in the app. In both cases this activity finishes.
        if (!handleUrlWithFlags(this, data, from, intent, internalLink, openedFromSeneca)) {
            Intent launchIntent = LaunchActivity.createIntent(this, from);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }
        finish();
    }

    /**
     * Handles a URI opened in the app.
     *
     * @param context            the context in which to handle the link
     * @param data               the data from the deep link
     * @param from               the place the user has navigated from, used for Usage Events
     * @param intent             the intent that opened the handler - check this intent for data about push notifications
     * @param internalLink       whether the link was opened from inside the app
     * @param opened_from_seneca whether the link was opened from seneca
     * @return true if the url was handled, else false
     */
    private static boolean handleUrlWithFlags(Context context, Uri data, String from, Intent intent, boolean internalLink, boolean opened_from_seneca) {
        // Opaque URIs such as mailto:x are rejected first, because Uri.getQueryParameter throws on
        // them and every later step calls it.
        if (data != null && !data.isHierarchical()) {
            // We do not support non-hierarchical, opaque URIs
            return false;
        }

        if (data != null) {
            FlipboardManager.getInstance().setCurrentUrl(data.toString());
        }
        // The user id is masked before logging. data may still be null here and is logged as such.
        FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Handle url, app user id is %s, url is %s", FlipLogger.maskValue(5, FlipboardManager.getInstance().getUser().uid), data);
        // Any link carrying adjust_reftag is reported as an existing user entering from a deep
        // link. Routing then continues as normal.
        if (data != null && data.getQueryParameter("adjust_reftag") != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, data.toString())
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
                    .submit();
        }

        // Check the intent action first
        if (intent != null) {
            // Intent actions are checked before the URI, so a search or settings intent is handled
            // even when it carries no data.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                // During first launch the search screen is not opened. A short toast with the
                // generic login alert is shown instead, and the launch screen is brought up with
                // CLEAR_TOP and SINGLE_TOP so an existing instance at the top is reused.
                if (!FlipboardManager.getInstance().isFirstLaunch()) {
                    SearchPhoneActivity.start(context, intent.getStringExtra(SearchManager.QUERY));
                } else {
                    Toast.makeText(context, StringFormatter.format(context.getString(StringResources.login_alert_generic_action_msg), context.getString(StringResources.flipboard_app_title)),
                            Toast.LENGTH_SHORT).show();
                    Intent header = new Intent(context, LaunchActivity.class);
                    header.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    header.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(header);
                }
                return true;
            }

            if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(intent.getAction())) {
                // Opens settings directly at the reduce-data preference.
                NavigationHelper.openSettingsPreference(context, 0, "pref_reduce_data");
                return true;
            }

            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                NavigationHelper.openSettings(context, 1);
                return true;
            }
        }

        // A null URI or one with an empty host goes to the launch screen. NEW_TASK is needed
        // because context may not be an Activity, as when handleUrl is called with an application
        // context.
        if (data == null || data.getHost() == null || data.getHost().length() == 0) {
            Intent launchIntent = LaunchActivity.createIntent(context, from);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Open the launch screen, then the content guide unless a confirmed email address was passed
            boolean foundConfirmedEmailAddress = false;
            if (data != null) {
                String confirmedEmailAddress = data.getQueryParameter("confirmedEmailAddress");
                // A confirmed address is passed on to the launch screen, and it also suppresses
                // the content guide below.
                if (!MathUtil.isNullOrEmpty(confirmedEmailAddress)) {
                    launchIntent.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                    foundConfirmedEmailAddress = true;
                }
            }
            context.startActivity(launchIntent);
            // The content guide needs an Activity, so other contexts skip it. It is queued on the
            // main thread, so it runs only after this call has returned and the launch intent was
            // started.
            if (!foundConfirmedEmailAddress && context instanceof Activity) {
                final Activity activity = (Activity) context;
                FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.openContentGuide(activity, from);
                    }
                });
            }
            return true;
        }

        // For sstream story items, the last path segment is the page URL, source is the origin
        // section, and item_section_id is the section holding the item. When item_section_id is
        // absent, source is used instead.
        if (data.getScheme().equals("sstream") && data.getHost() != null && data.getHost().equals("storyitem")) {
            FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Handle url from sstream/fliplib: %s", data.toString());
            String pageUrl = data.getLastPathSegment();
            String originSectionId = data.getQueryParameter("source");
            String sectionId = data.getQueryParameter("item_section_id");
            if (sectionId == null) {
                sectionId = originSectionId;
            }

            // Get the existing section if there is one; otherwise create a placeholder section.
            Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
            // An unknown section becomes a placeholder with the twitter service type and is
            // registered through addPendingSection before the story opens.
            if (section == null) {
                String title = data.getQueryParameter("title");
                String imageUrl = data.getQueryParameter("imageURL");
                boolean isPrivate = "true".equals(data.getQueryParameter("private"));
                section = new Section(sectionId, null, title, "twitter", imageUrl, isPrivate);
                FlipboardManager.getInstance().getUser().addPendingSection(section);
            }

            // Open the story.
            Intent intent1 = NavigationHelper.createStoryIntent(context, pageUrl, sectionId, false, from);
            // These extras ask for fresh section content and mark the story as opened from
            // sstream.
            intent1.putExtra("section_fetch_new", true);
            intent1.putExtra("extra_launched_by_sstream", true);
            intent1.putExtra("launched_by_flipboard_activity", true);
            // Origin extras are added only when the item's section differs from the source. For
            // example, item_section_id=a with source=b adds origin b; with no item_section_id both
            // ids are equal and nothing is added.
            if (!sectionId.equals(originSectionId)) {
                intent1.putExtra("extra_origin_section_id", originSectionId);
                String originSectionTitle = data.getQueryParameter("section_title");
                String flipboardButtonTitle = data.getQueryParameter("title");
                if (flipboardButtonTitle != null) {
                    intent1.putExtra("extra_flipboard_button_title", flipboardButtonTitle);
                }
                // The origin title falls back from section_title, to title, to the content guide
                // string.
                if (originSectionTitle == null) {
                    if (flipboardButtonTitle != null) {
                        originSectionTitle = flipboardButtonTitle;
                    } else {
                        originSectionTitle = context.getString(StringResources.content_guide_title);
                    }
                }
                // The origin section gets its own placeholder with the app's own service type, so
                // both sections are known when the story opens.
                Section originSection = FlipboardManager.getInstance().getUser().getSection(originSectionId);
                if (originSection == null) {
                    String imageUrl = data.getQueryParameter("imageURL");
                    boolean isPrivate = "true".equals(data.getQueryParameter("private"));
                    originSection = new Section(originSectionId, null, originSectionTitle, "flipboard", imageUrl, isPrivate);
                    FlipboardManager.getInstance().getUser().addPendingSection(originSection);
                }
            }
            context.startActivity(intent1);
            // Set after the story starts, and it replaces whatever onCreate chose earlier.
            FlipboardManager.getInstance().setNavFrom("sstream");
            return true;

        } else {
            String host = data.getHost();

            // Matches the web domain and any of its subdomains. The accounts subdomain returns
            // false so the caller falls back.
            if ((host != null) && host.endsWith("flipboard.com")) {
                // Look for specific things in the URI first
                String path = data.getPath();

                if (host.startsWith("accounts")) { // accounts.* hosts are not handled here
                    return false;
                }

                // share link
                if (path.startsWith(context.getString(StringResources.share_link_path_prefix))) {
                    String url = data.getQueryParameter("url");
                    Intent intent1 = new Intent(context, ShareActivity.class);
                    intent1.putExtra(Intent.EXTRA_TEXT, url);
                    intent1.putExtra("flipboard.extra.navigating.from", "detail");
                    context.startActivity(intent1);
                    return true;
                }

                // Either email-campaign prefix leads here. The section link to open comes from
                // section_url.
                if (path.startsWith(context.getString(StringResources.email_campaign_path_prefix))
                    || path.startsWith(context.getString(StringResources.flemail_campaign_path_prefix))) {
                    // section link from an email campaign
                    String shareUri = data.getQueryParameter("section_url");
                    if (shareUri != null) {
                        String urlString = data.getQueryParameter("section_url");
                        FlipLogger.getOrCreate("urlhandler").debug("section_url: %s", urlString);
                        String medium = data.getQueryParameter("utm_medium");
                        String part = data.getQueryParameter("part");
                        String position = data.getQueryParameter("position");
                        String subpart = data.getQueryParameter("sub_part");
                        // The target id joins part, position and sub_part with slashes. For
                        // example, a, 2, b gives "a/2/b", and position 2 alone gives "/2".
                        StringBuilder target = new StringBuilder();
                        if (part != null) {
                            target.append(part);
                        }
                        if (position != null) {
                            target.append("/");
                            target.append(position);
                        }
                        if (subpart != null) {
                            target.append("/");
                            target.append(subpart);
                        }
                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, medium)
                                .set(UsageEvent.CommonEventData.target_id, target.toString())
                                .set(UsageEvent.CommonEventData.url, urlString)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();
                        // Only a nested link on the app's own scheme is followed, by re-entering
                        // this method with the same flags. Otherwise, or when section_url is
                        // absent, control falls through to the checks below, which return false
                        // unless the scheme is the app's own.
                        if (urlString.startsWith("flipboard://")) {
                            Uri updatedData = Uri.parse(urlString);
                            return handleUrlWithFlags(context, updatedData, from, intent, internalLink, opened_from_seneca);
                        }
                    }
                } else {
                    // Any other web link is resolved as a section through a resolve path
                    // containing the whole encoded link. When item_url is present, that section is
                    // launched first with single_item_back as its source, and then the item itself
                    // is launched.
                    String itemUrl = data.getQueryParameter("item_url");
                    SectionLauncher.of("resolve/flipboard/url/" + UrlUtil.encodeUrl(data.toString())).launch(context, itemUrl != null ? "single_item_back" : from);
                    if (itemUrl != null) {
                        SectionLauncher.of("resolve/flipboard/url/" + itemUrl).launch(context, from);
                    }
                    return true;
                }
            }

            // Short links return true at once, even though the lookup runs asynchronously. If it
            // fails, resolveShortUrl shows a toast and does not fall back to the launch screen.
            if (host != null && host.equalsIgnoreCase("flip.it")) {
                resolveShortUrl(context, data.toString(), from, intent);
                return true;
            }

            // Only the app's own scheme, in any letter case, reaches the host dispatch. Anything
            // else is logged and left to the caller.
            if (!"flipboard".equalsIgnoreCase(data.getScheme())) {
                FlipLogger.MAIN.warn("not a flipboard:// scheme; %s", data);
                return false;
            }

            return handleFlipboardScheme(host, context, data, from, intent, internalLink, opened_from_seneca);
        }
    }

    /**
     * Lengthens the link on the io scheduler, traces it as "lengthen url", and observes on the
     * main thread so the toast and navigation run on the UI thread. An invalid response goes
     * through the same onError path as a network failure, so both show the same toast.
     */
    private static void resolveShortUrl(final Context context, String shortUrl, final String from, final Intent intent) {
        FlipboardManager flipboard = FlipboardManager.getInstance();
        flipboard.getFlapNetwork().lengthenUrl(shortUrl).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(flipboard.getPerformance().<LengthenURLResponse>trace("lengthen url")).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<LengthenURLResponse>() {

                    @Override
                    public void onError(Throwable e) {
                        ToastHelper toastHelper = new ToastHelper(context);
                        toastHelper.setText(StringResources.compose_url_shorten_error);
                        toastHelper.show();
                    }

                    @Override
                    public void onNext(LengthenURLResponse lengthenURLResponse) {
                        if (ShortUrlUtil.isValidResponse(lengthenURLResponse)) {
                            LengthenURLResponse.Result result = lengthenURLResponse.result;
                            ShortUrlUtil.openUrl(context, result, from, intent);
                        } else {
                            onError(new RuntimeException());
                        }
                    }
                });
    }


    /**
     * Dispatches on the lowercased host, so showSection and SHOWSECTION match the same case.
     * Unknown hosts return false so the caller can fall back.
     */
    private static boolean handleFlipboardScheme(String host, final Context context, Uri data, String from, final Intent intent, boolean internalLink, boolean opened_from_seneca) {
        switch (host.toLowerCase()) {
            case "showsection":
                FlipLogger.getOrCreate("urlhandler").info("Launching section from flipboard:// link: " + data);
                FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", data);
                String path = data.getPath();
                // A path of "/" or "" has no section id and is rejected.
                if (path.length() <= 1) {
                    FlipLogger.MAIN.warn("Bad flipboard URI: uri=%s", data);
                    return false;
                }

                String backUrl = data.getQueryParameter("back");

                // getPath returns the decoded path, so an encoded question mark can appear here.
                // For example, the path "/abc?x=1" gives sectionId "abc" and query "abc?x=1", the
                // whole string with the id included.
                String sectionId = path.substring(1);
                String query = null;
                int i = sectionId.indexOf('?');
                if (i != -1) {
                    query = sectionId;
                    sectionId = query.substring(0, i);
                }

                String feedType = data.getQueryParameter("feedType");

                Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
                // For a new section, the title comes from the section_title intent extra first and
                // then from the title query parameter.
                if (section == null) {
                    String title = null;
                    if (intent != null) {
                        title = intent.getStringExtra("section_title");
                    }
                    if (title == null) {
                        title = data.getQueryParameter("title");
                    }
                    String imageUrl = data.getQueryParameter("imageURL");
                    boolean isPrivate = "true".equals(data.getQueryParameter("private"));
                    section = new Section(sectionId, feedType, title, "flipboard", imageUrl, isPrivate);
                    FlipboardManager.getInstance().getUser().addPendingSection(section);
                }

                // setQuery receives the full string, and the last update time is reset to 0 for
                // this dynamic section.
                if (query != null) {
                    // Dynamic content section
                    section.setQuery(query);
                    section.setLastUpdateTime2(0);
                }

                // Work out whether the link was opened from Samsung.
                boolean launched_from_samsung = false;
                String partner = null;
                if (intent != null) {
                    partner = intent.getStringExtra("apiPartner");
                    int apiVersion = intent.getIntExtra("apiVersion", 0);

                    if (partner != null) {
                        if (partner.equalsIgnoreCase("samsung") && apiVersion == 2) {
                            launched_from_samsung = true;

                        }
                        FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                    } else {
                        // Without an api partner, a sstreamitem section is treated as opened from Samsung.
                        if (sectionId.contains("sstreamitem")) {
                            launched_from_samsung = true;
                        }
                    }
                    FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, partner);
                }

                // This also runs when intent is null, since partner then stays null. A from value
                // of samsung_my_magazine sets the flag as well.
                if (partner == null) { // if api partner != null, nav from was already set above
                    // Samsung link with no apiPartner and apiVersion.
                    String fromQueryParam = data.getQueryParameter("from");
                    if (fromQueryParam != null && fromQueryParam.equals("samsung_my_magazine")) {
                        FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                        launched_from_samsung = true;
                    }
                }

                // The back link is launched before the section, so it sits beneath it.
                if (backUrl != null) {
                    SectionLauncher.of(backUrl).launch(context, "single_item_back");
                }
                // The flag is copied to a variable that is never reassigned, because the anonymous
                // class below can only capture effectively final locals.
                boolean finalLaunched_from_samsung1 = launched_from_samsung;
                SectionLauncher.of(section).launch(context, from, null, null, false, new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent intent) {
                        intent.putExtra("opened_from_seneca", opened_from_seneca);
                        intent.putExtra("extra_launched_from_samsung", finalLaunched_from_samsung1);
                        intent.putExtra("launched_by_flipboard_activity", internalLink || (backUrl != null));
                        return null;
                    }
                });

                // commit writes synchronously, so the flag is stored before this method returns.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    FlipLogger.log(FlipLogger.LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                    FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                return true;

            case "showlibraryitem":
                String category = data.getQueryParameter("category");
                String locale = data.getQueryParameter("locale");
                String contentType = data.getQueryParameter("contentType");
                String itemId = data.getQueryParameter("itemId");
                // Whether the item was handled is left to LibraryItemLoader, and its result is
                // returned as is.
                return LibraryItemLoader.load(context, category, locale, contentType, itemId);

            case "authorize":
                NavigationHelper.openAuthorize(context, data, "app_link");
                return true;

            case "shownotificationsettings":
                NavigationHelper.openSettings(context, 0);
                NavigationHelper.openSettings(context, 1);
                return true;

            case "showverifyemail": {
                // This case and several below cast context to Activity, so they need an Activity
                // context and would throw a ClassCastException otherwise.
                ConfirmEmailHeaderView.clearPending();
                NavigationHelper.openProfile((Activity) context, from);
                return true;
            }

            case "showhomefeed":
                // This mode hands off to NavigationHelper2 with its own usage labels instead of
                // opening the home feed.
                if (FlipboardManager.getInstance().isBriefingPlus()) {
                    NavigationHelper2.openApp(context, "app_link", "briefing_plus_show_home_feed");
                    return true;
                }
                NavigationHelper.openHome(context, from);
                return true;

            case "showtoc":
                NavigationHelper.openConnectSocial((Activity) context, from);
                return true;

            case "showcontentguide":
                NavigationHelper.openContentGuide((Activity) context, from);
                return true;

            case "showconnectsocial":
                NavigationHelper.openConnectSocial((Activity) context, from);
                return true;

            case "showfindpassion":
            case "showtopicpicker":
                // Both hosts share this path. It returns false when the carousel is disabled, so
                // the caller falls back.
                if (FlipboardManager.getInstance().isHomeCarouselEnabled()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, from, new HomeCarouselActivity.CarouselTarget.CreateBoardTarget()));
                    return true;
                }
                return false;

            case "showfriendfinder":
                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                NavigationHelper.openFindFriends(context, flipboardManager.getUser().uid, "app_link");
                return true;

            case "showsearch": {
                // tab may be null. It becomes the carousel's content guide target, or the target
                // group id in the explore screen's extras.
                String initialTab = data.getQueryParameter("tab");
                if (FlipboardManager.getInstance().isHomeCarouselEnabled()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, from, new HomeCarouselActivity.CarouselTarget.ContentGuideTarget(initialTab)));
                } else {
                    Intent tocIntent = TabletTocActivity.Companion.createIntent(context, TabletTocActivity.TocAction.OPEN_EXPLORE);
                    tocIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle extras = new Bundle();
                    extras.putString("extra_content_guide_target_group_id", initialTab);
                    tocIntent.putExtra("extra_action_extras", extras);
                    context.startActivity(tocIntent);
                }
                return true;
            }

            case "showflipboardtvhome":
                // Returns false unless ThanksManager allows it, leaving the fallback to the
                // caller.
                if (ThanksManager.getShouldShowThanks()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, "app_link", new HomeCarouselActivity.CarouselTarget.DefaultTarget()));
                    return true;
                }
                return false;

            case "showprofile":
                // Checked in order: the NavigationHelper2 handoff, then a plain profile intent
                // during first launch, then openProfile.
                if (FlipboardManager.getInstance().isBriefingPlus()) {
                    NavigationHelper2.openApp(context, from, "briefing_plus_show_profile");
                    return true;
                }

                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    context.startActivity(NavigationHelper.createProfileIntent(context));
                    return true;
                }
                NavigationHelper.openProfile((Activity) context, from);
                return true;

            case "showsignin":
                String service = data.getQueryParameter("service");
                // A service is required. subscribe is set only for the value "true" in any letter
                // case, and the source defaults to usageSocialLoginOriginUrl.
                if (service == null) {
                    FlipLogger.MAIN.warn("No service launching sign in activity: uri=%s", data);
                    return false;
                }
                boolean subscribe = "true".equalsIgnoreCase(data.getQueryParameter("subscribe"));

                Intent signInIntent = new Intent(context, ServiceLoginActivity.class);
                signInIntent.putExtra("service", service);
                String loginFrom = data.getQueryParameter("from");
                if (loginFrom == null) {
                    loginFrom = "usageSocialLoginOriginUrl";
                }
                signInIntent.putExtra("extra_usage_login_opened_from", loginFrom);
                if (subscribe) {
                    signInIntent.putExtra("subscribe", true);
                }
                // For one service, opened from the end-of-article HTML inside a DetailActivity,
                // that activity is finished before sign-in starts.
                if ("nytimes".equalsIgnoreCase(service) &&
                        "flipmagEndOfArticleHTML".equalsIgnoreCase(data.getQueryParameter("from")) &&
                        context instanceof DetailActivity) {
                    // Close the current DetailActivity
                    ((Activity) context).finish();
                }
                String token = data.getQueryParameter("token");
                if (token != null) {
                    signInIntent.putExtra("extra_query_parameter_token", token);
                }
                context.startActivity(signInIntent);
                return true;

            case "showsignup":
                // A first-launch user who is not logged in gets the profile intent. Otherwise the
                // handoff mode is checked, then pending account details, then the regular sign-up.
                if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().getUser().isLoggedIn()) {
                    context.startActivity(NavigationHelper.createProfileIntent(context));
                    return true;
                }
                if (FlipboardManager.getInstance().isBriefingPlus()) {
                    NavigationHelper2.openApp(context, "push_notification", "briefing_plus_show_sign_up");
                    return true;
                }
                if (AccountLogin.hasPendingAccountDetails()) {
                    //start sign ups with the pending account info
                    AccountLoginCallback callback = new AccountLoginCallback(null);
                    AccountLoginActivity.launch(context, false, false, "push_notification", callback);
                } else {
                    NavigationHelper.openSignUp(context, from);
                }
                return true;

            case "showcreategroupmagazine":
                String rootTopicId = data.getQueryParameter("rootTopicId");
                String title = data.getQueryParameter("title");
                String sectionPath = null;
                // The origin section comes from the intent extra. When there is none, home is
                // opened first, and the create screen is started in every case.
                if (intent != null) {
                    sectionPath = intent.getStringExtra("extra_origin_section_id");
                }
                if (sectionPath == null) {
                    NavigationHelper.openHome(context, from);
                }
                CreateCustomMagazineActivity.start((Activity) context, MagazineType.GroupMagazine, false, from, 1338,
                        rootTopicId, title, sectionPath, null, null);
                return true;

            case "addsection":
                return addSection(context, data);
            case "openurl": {
                // The url parameter is opened externally through ACTION_VIEW.
                String url = data.getQueryParameter("url");
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            case "showaccount": {
                String urlString = data.getQueryParameter("url");
                okhttp3.HttpUrl url;
                // The url must parse as an okhttp HttpUrl, which accepts only http and https, or
                // the link is rejected.
                if (urlString == null || urlString.isEmpty() || (url = okhttp3.HttpUrl.parse(urlString)) == null) {
                    return false;
                }

                String serviceString = data.getPath();
                if (serviceString == null || serviceString.length() <= 1) {
                    return false;
                }
                // The service id is the path without its leading slash, in lower case. For
                // example, "/Mail" gives "mail", which must equal the id of the config service
                // found for the url's host.
                String serviceId = serviceString.substring(1).toLowerCase();
                ConfigService configService = FlipboardManager.getInstance().getConfigService(url.host());
                if (configService == null || !serviceId.equals(configService.id)) {
                    return false;
                }
                NavigationHelper.openAccount(context, null, url.toString(), "app_link");
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Follows the section named by the path, unless the user already has it. Either way, it
     * returns true for any path longer than one character. The toast is shown only when context is
     * a BaseActivity.
     */
    public static boolean addSection(Context context, Uri data) {
        FlipLogger.getOrCreate("urlhandler").info("Add section from flipboard:// link: " + data);
        String path = data.getPath();
        if (path.length() <= 1) {
            FlipLogger.MAIN.warn("Bad flipboard URI: uri=%s", data);
            return false;
        }

        // Unlike showsection, the id is not split at a question mark, so the whole path after the
        // slash is used.
        String sectionId = path.substring(1);

        Section section = FlipboardManager.getInstance().getUser().getSection(sectionId);
        if (section == null) {
            String title = data.getQueryParameter("title");
            String imageUrl = data.getQueryParameter("imageURL");
            boolean isPrivate = "true".equals(data.getQueryParameter("private"));
            section = new Section(sectionId, null, title, "flipboard", imageUrl, isPrivate);

            // The follow is attributed to the from parameter, or to app_link when it is absent.
            String from = data.getQueryParameter("from");
            if (from == null) {
                from = "app_link";
            }
            FlipboardManager.getInstance().getUser().followAndAddSection(section, true, true, from, null, null, null);
        }
        if (context instanceof BaseActivity) {
            ToastHelper.show(context, context.getResources().getString(StringResources.following_title));
        }
        return true;
    }
}
