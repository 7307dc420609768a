/*
 * Holds one user's session: the accounts, the ordered list of followed sections, the magazines,
 * and the user state that is mirrored both to local database tables keyed by uid and to the
 * server. The constructor loads the userstate row, the accounts, the magazines and the sections
 * from those tables. Later edits go through applyStateChange, which runs a StateChange under a
 * lock, snapshots the sections into pendingState and arms a timer that sends the snapshot through
 * putUserState. Downward syncs (syncWithServer, refreshUserInfo) feed applyServerState, which
 * replaces the local section list with the server's while a flag stops those edits from queuing
 * another push. Sync progress reaches observers as SyncState values, and section, account,
 * magazine and count changes are posted on the static events hub.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.fcm.FcmRegistration;
import flipboard.io.FavoritesManager;
import flipboard.io.SectionCache;
import flipboard.model.Ad;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.ValidSectionLink;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountLogin;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLogger;
import flipboard.util.ItemCallback;
import flipboard.util.OnboardingState;
import flipboard.util.SectionIdUtil;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import app.json.JsonParser;
import app.json.TypeDescriptor;
import app.resources.StringResources;
import lib.toolbox.Broadcaster;
import lib.toolbox.MessageObserver;
import app.toolbox.ObjectPool;
import app.util.StringFormatter;
import lib.toolbox.events.EventHub;
import lib.toolbox.events.ObserverAdapter;
import lib.toolbox.events.TypedBus;
import okhttp3.ResponseBody;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * User object that represents the state of a user, their settings, their accounts, their service links and their sections.
 */
public class UserSession extends Broadcaster<UserSession, UserSession.SyncState, Object> implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final FlipLogger log = FlipLogger.getOrCreate("service");

    /**
     * Static, so one hub carries the events of every UserSession instance; each event posted here
     * is built with the session that posted it.
     */
    public static final EventHub<TargetHolder> events = new EventHub<>();
    final FlipboardManager app = FlipboardManager.getInstance();
    /**
     * Reuses the MutedAuthor probe objects of isItemHidden; every acquire in that method is paired
     * with a release, so one probe can serve many items.
     */
    private ObjectPool<Class> cache = new ObjectPool<>(1, 3);
    /**
     * When true, applyStateChange no longer returns early for first runs or logged-out users, so
     * changes are queued for a push even then; it doesn't stop syncing.
     */
    public boolean syncPaused = false;
    /**
     * Ordered followed sections; loadSections puts cover stories at index 0 and renumbers
     * positions to match indexes. The list is copy-on-write, so the many for-each loops here walk
     * a snapshot and may add or remove entries mid-loop. sortSections swaps in a new list object,
     * so a reference taken earlier can go stale.
     */
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * The single cover stories section: loadSections creates one when the table holds none,
     * removeSectionInternal refuses to remove it, and applyStateChange leaves it out of every
     * pushed snapshot.
     */
    Section coverStories;
    /**
     * Sections handed out by getOrCreateSection and the link lookups without being followed;
     * nothing in this class writes them to the database or puts them in a pushed snapshot, but
     * findCachedSection finds them, so repeated lookups of one id return the same object.
     */
    List<Section> pendingSections = new ArrayList<>(5);
    /**
     * Keyed by Account.getKey(); syncAccounts compares these keys with "service:userid" strings
     * built from the server's service list.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>(30);
    /**
     * Null until loaded from the table or fetched; getMagazines and getMagazineByTarget take null
     * as the signal to call fetchMagazines.
     */
    List<Magazine> magazines;
    /**
     * Magazines the user contributes to, stored with contributor = 1 in the magazines table and
     * fetched by the second request of fetchMagazines.
     */
    List<Magazine> contributorMagazines;
    /**
     * Null or "0" means logged out (see isLoggedIn); setUid fills it once for a logged-out session
     * and throws on any later attempt to change it.
     */
    public String uid;
    public int unreadCount;
    public boolean privateProfile;
    /** Set while a new account still waits for its details (name, username) after the sign-up. */
    public boolean isWaitingForAccountDetails;

    /**
     * Last state accepted from or pushed to the server; null until read from the userstate row or
     * a sync. getStateRevision reports -1 for null, so getUserState and syncIfRevisionMismatch
     * treat a missing state as out of date.
     */
    UserState state;
    /**
     * Snapshot built by applyStateChange and waiting to be pushed. While it is non-null,
     * syncWithServer and refreshUserInfo refuse to pull, so a server copy can't overwrite unpushed
     * edits; the sync timer takes and clears it under lock.
     */
    public UserState pendingState;
    /**
     * Milliseconds of the last unpushed change, 0 when nothing waits; stored in seconds in the
     * syncNeeded column, so a nonzero value read at start-up makes the constructor rebuild the
     * pending push.
     */
    long syncNeededTime;
    /**
     * Guards pendingState, syncNeededTime and syncTimer between callers of applyStateChange and
     * the timer thread.
     */
    final Object lock = new Object();
    /**
     * Only the most recently armed task may push: an older task that still fires finds it is no
     * longer this field and returns.
     */
    TimerTask syncTimer;
    /**
     * Counts the two outstanding requests of fetchMagazines; compareAndSet(0, 2) lets only one
     * pair run at a time, and a successful reply that brings it back to 0 posts
     * MagazinesChangedEvent.
     */
    AtomicInteger pendingFetches = new AtomicInteger();
    /**
     * Set for the duration of applyServerState so the inserts and removals it makes don't build a
     * pendingState and push the server's own list straight back.
     */
    private boolean applyingServerState;
    /**
     * Milliseconds of the last cover stories refresh; the userstate row keeps it in seconds.
     */
    long lastRefresh;
    /**
     * Time of the last refreshUserInfo request; shouldRefreshUserInfo waits 120000 ms (two
     * minutes) after it.
     */
    private long lastCoverFetch;
    private SharedPreferences prefs = FlipboardManager.getInstance().getSharedPreferences();
    /**
     * Cached only when a reply is valid; clearRecommendedBoards resets it so the next
     * fetchRecommendedBoards goes to the network again.
     */
    private RecommendedBoards recommendedBoards;

    public UserSession(final String uIdString) {
        // Crash reports are tagged with the uid only for a non-empty id other than "0", the same
        // test isLoggedIn uses for a logged-in user.
        if (!TextUtils.isEmpty(uIdString) && !uIdString.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId(uIdString);
        } else if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            // clear user id from crash logs
            FirebaseCrashlytics.getInstance().setUserId("");
        }
        uid = uIdString;

        // The loads run in this order because loadUserState needs the row, loadSections defers
        // private sections whose service has no account and so needs the accounts, and the
        // pending-push rebuild below needs both.
        ensureUserStateRow();
        loadUserState();
        loadAccounts();
        loadLocalData(true);
        loadSections();
        // A nonzero syncNeeded read from the row means a change never reached the server;
        // applyStateChange(null) rebuilds pendingState from the loaded sections and arms the timer
        // if the network is up.
        if (syncNeededTime > 0) {
            // recreate the pending sync now that sections and accounts are loaded
            applyStateChange(null);
        }

        SharedPreferences preferences = app.getSharedPreferences();
        showStatusUpdates = preferences.getBoolean("show_status_updates", true);
        // The listener keeps showStatusUpdates in step with the preference, which shouldHideItem
        // reads for every status item.
        preferences.registerOnSharedPreferenceChangeListener(this);
        
        // A stored state counts as synced; without one the session starts as SYNC_FAILED. Either
        // way the SYNC_STARTED guard in syncWithServer doesn't block the first pull.
        syncState =  hasState() ? UserSession.SyncState.SYNC_SUCCEEDED : UserSession.SyncState.SYNC_FAILED;

        // The home section exists only once an account with service "flipboard" is present;
        // getHomeSection also builds it lazily for a logged-in uid.
        if (!needsFlipboardLogin()) {
            createHomeSection();
        }

        // clear the old item storage once
        boolean cleared = preferences.getBoolean("has_cleared_old_item_storage", false);
        // The flag is written before the task runs, so the clearing is attempted at most once for
        // these preferences even if it fails.
        if (!cleared) {
            preferences.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Creates the userstate row for this uid if it does not exist yet.
     */
    private void ensureUserStateRow() {
        // Logged-out sessions get no row; saveLastRefresh and applyStateChange only update rows
        // with "uid = ?", so the row must exist before they can store anything.
        if (!isLoggedIn()) return;

        app.runDbTransaction("userstate", true, new DbTask() {
            @Override
            public void run() {
                query("select uid from userstate where uid = ?", uid);
                if (!cursor.moveToNext()) {
                    ContentValues data = new ContentValues();
                    data.put("uid", uid);
                    insert(data);
                    log.info("created userstate for uid=%s", uid);
                }
            }
        });
    }

    private void loadUserState() {
        if (!isLoggedIn()) {
            return;
        }

        app.runDbTransaction("userstate", true, new DbTask() {
            @Override
            public void run() {
                // Reads the state blob and the two timestamps; syncNeeded and lastRefresh are kept
                // in seconds and turned into milliseconds here, e.g. a stored 90 becomes 90000.
                query("SELECT * FROM userstate where uid = ?", uid);

                if (cursor.moveToNext()) {
                    log.info("cursor count: %d", cursor.getCount());
                    byte[] b = getBlob("state");
                    // A row without a state blob leaves state null, which the log below reports
                    // and hasState later answers with false.
                    if (b != null) {
                        state = JsonParser.fromBytes(b, UserState.class);
                    }
                    syncNeededTime = getLong("syncNeeded") * 1000;

                    lastRefresh = getLong("lastRefresh") * 1000L;
                    log.info("last refresh: %s", new Date(lastRefresh));
                }
            }
        });

        if (state != null) {
            log.info("Revision %d", state.getRevision());
            app.saveUser(this);
        } else {
            log.info("No existing user state for: %s", uid);
        }
    }

    Section homeSection;

    private void createHomeSection() {
        // The home section is not added to sections; findCachedSection returns it by remote id,
        // and fetchUnreadCount reads the unread count under that id.
        homeSection = new Section(Section.groupNotificationsRemoteId, null, null, "flipboard", null, false);
        homeSection.ignoreFlag(true);
    }

    /**
     * Recreated on demand for a logged-in uid (e.g. after setUid), null when logged out;
     * fetchUnreadCount uses the null to skip its request.
     */
    public Section getHomeSection() {
        if (isLoggedIn()) {
            if (homeSection == null) {
                createHomeSection();
            }
            return homeSection;
        } else {
            return null;
        }
    }

    public boolean hasState() {
        return state != null;
    }

    /**
     * Looks up the user service of an account by service name, or null if not found.
     */
    private UserService findUserService(String service) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (account != null) {
                UserService userService = account.getUserService();
                if (userService != null && userService.getService() != null && userService.getService().equalsIgnoreCase(service)) {
                    return userService;
                }
            }
        }
        return null;
    }

    void loadAccounts() {
        // Each row becomes an Account whose constructor reads the current cursor row; rows with
        // the same key overwrite each other, so the last one read wins.
        app.runDbTransaction("accounts", true, new DbTask() {
            @Override
            public void run() {
                String sql = "SELECT * FROM ACCOUNTS where uid = ?";
                query(sql, uid);
                while (cursor.moveToNext()) {
                    Account account = new Account(UserSession.this, this);
                    accounts.put(account.getKey(), account);
                    // Only the account with service "flipboard" sets the username key on crash
                    // reports.
                    updateCrashlyticsUser(account);
                }
            }
        });

        log.debug("Loaded %,d accounts from database", accounts.size());
    }

    void loadMagazines() {
        // Rows are split by the contributor column; with the query's ordering by contributor then
        // id, each list keeps database id order. A missing table only logs an error and leaves
        // both lists empty.
        final List<Magazine> magazines = new ArrayList<>();
        final List<Magazine> contributors = new ArrayList<>();

        app.runDbTask("magazines", new DbTask() {
            @Override
            public void run() {
                if (tableExists("magazines")) {
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (getBoolean("contributor")) {
                            contributors.add(magazine);
                        } else {
                            magazines.add(magazine);
                        }
                    }
                } else {
                    log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });

        this.magazines = magazines;
        this.contributorMagazines = contributors;

        log.debug("Loaded " + magazines.size() + " magazines and " + contributors.size() + " contributor magazines from database");
    }

    void loadSections() {
        final List<Section> deferredSections = new ArrayList<>();

        final FlipboardManager app = FlipboardManager.getInstance();
        app.runDbTransaction("sections", true, new DbTask() {
            @Override
            public void run() {

                // Section.fromDescriptor returns null for rows it can't turn into a section, and
                // those rows are skipped.
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", uid);

                while (cursor.moveToNext()) {
                    Section section = Section.fromDescriptor(this);
                    if (section != null) {
                        if (section.isCoverStories()) {
                            // Only the first cover stories row is kept; later ones are dropped
                            // from memory but left in the table.
                            if (coverStories != null) {
                                // skip extra cover stories sections
                                continue;
                            }
                            coverStories = section;
                        } else {
                            // A private section whose service has no account is set aside and its
                            // row deleted further down; this is why loadAccounts has to run before
                            // this method.
                            if (section.isPrivateSection() && !hasAccount(section.getContentService2())) {
                                deferredSections.add(section);
                                continue;
                            }
                        }

                        // Every loaded section except cover stories is marked bootstrapped, as
                        // insertSection does for sections it adds.
                        if (!section.isCoverStories()) {
                            section.setBootstrapped(true);
                        }
                        sections.add(section);
                    }
                }
            }
        });

        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStories);

        // With no stored cover stories a new one is created and enabled at once; addSection, which
        // inserts and persists it, runs on a background task rather than here.
        if (coverStories == null) {
            coverStories = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            FlipboardManager.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    addSection(coverStories, false, true, null, null, null);
                }
            });
            coverStories.setEnabled(true);
        }

        // Sorts by stored position so the list comes back in the order it was saved.
        sortSections();

        // Cover stories is forced to index 0 and every section is renumbered to its index; e.g.
        // sorted [A(0), B(1), Cover(2)] becomes [Cover, A, B] with positions 0, 1, 2.
        if (coverStories.getPosition() != 0) {
            sections.remove(coverStories);
            sections.add(0, coverStories);
            int position = 0;
            for (Section section : sections) {
                section.setPosition(position);
                position++;
            }
        }

        // Deferred private sections lose their rows, and applyStateChange(null) queues a push so
        // the server's copy drops them as well.
        if (deferredSections.size() > 0) {
            app.runDbTransaction("sections", true, new DbTask() {
                @Override
                public void run() {
                    for (Section section : deferredSections) {
                        delete("id = ?", new String[]{String.valueOf(section.getSectionIndex())});
                    }
                }
            });
            applyStateChange(null);
        }

        // Posted whether or not anything was loaded, so listeners can redraw from the fresh list.
        events.post(new SectionsChangedEvent2(this));
    }

    public void resumePendingSync() {
        // On a background task: pushes a state left waiting (e.g. the timer fired while offline
        // and kept it); with nothing waiting, it makes this session the app's current user if
        // another uid is current.
        app.runAsync(new Runnable() {
            @Override
            public void run() {
                if (pendingState != null) {
                    pushUserState(pendingState);
                } else if (!uid.equals(app.getUser().uid)) {
                    app.setUser(UserSession.this);
                }
            }
        });
    }

    public void removeAllSections() {
        SectionCache.clearAll();
        // Walks backwards by index so each removal leaves the indexes still to visit in place.
        // Each removeSection runs its own applyStateChange inside this one; Java monitors are
        // reentrant, so the nested lock doesn't block. Cover stories is refused by
        // removeSectionInternal and stays.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int numberOfSections = sections.size();
                for (int i = numberOfSections - 1; i >= 0; i--) {
                    removeSection(sections.get(i));
                }
                return true;
            }
        });
    }

    void saveUserState() {
        if (!isLoggedIn()) {
            return;
        }

        // Updates the row for this uid and inserts it only when the update matched nothing;
        // syncNeeded is stored in seconds, e.g. 90000 ms becomes 90.
        app.runDbTransaction("userstate", true, new DbTask() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("state", JsonParser.toBytes(state));
                cv.put("syncNeeded", syncNeededTime / 1000);

                if (update(cv, "uid = ?", new String[]{uid})) {
                    log.debug("updated user state in db");
                } else {
                    cv.put("uid", uid);
                    insert(cv);
                    log.debug("inserted user state in db");
                }
            }
        });
    }

    public void scheduleSync() {
        // A short 100 ms delay, and nothing at all when no change waits; scheduleSyncAfter cancels
        // any timer already armed.
        if (pendingState != null) {
            scheduleSyncAfter(100);
        }
    }

    public void saveLastRefresh() {
        // Only updates an existing row, so the timestamp is lost on disk (though kept in memory)
        // when ensureUserStateRow hasn't created one.
        lastRefresh = System.currentTimeMillis();

        app.runDbTransaction("userstate", true, new DbTask() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", lastRefresh / 1000);
                update(cv, "uid = ?", new String[]{uid});
            }
        });
    }

    void sortSections() {
        // Sorts a copy by ascending position and swaps in a new copy-on-write list; Arrays.sort on
        // objects is stable, so sections with equal positions keep their current order. Code
        // already looping over the old list keeps walking the old object.
        if (sections.size() <= 1) {
            return;
        }

        Section[] sectionArray = new Section[sections.size()];
        sections.toArray(sectionArray);
        Arrays.sort(sectionArray, new Comparator<Section>() {
            @Override
            public int compare(Section section, Section section2) {
                return section.getPosition() - section2.getPosition();
            }
        });

        sections = new CopyOnWriteArrayList<Section>(sectionArray);
    }

    public String describe() {
        return StringFormatter.format(
                "User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n",
                uid, sections.size(), accounts.size(),
                accounts);
    }

    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", pendingFetches);
        // Claims both request slots at once; a call while either request is still outstanding
        // finds a nonzero count and does nothing. Without an account with service "flipboard" no
        // request is made.
        if (!needsFlipboardLogin() && pendingFetches.compareAndSet(0, 2)) {
            // fetch magazines
            FlipboardManager.getInstance().getFlapNetwork().getUserMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<MagazineListResult>() {
                @Override
                public void onFailure(Throwable e) {
                    pendingFetches.decrementAndGet();
                    log.debug("failure fetching magazines: %s", e);
                }

                @Override
                public void onResult(MagazineListResult response) {
                    // A null reply is replaced by an empty mutable list, which addMagazine and
                    // removeMagazine can later change in place.
                    magazines = response.magazines;
                    if (magazines == null) {
                        magazines = new ArrayList<>();
                    }

                    saveMagazineList(magazines, false);

                    // A success that brings the count to 0 posts the event; when the failing
                    // request is the one that finishes last, the count reaches 0 with no event.
                    if (pendingFetches.decrementAndGet() == 0) {
                        events.post(new MagazinesChangedEvent(UserSession.this));
                    }
                }
            });

            // fetch contributor magazines
            FlipboardManager.getInstance().getFlapNetwork().getContributorMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<MagazineListResult>() {
                @Override
                public void onFailure(Throwable e) {
                    pendingFetches.decrementAndGet();
                    log.debug("failure fetching contributor magazines: %s", e);
                }

                @Override
                public void onResult(MagazineListResult response) {
                    contributorMagazines = response.magazines;
                    if (contributorMagazines == null) {
                        // The contributor list falls back to an immutable empty list; nothing in
                        // this class adds to it.
                        contributorMagazines = Collections.emptyList();
                    }

                    saveMagazineList(contributorMagazines, true);

                    if (pendingFetches.decrementAndGet() == 0) {
                        events.post(new MagazinesChangedEvent(UserSession.this));
                    }
                }
            });
        }
    }

    public Section getSection(String remoteId) {
        // Tries the id as given, then with the "auth/" prefix toggled, so the two spellings find
        // each other; e.g. "sports" is looked up as "sports", then as "auth/sports". A null id
        // returns null.
        if (remoteId != null) {
            Section section = findCachedSection(remoteId);
            if (section == null) {
                String in;
                if (remoteId.startsWith("auth/")) {
                    in = remoteId.substring("auth/".length());
                } else {
                    in = "auth/" + remoteId;
                }
                section = findCachedSection(in);
            }
            return section;
        }
        return null;
    }

    public void syncAccounts(List<UserService> userServiceList) {
        // find difference between these services and our local ones and update accordingly
        Set<String> serverServices = new HashSet<String>(30);
        if (userServiceList != null) {
            for (UserService service : userServiceList) {
                serverServices.add(service.getService() + ":"  + service.getUserid());
            }
        }

        // Every local account whose key is not in the server set is removed first; a null list
        // leaves the set empty, so every local account is removed.
        List<Account> removals = new ArrayList<>(accounts.size());
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (!serverServices.contains(entry.getKey())) {
                removals.add(entry.getValue());
            }
        }
        removeAccounts(removals);

        if (userServiceList != null) {
            // save the server's services locally
            for (UserService userService : userServiceList) {
                UserService existingService = findUserService(userService.getService());
                if (existingService == null || existingService.equals(userService)) {
                    saveAccount(new Account(this, userService));
                }
            }
        }
    }

    public void loadFirstLaunchSections() {
        // Fetches a static JSON map from locale to default sections on the io scheduler and
        // handles the result on the main thread; a non-200 response is turned into an exception in
        // doOnNext so it reaches onFailure, which only records it.
        FlipboardManager.getInstance().getFlapNetwork().fetchStaticFile("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) throws Exception {
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                })
                .map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> response) throws Exception {
                        TypeDescriptor<Map<String, ArrayList<DefaultSectionInfo>>> typeToken = new TypeDescriptor<Map<String, ArrayList<DefaultSectionInfo>>>(){};
                        return JsonParser.fromStream(response.body().byteStream(), typeToken);
                    }
                }).subscribe(new ObserverAdapter<Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public void onResult(Map<String, ArrayList<DefaultSectionInfo>> sectionMap) {
                // Locale fallback: e.g. a default locale of fr_CA tries "fr_CA", then "fr", then
                // "en"; if "en" is missing too, get returns null.
                String locale = Locale.getDefault().toString();
                String fallbackLocale = Locale.getDefault().getLanguage();
                if (!sectionMap.containsKey(locale)) {
                    locale = sectionMap.containsKey(fallbackLocale) ? fallbackLocale : "en";
                }

                ArrayList<DefaultSectionInfo> sectionsInfos = sectionMap.get(locale);
                for (int i = 0; i < sectionsInfos.size(); i++) {
                    DefaultSectionInfo sectionInfo = sectionsInfos.get(i);
                    Section section = new Section(sectionInfo.remoteid, null, sectionInfo.title, "flipboard", sectionInfo.imageURL, false);
                    // Every section is added with a usage event, but only the last passes
                    // shouldSaveNavFrom true, so only it triggers updateSections and the
                    // unconditional SectionsChangedEvent2 inside reorderSections.
                    boolean lastSection = i == sectionsInfos.size() - 1;
                    addSection(section, true, lastSection, "default_toc", null, null);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                CrashReporter.recordNonFatal(e, null);
            }
        });
    }

    public Account findAccount(String service) {
        // First match by exact service name; if two accounts share a service, which one is
        // returned depends on the map's iteration order.
        for (Account a : accounts.values()) {
            String serviceName = a.getService();
            if (serviceName != null && serviceName.equals(service)) {
                return a;
            }
        }
        return null;
    }

    public void clearOldItemStorage() {
        // Nulls the items column of every row in the sections table, whatever its uid; fewer than
        // one updated row, e.g. an empty table, only logs a warning.
        app.runDbTask("sections", new DbTask() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("items", (byte[]) null);
                if (db.update(table, values, null, null) < 1) {
                    FlipLogger.MAIN.warn("Unable to clear old item storage");
                }
            }
        });
    }

    public void removeDuplicateSections() {
        // Keeps the first section for each remote id in list order and removes later ones; the
        // copy-on-write list is walked as a snapshot, so removing inside the loop is allowed. Ids
        // are compared exactly, unlike getSection, which also tries the "auth/" spelling.
        Set<String> seenRemoteIds = new HashSet<String>();
        for (Section section : sections) {
            if (!seenRemoteIds.add(section.getRemoteId())) {
                removeSection(section);
            }
        }
    }

    public void requestSync() {
        // Pulls with no listener; the result is still broadcast to every registered observer
        // through setSyncState.
        syncWithServer((MessageObserver<UserSession, SyncState, Object>) null);
    }

    public void syncIfRevisionMismatch(int revision) {
        // A null state always counts as a mismatch, so a session without state pulls whenever it
        // is given any revision.
        if (state == null || revision != state.getRevision()) {
            log.info("revision mismatch: syncing");
            requestSync();
        }
    }

    public Section getOrCreateFlipboardSection(String sectionId) {
        return getOrCreateSection(sectionId, null, null, "flipboard", null, false);
    }

    public String getAccountId(String service) {
        Account account = findAccount(service);
        if (account != null) {
            return account.getUsername();
        }
        return null;
    }

    public String getAccountSecret(String service) {
        Account account = findAccount(service);
        if (account != null) {
            return account.getToken();
        }
        return null;
    }

    public List<WebLink> getServiceLinks(String service) {
        // An immutable empty list comes back for a null service, a missing account or an account
        // without links.
        List<WebLink> links = Collections.emptyList();
        if (service != null) {
            Account account = findAccount(service);
            if (account != null) {
                if (account.getUserService() != null && account.getUserService().getLinks() != null) {
                    links = account.getUserService().getLinks();
                }
            }
        }
        return links;
    }


    public Section getCoverStories() {
        return coverStories;
    }

    public boolean hasAccount(String serviceName) {
        return findAccount(serviceName) != null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (s.equals("show_status_updates")) {
            showStatusUpdates = sharedPreferences.getBoolean("show_status_updates", true);
        }
    }

    public List<Magazine> getMagazines() {
        // For a logged-in user with nothing loaded, a fetch starts and an empty list is returned
        // for now; MagazinesChangedEvent signals when the fetched list is in place. A logged-out
        // session gets the null itself.
        if (magazines == null && isLoggedIn()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        return magazines;
    }

    public void removeSectionsByService(final String serviceName) {
        // Matches are collected first and removed afterwards, split between pendingSections (just
        // dropped from that list) and followed sections (removed through removeSection, which
        // deletes their rows and queues a push). The local pendingSections hides the field, which
        // is reached through UserSession.this.
        final List<Section> pendingSections = new ArrayList<Section>();
        final List<Section> liveSections = new ArrayList<Section>();
        forEachSectionForService(serviceName, new ItemCallback<Section>() {
            @Override
            public void onItem(Section section) {
                if (UserSession.this.pendingSections.contains(section)) {
                    pendingSections.add(section);
                } else {
                    liveSections.add(section);
                }
            }
        });
        for (Section section : pendingSections) {
            this.pendingSections.remove(section);
        }
        for (Section section : liveSections) {
            removeSection(section);
        }
    }

    private void forEachSectionForService(String serviceName, ItemCallback<Section> callback) {
        // Only private sections whose content service equals the name match; serviceName must not
        // be null because equals is called on it. The pending list is a plain ArrayList, so
        // callbacks must not change it while this runs.
        for (Section section : sections) {
            if (section.isPrivateSection() && serviceName.equals(section.getContentService2())) {
                callback.onItem(section);
            }
        }
        for (Section section : pendingSections) {
            if (section.isPrivateSection() && serviceName.equals(section.getContentService2())) {
                callback.onItem(section);
            }
        }
    }

    public String getRateMeReply() {
        // Null when any layer of the state is missing, not only when no reply was stored.
        if (state != null && state.state != null && state.state.data != null) {
            return state.state.data.rateMeReply;
        }
        return null;
    }

    public String getSubscriptionStatus(String serviceName) {
        String state = null;
        // Null for services that aren't server-configured subscription services. Otherwise the
        // answer escalates from "needsSubscription" to "needsUpgrade" for a subscriber and
        // "subscribed" for a subscriber who is also entitled; an entitled account that isn't a
        // subscriber still gets "needsSubscription".
        ConfigService serviceConfig = FlipboardManager.getInstance().getConfigService(serviceName);
        if (serviceConfig.fromServer && serviceConfig.isSubscriptionService) {
            state = "needsSubscription";
            Account account = findAccount(serviceConfig.id);
            if (account != null && account.isSubscriber()) {
                state = "needsUpgrade";
                if (account.isEntitled()) {
                    state = "subscribed";
                }
            }
        }
        return state;
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]",
                uid, sections.size(), accounts.size()
        );
    }

    /**
     * Modify the user state. The changes will be propagates to the server after a short delay.
     */
    public interface StateChange {
        /**
         * Modify the current user state. Return true if any changes were made,
         * false otherwise.
         */
        boolean run();
    }

    public void setRateMeReply(final String reply) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Returns false when the state has no data, so applyStateChange queues no push for
                // it.
                boolean changed = state != null && state.state != null && state.state.data != null;
                if (changed) {
                    state.state.data.rateMeReply = reply;
                }
                return changed;
            }
        });
    }

    public void setUid(final String newUid) {
        // "0" is the logged-out marker and can't be assigned; a logged-in session accepts only its
        // own uid again, as a no-op, and throws for any other.
        if (newUid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }

        if (isLoggedIn()) {
            if (!uid.equals(newUid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", newUid, uid));
            }
            // the same UID, so this is a no op
            return;
        }

        uid = newUid;
        FirebaseCrashlytics.getInstance().setUserId(newUid);

        // move the stored sections to the new uid
        app.runDbTransaction("sections", true, new DbTask() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("uid", newUid);

                for (Section section : sections) {
                    if (update(values, "id = ?", new String[]{String.valueOf(section.getSectionIndex())})) {
                        log.info("update user for section %s", section.getDisplayTitle());
                    } else {
                        log.error("failed to update section uid: %s", newUid);
                    }
                }
            }
        });

        app.onUserIdSet(this);

        // With a real uid the userstate row can exist, so it is created and the in-memory state
        // written to it; the home section and unread count become available only now.
        ensureUserStateRow();
        saveUserState();
        createHomeSection();
        fetchUnreadCount();

        if (OnboardingState.getStep() == 0) {
            AccountLogin.trackActivation("firstlaunch");
        }
    }

    public void fetchUnreadCount() {
        // Skipped without a home section, i.e. when logged out. The count is read under the home
        // section's remote id and UnreadCountChangedEvent is posted from the io thread; errors are
        // only logged.
        if (getHomeSection() == null) {
            return;
        }
        FlipboardManager.getInstance().getFlapNetwork().getUnreadCount("flipboard")
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UnreadNotificationsResponse>() {
                    @Override
                    public void accept(UnreadNotificationsResponse response) {
                        unreadCount = response.getUnreadCount(homeSection.getRemoteId());
                        events.post(new UnreadCountChangedEvent(UserSession.this));
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        FlipLogger.MAIN.info("Error updating notification count: %s", e.getMessage());
                    }
                })
                .subscribe(new ObserverAdapter());
    }

    public boolean hasSections() {
        return sections != null && !sections.isEmpty();
    }

    public final boolean needsFlipboardLogin() {
        // True until an account with service "flipboard" exists; it gates the home section,
        // fetchMagazines and isFirstRun.
        return findAccount("flipboard") == null;
    }

    public final boolean isFirstRun() {
        // First run means no such account yet and the manager's first-launch flag set;
        // applyStateChange queues no push during it unless syncPaused is set.
        return needsFlipboardLogin() && FlipboardManager.getInstance().isFirstLaunch();
    }

    /**
     * Returns an already-loaded section with this remote id, or null if it can't be found.
     */
    private Section findCachedSection(String sectionId) {
        // Search order is home section, followed sections, pending sections, then favorites; the
        // first exact remote-id match wins, so a followed section shadows a pending one with the
        // same id. A null id returns null.
        if (sectionId != null) {
            Section homeSection = getHomeSection();
            if (homeSection != null && sectionId.equals(homeSection.getRemoteId())) {
                return homeSection;
            }
            for (Section section : sections) {
                if (sectionId.equals(section.getRemoteId())) {
                    return section;
                }
            }
            for (Section section : pendingSections) {
                if (sectionId.equals(section.getRemoteId())) {
                    return section;
                }
            }
            Section favorite = FavoritesManager.findSection(sectionId);
            if (favorite != null) {
                return favorite;
            }
        }
        return null;
    }

    public void setUnreadCount(int unreadCount) {
        // Posts only when the value actually changes, so repeated equal counts cause no redraws.
        if (unreadCount != this.unreadCount) {
            this.unreadCount = unreadCount;
            events.post(new UnreadCountChangedEvent(this));
        }
    }

    /**
     * Look for a section, if not found create one and add it as a pending section.
     *
     * @param sectionId     the server id of the section.
     * @param sectionFeedId the feed type of the section.
     * @param sectionTitle  the title of the section.
     * @param service       service hosting the section.
     * @param image         URL of the section logo.
     * @param generated     passed on to the new section
     */
    public Section getOrCreateSection(String sectionId, String sectionFeedId, String sectionTitle, String service, String image, boolean generated) {
        // A created section goes only into pendingSections: it isn't followed or saved until
        // passed to addSection, and the next lookup of the same id returns this same object.
        Section section = getSection(sectionId);
        if (section == null) {
            section = new Section(sectionId, sectionFeedId, sectionTitle, service, image, generated);
            addPendingSection(section);
        }
        return section;
    }

    public List<Magazine> getContributorMagazines2() {
        // May be null before the table load or a fetch; unlike getMagazines, this starts no fetch.
        return contributorMagazines;
    }

    public Magazine findMagazine(String magazineId) {
        // Matches on magazineTarget, which every magazine in the list needs non-null because
        // equals is called on it; null before magazines are loaded.
        if (magazines == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            if (magazine.magazineTarget.equals(magazineId)) {
                return magazine;
            }
        }
        return null;
    }

    public boolean isContributorSection(Section section) {
        if (contributorMagazines != null) {
            // Compares against the "auth/"-prefixed form of the section's id, e.g. "abc" is
            // checked as "auth/abc"; false while contributor magazines are not loaded.
            String remoteId = section.getRemoteId();
            if (!remoteId.startsWith("auth/")) {
                remoteId = "auth/" + remoteId;
            }
            for (Magazine magazine : contributorMagazines) {
                if (magazine.remoteid.equals(remoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isContributorMagazineTarget(String magazineTarget) {
        if (contributorMagazines != null) {
            for (Magazine magazine : contributorMagazines) {
                String target = magazine.magazineTarget;
                if (target != null && target.equals(magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Magazine getMagazineById(String remoteid) {
        // Own magazines are searched before contributor ones, and the first remote-id match wins.
        for (Magazine magazine : getAllMagazines()) {
            if (magazine.remoteid.equals(remoteid)) {
                return magazine;
            }
        }

        return null;
    }

    public boolean isOwnMagazine(Section section) {
        if (section.isMagazine()) {
            // getMagazineByTarget may start a fetch and return null while magazines load, so this
            // answers false until then.
            Magazine magazine = getMagazineByTarget(section.getMeta().getMagazineTarget());
            if (magazine != null) {
                if (uid.equals(magazine.author.userid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void saveSection(final Section section) {
        final long startMs = System.currentTimeMillis();

        // Metadata goes to the disk cache first; the row update below matches on the section's row
        // id, so a section without a stored row (index 0 after removal) updates nothing.
        SectionCache.saveMetaToDisk(section);
        app.runDbTask("sections", new DbTask() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("descriptor", JsonParser.toBytes(section.getTocSection()));
                values.put("pos", section.getPosition());

                // Meta is marked unmodified before the write; the item and per-field columns are
                // nulled, leaving descriptor and pos as the row's content.
                section.getMeta().setModified(false);
                values.put("items", (byte[]) null);
                values.put("sectionId", (byte[]) null);
                values.put("title", (byte[]) null);
                values.put("service", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("remoteId", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("private", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("tocItem", (byte[]) null);
                values.put("metaData", (byte[]) null);

                if (update(values, "id = ?", new String[]{String.valueOf(section.getSectionIndex())})) {
                    long duration = System.currentTimeMillis() - startMs;
                    log.info("Saved section %s, %s items: %,d ms",
                            section.getDisplayTitle(),
                            section.getItems().size(),
                            duration
                    );
                }
            }
        });
    }

    public boolean isAuthorMuted(String authorId) {
        // Matches on the author id alone, unlike isItemHidden, which passes a full MutedAuthor to
        // the state's own check.
        if (authorId != null && state != null && state.state != null && state.state.data != null) {
            for (UserState.MutedAuthor mutedAuthor : state.state.data.getMutedAuthors()) {
                if (authorId.equals(mutedAuthor.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getStateRevision() {
        // -1 stands for "no state", below any real revision, so any server state looks newer.
        return state == null ? -1 : state.getRevision();
    }

    public UserState buildUserState() {
        // Long.parseLong needs a numeric uid and throws NumberFormatException otherwise, null
        // included.
        return new UserState(Long.parseLong(uid), state);
    }

    public Magazine getMagazineByTarget(String target) {
        // A null target returns null at once; unloaded magazines start a fetch and return null, so
        // callers see a miss until the fetch lands.
        if (target == null) {
            return null;
        } else if (magazines == null) {
            fetchMagazines();
            return null;
        }

        for (Magazine m : magazines) {
            if (m.magazineTarget.equals(target)) {
                return m;
            }
        }

        return null;
    }

    public List<Magazine> getAllMagazines() {
        // A new list each call: own magazines first, then contributor ones; either part is left
        // out while still null.
        List<Magazine> magazines = new ArrayList<>();
        if (this.magazines != null) {
            magazines.addAll(this.magazines);
        }
        if (contributorMagazines != null) {
            magazines.addAll(contributorMagazines);
        }
        return magazines;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Null without a state, which callers must tell apart from an empty map.
        if (state == null) {
            return null;
        }
        return state.getPushNotificationSettings();
    }

    public boolean removeSectionByRemoteId(String remoteId) {
        // Removes with an unsubscribe usage event and a reorder, through the same "auth/"-tolerant
        // lookup as getSection.
        return removeSectionById(remoteId, false, null);
    }

    /**
     * get or create a section for the feedSection. NOTE: section MAY not be fully added to backend yet.
     */
    public Section getOrAddSectionFromLink(FeedSectionLink feedSectionLink) {
        // Same lookup-or-pending rule as getOrCreateSection, with the new section built from the
        // link itself.
        Section section = getSection(feedSectionLink.remoteid);
        if (section == null) {
            section = new Section(feedSectionLink);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * get or create a section for the valid link. NOTE: section MAY not be fully added to backend yet.
     */
    public Section getOrAddValidSection(ValidSectionLink validSectionLink) {
        // Same lookup-or-pending rule, with the new section built from the link's id, feed type,
        // title and service and no image.
        Section validSection = getSection(validSectionLink.getRemoteId());
        if (validSection == null) {
            validSection = new Section(validSectionLink.getRemoteId(), validSectionLink.getFeedType(), validSectionLink.getTitle(), validSectionLink.getService(), null, false);
            addPendingSection(validSection);
        }
        return validSection;
    }

    /**
     * Follows and adds a section on a background thread.
     */
    public void addSectionAsync(final Section section, final boolean persistenceFlag, final boolean postUpdate, final String referringPage, final String impressionId, final Ad ad, final String method) {
        // Runs followAndAddSection on the io scheduler, so its database work and network request
        // stay off the calling thread; the caller gets no result back.
        Observable.just(section).subscribeOn(Schedulers.io()).doOnNext(new Consumer<Section>() {
            @Override
            public void accept(Section section) throws Exception {
                followAndAddSection(section, persistenceFlag, postUpdate, referringPage, impressionId, ad, method);
            }
        }).subscribe();
    }

    public void setProminenceOverride(final String override) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Returns false without a state, so no push is queued.
                if (state == null) {
                    return false;
                }
                state.state.data.prominenceOverrideType = override;
                return true;
            }
        });
    }

    public void addPendingSection(Section section) {
        // No duplicate check: callers look the id up first, as getOrCreateSection does.
        pendingSections.add(section);
    }

    /**
     * Modify the current state. State changes will be propagated to the server after a short delay.
     */
    public boolean applyStateChange(StateChange listener) {
        // The StateChange's answer becomes the return value; a null StateChange counts as a
        // change, which is how callers force a push of the current sections.
        boolean result = true;

        synchronized (lock) {
            // The change runs under lock, so its edit and the snapshot built below can't
            // interleave with the sync timer taking pendingState.
            if (listener != null && !listener.run()) {
                result = false;
            }

            // no sync while applying server state, on first run or without a logged in user
            if ((!syncPaused && (isFirstRun() || !isLoggedIn())) || applyingServerState || !result) {
                return result;
            }

            // Don't propagate empty states!
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return result;
            }

            // keep track of the latest state change
            pendingState = buildUserState();

            syncNeededTime = System.currentTimeMillis();

            for (Section section : sections) {
                if (section != coverStories) {
                    pendingState.addSection(section.getTocSectionForUpdate());
                }
            }

            // Offline, nothing is armed: pendingState and the stored syncNeeded stay until
            // resumePendingSync or scheduleSync sends them. Each call restarts the 5000 ms delay,
            // so the push happens five seconds after the last change of a burst.
            if (app.getNetworkManager().isConnected()) {
                scheduleSyncAfter(5000);
            }
        }

        // remember that a sync is needed
        app.runDbTransaction("userstate", true, new DbTask() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("syncNeeded", syncNeededTime / 1000);
                update(cv, "uid = ?", new String[]{uid});
            }
        });

        return result;
    }

    public Section replaceSection(Section toAdd, String navFrom) {
        // Finds the section with the same remote id, removes it without a reorder and inserts the
        // replacement at that index; e.g. for [cover, A, B] replacing A, A is removed and the new
        // A lands at index 1. With no match, -1 is passed and insertSection puts it at index 1.
        int pos = sections.size();
        Section old = null;
        int i = 0;
        for (Section section : sections) {
            if (section.isSameRemoteId(toAdd)) {
                old = section;
                pos = i;
                break;
            }
            i++;
        }
        if (old != null) {
            removeSectionInternal(old, false, true, navFrom);
        }
        return insertSection(toAdd, pos == sections.size() ? -1 : pos, true, true, true, navFrom, null, null);
    }

    public boolean removeSection(Section section) {
        // Removes with the reorder and the unsubscribe usage event both on; cover stories and
        // unknown sections give false.
        return removeSectionInternal(section, true, true, null);
    }

    public void recordLocalLike(boolean like) {
        // Kept in shared preferences, not in the user state, so it is never part of a push; each
        // call moves the count by one and posts LocalCountChangedEvent.
        int count = prefs.getInt("local_like_count", 0);
        if (like) {
            count = count + 1;
        } else {
            count = count - 1;
        }
        prefs.edit().putInt("local_like_count", count).apply();
        events.post(new LocalCountChangedEvent(this));
    }

    public void reorderSections(final List<Section> allSections, boolean sendUsageEvents) {
        // An empty list changes nothing and posts no event.
        if (allSections.size() == 0) return;

        final List<Section> movedSections = new ArrayList<Section>();

        // find the sections that moved
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // first position is after cover stories, or 0 if the first section isn't cover stories
                int index = (!allSections.get(0).isCoverStories() ? 1 : 0);
                for (Section s : allSections) {
                    // Only sections whose position changes are recorded; sortSections then swaps
                    // the field for a new list while this loop keeps walking the old one.
                    if (s.getPosition() != index) {
                        s.setPosition(index);
                        movedSections.add(s);
                    }
                    index++;
                }

                if (movedSections.size() > 0) {
                    sortSections();
                    return true;
                }

                // Returning false when nothing moved means applyStateChange queues no push.
                return false;
            }
        });

        // update the db after 1000 ms
        if (movedSections.size() > 0) {
            events.post(new SectionsChangedEvent2(this));
            log.info("Syncing state: %d moved", movedSections.size());
            // The position writes wait 1000 ms on the app's handler and go out in one transaction,
            // while memory and the event change at once; a section removed in between keeps its
            // old row id in this list.
            app.postDelayed(1000L, new Runnable() {
                @Override
                public void run() {
                    app.runDbTransaction("sections", true, new DbTask() {
                        @Override
                        public void run() {
                            for (Section section : movedSections) {
                                ContentValues values = new ContentValues();
                                values.put("pos", section.getPosition());
                                if (update(values, "id = ?", new String[]{String.valueOf(section.getSectionIndex())})) {
                                    log.info("set db section pos: %s: %d ", section.getDisplayTitle(), section.getPosition());
                                }
                            }
                        }
                    });
                }
            });
        } else if (sendUsageEvents) {
            events.post(new SectionsChangedEvent2(this));
        }
    }

    public void addFirstRunSections(ConfigFirstLaunch firstLaunch, int threeToFive, String navFrom) {
        // The topic-picker list replaces the default one when the picker wasn't skipped and that
        // list exists.
        List<FirstRunSection> firstRunSections = firstLaunch.DefaultSections;
        if (!FlipboardManager.getInstance().isTopicPickerSkipped() && firstLaunch.TopicPickerDefaultSections != null) {
            firstRunSections = firstLaunch.TopicPickerDefaultSections;
        }
        for (FirstRunSection toChooseFrom : firstLaunch.SectionsToChooseFrom) {
            if (toChooseFrom.preselected) {
                // The first threeToFive preselected choices are skipped and only later ones are
                // added; e.g. with 3 and five preselected choices, the last two are added.
                if (threeToFive > 0) {
                    threeToFive--;
                    continue;
                }
                Section section = new Section(toChooseFrom, toChooseFrom.title);
                addSection(section, true, true, navFrom, null, null);
                section.setEnabled(true);
            }
        }
        for (FirstRunSection toAdd : firstRunSections) {
            // Excluded ids are left out; the rest are added with a usage event and enabled.
            if (!FlipboardManager.getInstance().isExcludedSection(toAdd.remoteid)) {
                Section section = new Section(toAdd, toAdd.title);
                addSection(section, true, true, navFrom, null, null);
                section.setEnabled(true);
            }
        }
    }

    public Section addSection(Section section, boolean sendUpdate, boolean shouldSaveNavFrom, String nav_from, String impressionId, String method) {
        // -1 makes insertSection put the section at index 1, right after cover stories, with a
        // reorder afterwards.
        return insertSection(section, -1, true, sendUpdate, shouldSaveNavFrom, nav_from, impressionId, method);
    }

    public Section addSectionAt(Section section, int position, boolean sendUpdate, boolean shouldSaveNavFrom, String nav_from, String impressionId, String method) {
        // position must not exceed the list size, since insertSection passes it straight to
        // List.add; 0 and -1 both mean index 1, and -2 means the end.
        return insertSection(section, position, true, sendUpdate, shouldSaveNavFrom, nav_from, impressionId, method);
    }

    public Section followAndAddSection(final Section section, boolean sendUpdate, boolean shouldSaveNavFrom, final String nav_from, final String impressionId, final Ad ad, final String method) {
        if (section != null && section.isFlipboardProfile()) {
            // For a profile the follow flag is set optimistically and ItemsContainer posted before
            // the request; on failure the earlier flag is restored and posted again. The usage
            // event and ad metric are logged only on completion, and with no user id no request is
            // made but the flag is still set.
            final boolean isCurrentlyFollowing = section.getTocSection().isFollowingAuthor();
            if (section.getTocSection().getUserid() != null) {
                List<String> userIdList = Collections.singletonList(section.getTocSection().getUserid());
                FlipboardManager.getInstance().getFlapNetwork().follow(userIdList, section.getService(), null)
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Consumer<FlapObjectResult>() {
                            @Override
                            public void accept(FlapObjectResult response) throws Exception {
                                if (!response.success) {
                                    throw new RuntimeException("Server says unsuccessful");
                                }
                            }
                        }).subscribe(new ObserverAdapter<FlapObjectResult>() {
                    @Override
                    public void onFailure(Throwable e) {
                        // move it back to how it was before
                        section.getTocSection().setFollowingAuthor(isCurrentlyFollowing);
                        events.post(new ItemsContainer(UserSession.this, section));
                    }

                    @Override
                    public void onFinished() {
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2())
                                .set(UsageEvent.CommonEventData.type, section.getFeedType())
                                .set(UsageEvent.CommonEventData.nav_from, nav_from)
                                .submit();

                        AdManager2.logAdMetric(impressionId, ad, true, false);
                    }
                });
            }
            section.getTocSection().setFollowingAuthor(true);
            events.post(new ItemsContainer(this, section));
        }
        return addSection(section, sendUpdate, shouldSaveNavFrom, nav_from, impressionId, method);
    }

    private Section insertSection(final Section section, final int insertPosition, boolean shouldSync, final boolean shouldAlertUsageClick, boolean shouldSaveNavFrom, final String nav_from, final String impressionId, final String method) {
        log.debug("requesting addSection for section %s, for index %d", section.getDisplayTitle(), insertPosition);
        // check to see if we already have the section
        for (Section s : sections) {
            if (s.isSameRemoteId(section)) {
                return s;
            }
        }

        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // -2 appends at the end
                int pos = (section == coverStories ? 0 : insertPosition > 0 ? insertPosition : (insertPosition == -2 ? sections.size() : 1));
                if (section != coverStories) {
                    section.setBootstrapped(true);
                }

                // Done inside applyStateChange so the queued snapshot already contains the new
                // section.
                sections.add(pos, section);
                section.setPosition(pos);
                return true;
            }
        });

        // insert the persistence record
        app.runDbTransaction("sections", true, new DbTask() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("pos", section.getPosition());
                values.put("descriptor", JsonParser.toBytes(section.getTocSection()));
                // The row id from insert becomes the section index that later updates and deletes
                // match with "id = ?"; a negative result skips the usage event.
                section.setSectionIndex(insert(values));
                if (section.getSectionIndex() >= 0) {
                    if (shouldAlertUsageClick) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, SectionIdUtil.normalize(section.getRemoteId()));
                        event.set(UsageEvent.CommonEventData.method, SectionIdUtil.normalize(method));
                        event.set(UsageEvent.CommonEventData.nav_from, nav_from);
                        event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        if (section.getTotalCount() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, section.getTotalCount());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getDescription());
                        event.submit(true);
                        AdManager2.logAdMetric(impressionId, null, false, false);
                    }
                    log.info("just inserted section %s gets ID: %d: %s", section.getRemoteId(), section.getSectionIndex(), section.getMeta());
                }
            }
        });

        // save the items
        SectionCache.saveItemsToDisk(section, true);

        events.post(new ItemsContainer(this, section));

        // With shouldSync, reorderSections renumbers every position to match the list, which may
        // queue another push and schedules the delayed position writes; otherwise the event is
        // posted only when shouldSaveNavFrom is true.
        if (shouldSync) {
            reorderSections(sections, shouldSaveNavFrom);
        } else if (shouldSaveNavFrom) {
            events.post(new SectionsChangedEvent2(this));
        }

        // The manager is told about the section only for a logged-in user and only when it is
        // neither in progress nor cover stories.
        if (shouldSaveNavFrom && !section.isInProgress() && !section.isCoverStories() && isLoggedIn()) {
            FlipboardManager.getInstance().updateSections(Collections.singletonList(section));
        }

        return section;
    }

    /**
     * Comma-separated list of the services of all accounts.
     */
    public String getServiceNames() {
        // Joined with ", " in the map's iteration order, e.g. two accounts give "a, b"; no
        // accounts gives an empty string.
        if (accounts == null || accounts.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Iterator<Account> it = accounts.values().iterator();
        while (it.hasNext()) {
            Account account = it.next();
            sb.append(account.getService());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    private boolean removeSectionInternal(final Section section, final boolean shouldSync, final boolean sendUpdate, final String nav_from) {
        // Cover stories is matched by identity and can't be removed; false is returned with
        // nothing changed.
        if (section == coverStories) {
            // may not remove cover stories
            return false;
        }

        boolean removed = applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // indexOf uses equals; a section not in the list returns false, so no row is
                // deleted and no event posted.
                int index = sections.indexOf(section);
                if (index < 0) {
                    log.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                } else {
                    sections.remove(index);
                    section.setBootstrapped(false);
                    log.debug("removed section: %s", section);
                    // The unsubscribe usage event goes out inside the state change, only when
                    // sendUpdate is true.
                    if (sendUpdate) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                        event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2());
                        event.set(UsageEvent.CommonEventData.nav_from, nav_from);
                        event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        if (section.getTotalCount() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, section.getTotalCount());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getDescription());
                        event.submit();
                    }
                    return true;
                }
            }
        });

        if (removed) {
            final Section removedSection = section;
            this.app.runDbTransaction("sections", true, new DbTask() {
                @Override
                public void run() {
                    delete("id = ?", new String[]{String.valueOf(removedSection.getSectionIndex())});
                }
            });

            SectionCache.clearSection(section);
            // With shouldSync, reorderSections closes the gap; e.g. removing B from [cover(0),
            // A(1), B(2), C(3)] moves C to 2 and queues a push.
            if (shouldSync) {
                reorderSections(sections, true);
            } else {
                events.post(new SectionsChangedEvent2(this));
            }
            // The detached section keeps no row id, so a later saveSection on it updates nothing.
            section.setSectionIndex(0);

            events.post(new ItemsContainer(this, section));
        }

        return removed;
    }

    public void saveMagazines(List<Magazine> magazines) {
        // Passing willFetch false means a null list is ignored and the current magazines kept.
        setMagazines(magazines, false);
    }

    public void saveMagazineList(final List<Magazine> magazines, final boolean contributorMagazines) {
        // Replaces the stored rows of one kind (contributor 1 or 0) for this uid: all are deleted,
        // then one row per magazine is inserted with its JSON descriptor. A missing table only
        // logs.
        FlipboardManager.getInstance().runDbTask("magazines", new DbTask() {
            @Override
            protected void run() {
                if (tableExists("magazines")) {
                    delete("uid = ? AND contributor = ?", new String[]{uid, contributorMagazines ? "1" : "0"});

                    for (Magazine magazine : magazines) {
                        ContentValues values = new ContentValues();
                        values.put("uid", uid);
                        values.put("contributor", contributorMagazines);
                        values.put("descriptor", JsonParser.toBytes(magazine));

                        insert(values);
                    }
                } else {
                    log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    public void saveAccount(final Account account) {
        app.runDbTransaction("accounts", true, new DbTask() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                // Lookup is by key, so a second account for the same service and user replaces the
                // first rather than adding a row.
                Account existing = accounts.get(account.getKey());
                values.put("uid", uid);
                values.put("descriptor", JsonParser.toBytes(account.getUserService()));
                values.put("service", (byte[]) null);
                values.put("serviceId", (byte[]) null);
                values.put("name", (byte[]) null);
                values.put("screenName", (byte[]) null);
                values.put("email", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("profile", (byte[]) null);
                values.put("metaData", JsonParser.toBytes(account.getMeta()));

                if (existing != null) {
                    // An existing account keeps its row id and stored meta; when that meta isn't
                    // marked modified and the accounts are equal, nothing is written and no event
                    // follows.
                    account.setId(existing.getId());
                    account.setMeta(existing.getMeta());
                    if (!account.getMeta().modified && existing.equals(account)) {
                        return;
                    }
                    update(values, "id = ?", new String[]{String.valueOf(existing.getId())});
                    log.info("Updated account: %s:%s", account.getService(), existing.getId());

                    accounts.put(account.getKey(), account);
                } else {
                    // A new account gets the inserted row id, is announced with AccountAddedEvent
                    // and enables the sections of its service.
                    account.setId(insert(values));
                    if (account.getId() >= 0) {
                        log.debug("added account: %s", account);
                    }
                    accounts.put(account.getKey(), account);
                    events.post(new AccountAddedEvent(UserSession.this, account));
                    updateSectionsForAccount(account);
                }
                // Cleared after the write, so the next save of an equal account is skipped.
                account.getMeta().modified = false;
                updateCrashlyticsUser(account);

                // Each save of the "flipboard" account that reaches this point, insert or changed
                // update, calls FcmRegistration.register.
                if ("flipboard".equals(account.getService())) {
                    FcmRegistration.register();
                }
            }
        });
    }

    void updateSectionsForAccount(Account account) {
        // With a null account, every section outside the "flipboard" service whose service has an
        // account is enabled, as after a no-op sync; with an account, its private sections are
        // enabled. Sections are only enabled here, never disabled.
        for (Section existingSection : sections) {
            if (account == null) {
                if (!"flipboard".equals(existingSection.getContentService2()) && hasAccount(existingSection.getContentService2())) {
                    existingSection.setEnabled(true);
                }
            } else {
                if (existingSection.isPrivateSection() && existingSection.getContentService2().equals(account.getService())) {
                    existingSection.setEnabled(true);
                }
            }
        }
    }

    private void updateCrashlyticsUser(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", account.getUsername());
        }
    }

    public void removeAccounts(final List<Account> removed) {
        // Each account's row is deleted by id, it leaves the map by key, and one
        // AccountRemovedEvent is posted per account.
        app.runDbTransaction("accounts", true, new DbTask() {
            @Override
            public void run() {
                for (Account account : removed) {
                    String id = String.valueOf(account.getId());
                    log.info("removing account: %s", account);
                    delete("id = ?", new String[]{id});
                    accounts.remove(account.getKey());
                    clearCrashlyticsUser(account);
                    events.post(new AccountRemovedEvent(UserSession.this));
                }
            }
        });
    }

    private void clearCrashlyticsUser(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", "");
        }
    }

    public void setMagazines(List<Magazine> magazines, boolean willFetch) {
        // A null list is stored only with willFetch true, which makes getMagazines start a fetch
        // next time; otherwise null is ignored.
        if (willFetch || magazines != null) {
            this.magazines = magazines;
        }        
    }

    void loadLocalData(boolean async) {
        // The background path posts MagazinesChangedEvent once loading ends; the direct path posts
        // nothing.
        if (async) {
            FlipboardManager.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    loadMagazines();
                    events.post(new MagazinesChangedEvent(UserSession.this));
                }
            });
        } else {
            loadMagazines();
        }
    }

    void refreshSectionStates() {
        // Called after muting or unmuting so each followed section re-runs ensureTocItem against
        // the new state.
        for (Section section : sections) {
            section.ensureTocItem();
        }
    }

    void applyServerState(final UserState newState) {
        // A reply without an inner state is reported and ignored, leaving local state as it is.
        if (newState.state == null) {
            CrashReporter.recordNonFatal(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        final int currentRevision = getStateRevision();
        final int newRevision = newState.getRevision();

        // Same revision: nothing is replaced, but sections whose service now has an account are
        // enabled.
        if (newRevision == currentRevision) {
            log.info("sync not required: revision %d", currentRevision);
            updateSectionsForAccount(null);
            return;
        } else if (newState.state.unmodified && newRevision < currentRevision) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", currentRevision, newRevision);
            CrashReporter.recordNonFatal(new IllegalStateException("State is unmodified, but the revision is different"), null);
            state.state.revision = newState.state.revision;
            return;
        }

        // A reply with no sections is reported with its JSON and rejected, so a server glitch
        // can't wipe the local list.
        if (newState.state.data == null || newState.state.data.tocSections == null || newState.state.data.tocSections.isEmpty()) {
            CrashReporter.recordNonFatal(new IllegalStateException("State from the server is not acceptable"), JsonParser.toJsonString(newState));

            return;
        }

        // The server state replaces local state and is written at once with syncNeeded 0, before
        // sections are reconciled.
        state = newState;

        // the server state replaces any pending local change
        syncNeededTime = 0;

        saveUserState();

        Set<String> serverSectionIds = new HashSet<String>();
        for (TocSection tocSection : newState.state.data.tocSections) {
            serverSectionIds.add(tocSection.getRemoteid());
        }

        log.info("sync: server sections: %s", serverSectionIds);

        if (serverSectionIds.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", newState);
            return;
        }

        boolean sectionsChanged = false;
        boolean sectionOrderChanged = false;
        Section newSection;
        // Stays set until the finally block, so every insert and removal below changes memory and
        // the database but queues no push; it is cleared even if an exception escapes.
        applyingServerState = true;
        final FlipboardManager app = FlipboardManager.getInstance();

        try {
            // Walks backwards so removals don't shift the indexes still to visit; every local
            // section missing from the server list is removed without usage event or reorder.
            // Cover stories survives through removeSectionInternal's own check.
            for (int i = sections.size(); --i >= 0; ) {
                Section section = sections.get(i);
                if (!serverSectionIds.contains(section.getRemoteId())) {
                    if (!serverSectionIds.contains(section.getRemoteId())) {
                        removeSectionInternal(section, false, false, null);
                        continue;
                    }
                }

                log.info("keep section %s", section);
            }

            // Server order is applied from position 1, with 0 left to cover stories. Each entry is
            // inserted at insertPos, or the existing one has its position corrected and saved;
            // e.g. server [X, A] with local [cover, A(1)] inserts X at 1, then moves A from 1 to
            // 2.
            int insertPos = 1;
            for (TocSection tocSection : newState.state.data.tocSections) {
                newSection = new Section(tocSection);
                Section section = insertSection(newSection, insertPos, false, false, false, null, null, null);
                boolean isNewSection = (section == newSection);
                sectionsChanged |= isNewSection;

                if (section.getPosition() != insertPos) {
                    section.setPosition(insertPos);
                    saveSection(section);
                    sectionOrderChanged = true;
                }

                if (isNewSection) {
                    section.setEnabled(true);
                }

                ++insertPos;
            }

            // Sorting runs only when a position changed; the event is posted once if anything
            // changed at all.
            if (sectionOrderChanged) {
                sortSections();
                events.post(new SectionsChangedEvent2(this));
            } else if (sectionsChanged) {
                events.post(new SectionsChangedEvent2(this));
            }
            // The manager hears of sections only when new ones were added, not for reorders alone.
            if (sectionsChanged) {
                FlipboardManager.getInstance().updateSections(sections);
            }
            app.saveUser(this);
        } finally {
            applyingServerState = false;
        }
    }

    public void syncWithServer(final MessageObserver<UserSession, SyncState, Object> listener) {
        // The listener is added before the checks, so it also hears the SYNC_FAILED of an early
        // return and is then removed.
        if (listener != null) {
            addSyncListener(listener);
        }

        if (pendingState != null) {
            // can't sync down with a pending sync up
            setSyncState(SyncState.SYNC_FAILED);
            return;
        }

        if (!isLoggedIn()) {
            // can't sync down without a logged in user
            setSyncState(SyncState.SYNC_FAILED);
            return;
        }

        // only a single sync at a time
        if (syncState == SyncState.SYNC_STARTED) {
            FlipLogger.MAIN.debug("Not doing a down sync: one is already running");
            return;
        }

        setSyncState(SyncState.SYNC_STARTED);
        FlapNetwork network = FlipboardManager.getInstance().getFlapNetwork();
        network
                .getUserState(state == null ? -1 : state.getRevision())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState response) throws Exception {
                        if (!response.success) {
                            throw new RuntimeException(response.errormessage);
                        }
                        // Three outcomes: an empty reply with local state pushes the local copy; a
                        // lower server revision pushes local again; otherwise the server state is
                        // applied. An empty reply without local state changes nothing and still
                        // counts as success.
                        if (response.empty()) {
                            if (state != null) {
                                // server doesn't have our state, push our copy of state to server.
                                applyStateChange(null);
                            }
                        } else if (response.getRevision() < getStateRevision()) {
                            // our local state is newer, push it again
                            applyStateChange(null);
                        } else {
                            // saves latest state to db immediately.
                            applyServerState(response);
                        }

                        setSyncState(SyncState.SYNC_SUCCEEDED);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        log.info("GetState failure: %s", e);
                        // Errors, including the exception thrown for an unsuccessful reply, end
                        // the pull as SYNC_FAILED.
                        setSyncState(SyncState.SYNC_FAILED);
                    }
                })
                .subscribe(new ObserverAdapter());
    }

    private void pushUserState(UserState state) {
        // Fire-and-forget: the result reaches the session only through the handlers attached in
        // putUserState.
        putUserState(state)
                .subscribe(new ObserverAdapter());
    }

    public Observable<UserState> putUserState(final UserState state) {
        // Cancels an armed timer at call time so an older scheduled push can't follow this one.
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
        }
        return FlipboardManager.getInstance().getFlapNetwork().putUserState(state).
                doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState response) throws Exception {
                        // A server-issued user id is adopted by a logged-out session through
                        // setUid; e.g. a reply with userid 123 sets uid to "123".
                        if (response.userid > 0 && !isLoggedIn()) {
                            setUid(String.valueOf(response.userid));
                        }
                        // On success the pushed snapshot becomes the current state with the
                        // server's revision, is saved, and positions are renumbered.
                        if (response.success) {
                            // sync succeeded

                            // store as our current state
                            UserSession.this.state = state;

                            log.info("put state succeeded: revision %s => %s", UserSession.this.state.state.revision, response.revision);

                            // accept the new revision
                            UserSession.this.state.state.revision = response.revision;

                            saveUserState();

                            setSyncState(SyncState.SYNC_SUCCEEDED);

                            // renumber the section positions
                            for (int i = sections.size(); --i >= 0; ) {
                                Section section = sections.get(i);
                                if (section.getPosition() != i) {
                                    section.setPosition(i);
                                }
                            }
                        } else {
                            // sync failed, server is unhappy with our state.
                            log.info("put state failed: %s", response);
                            // get current state from server.
                            refreshUserInfo(new FlapClient.Callback() {
                                @Override
                                public void onSuccess(Object o) {
                                    setSyncState(SyncState.SYNC_SUCCEEDED);
                                }

                                @Override
                                public void onError(String message) {
                                    setSyncState(SyncState.SYNC_FAILED);
                                }
                            });
                        }
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        log.info("PutState failure: %s", e);
                        setSyncState(SyncState.SYNC_FAILED);
                    }
                });
    }

    public boolean shouldRefreshUserInfo(long now) {
        // True only with a state, an unpaused network manager, and at least 120000 ms since the
        // last refreshUserInfo request.
        return hasState()
                && !FlipboardManager.getInstance().getNetworkManager().isPaused()
                && (now - lastCoverFetch) >= 120000L;
    }

    public void refreshUserInfo(final FlapClient.Callback callback) {
        // A pending change blocks the pull, reported as onError(null), so unpushed edits aren't
        // overwritten.
        if (pendingState != null) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }
        // Stamped before the request, so failed attempts also count towards the two-minute wait.
        lastCoverFetch = System.currentTimeMillis();

        FlipboardManager.getInstance().getFlapNetwork().userInfo(getStateRevision())
                .subscribeOn(Schedulers.io())
                .subscribe(new ObserverAdapter<UserInfo>() {
                    @Override
                    public void onFailure(Throwable e) {
                        FlipLogger.MAIN.debug("failure: %s", e.getMessage());
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }

                    @Override
                    public void onResult(UserInfo response) {
                        UserInfo userInfo = response.get();
                        // An empty reply changes nothing but still reports success to the
                        // callback.
                        if (!userInfo.empty()) {
                            privateProfile = userInfo.privateProfile;

                            // sync accounts
                            syncAccounts(userInfo.myServices);

                            saveMagazines(userInfo.magazines);

                            // take the sections returned and replace ours
                            applyServerState(new UserState(userInfo));

                            // got new statistics
                            if (userInfo.userState != null && !userInfo.userState.equals(state.statistics)) {
                                state.statistics = userInfo.userState;
                                saveUserState();
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess((Object) null);
                        }
                    }
                });
    }

    public enum FeedbackType {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    /**
     * Carries the item the feedback is about, keyed on the bus by its FeedbackType.
     */
    public static class FeedbackEvent extends TypedBus.Event<FeedbackType> {
        public final FeedItem item;

        public FeedbackEvent(FeedbackType type, FeedItem item) {
            super(type);
            this.item = item;
        }
    }

    public final TypedBus<FeedbackEvent, FeedbackType> feedbackBus = new TypedBus<FeedbackEvent, FeedbackType>();

    @Deprecated
    public static abstract class HideEvent extends TypedBus.Event<HideEvent.HideType> {
        public enum HideType {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }
        /**
         * String resource id of the title shown for the hidden item or muted source.
         */
        public final int titleResId;

        public HideEvent(HideType type, int titleResId) {
            super(type);
            this.titleResId = titleResId;
        }
    }

    public static class SourceMutedEvent extends HideEvent {
        public SourceMutedEvent(int titleResId) {
            super(HideType.SOURCE_MUTED, titleResId);
        }
    }

    public static class ItemHiddenEvent extends HideEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item, int titleResId) {
            super(HideType.ITEM_HIDDEN, titleResId);
            this.item = item;
        }
    }

    /**
     * Receives ItemHiddenEvent from hideItem and hideItemSource, and SourceMutedEvent from the
     * mute methods.
     */
    public final TypedBus<HideEvent, HideEvent.HideType> hideBus = new TypedBus<HideEvent, HideEvent.HideType>();

    /**
     * Try to match item to one of the urls, or the muted authors of the user state
     */
    private boolean isItemHidden(FeedItem item, boolean includeMuted) {
        // Needs a non-null state; shouldHideItem checks that before calling. Hidden URLs are
        // checked first, and muted authors and domains only with includeMuted.
        String sourceUrl = item.getSourceURL();
        boolean hidden = false;
        if (sourceUrl != null && state.isHiddenURL(item.getSourceURL())) {
            hidden = true;
        } else if (includeMuted) {
            // A pooled probe is reused when available, filled from the item's author fields and
            // released whether or not the item turns out hidden.
            UserState.MutedAuthor cachedMutedAuthor = cache.acquire(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            UserState.MutedAuthor targetAuthor = cachedMutedAuthor != null ? cachedMutedAuthor : new UserState.MutedAuthor();

            targetAuthor.authorID = item.getUserid();
            targetAuthor.authorUsername = item.getAuthorUsername();
            targetAuthor.authorDisplayName = item.getAuthorDisplayName();
            targetAuthor.serviceName = item.getService();

            // A muted author hides the item; otherwise a source domain listed in
            // mutedSourceDomains does.
            if (!state.isAuthorMuted(targetAuthor)) {
                if (item.getSourceDomain() != null && state.state != null && state.state.data != null) {
                    if (state.state.data.mutedSourceDomains.contains(item.getSourceDomain())) {
                        hidden = true;
                    }
                }
            } else {
                hidden = true;
            }

            cache.release(UserState.MutedAuthor.class, targetAuthor);
        }
        return hidden;
    }

    public void hideItem(FeedItem item) {
        // Only posts the event; nothing is added to the user state, unlike hideItemSource.
        hideBus.post(new ItemHiddenEvent(item, StringResources.hidden_item_text_hidden));
    }

    public boolean removeSectionWithNav(Section section, boolean shouldSync, String nav_from) {
        // The caller's shouldSync becomes removeSectionInternal's sendUpdate, so it decides
        // whether the unsubscribe usage event is sent; the reorder always runs.
        return removeSectionInternal(section, true, shouldSync, nav_from);
    }

    public boolean removeSectionById(String remoteSectionId, boolean shouldSync, String nav_from) {
        // Resolved through getSection, so the "auth/" spelling matches too; false when no section
        // is found or the removal is refused.
        Section section = getSection(remoteSectionId);
        return section != null && removeSectionInternal(section, true, true, nav_from);
    }

    public void hideItemSource(final FeedItem item) {
        final String url = item.getSourceURL();
        // A null URL does nothing; the event is posted only when the URL was newly added, and only
        // then is a push queued.
        if (url != null) {
            applyStateChange(new StateChange() {
                @Override
                public boolean run() {
                    boolean changed = state != null && state.addHiddenURL(url);
                    if (changed) {
                        hideBus.post(new ItemHiddenEvent(item, StringResources.story_hidden_label_title));
                    }
                    return changed;
                }
            });
        }
    }

    public void updateMagazine(Magazine magazine) {
        // Replaces the first magazine with the same target at the same index; with no match the
        // list is unchanged, but the event is still posted. magazines must be non-null.
        int size = magazines.size();
        for (int i = 0; i < size; i++) {
            if (magazines.get(i).magazineTarget.equals(magazine.magazineTarget)) {
                magazines.remove(i);
                magazines.add(i, magazine);
                break;
            }
        }
        events.post(new MagazinesChangedEvent(this));
    }

    public void saveMagazineChange(Magazine magazine, FlapClient.Callback<Map<String, Object>> callback) {
        // The local list changes before the server call, so the UI reflects the edit whatever the
        // call's outcome.
        updateMagazine(magazine);
        app.getFlapClient().editMagazine(this, magazine, callback);
    }

    public void removeMagazine(String magazineTarget) {
        // The magazine's section is unfollowed as well; the event is posted even when no magazine
        // matched.
        Magazine removing = findMagazine(magazineTarget);
        if (removing != null) {
            magazines.remove(removing);
            if (removeSectionByRemoteId(removing.remoteid)) {
                log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
            }
        }
        events.post(new MagazinesChangedEvent(UserSession.this));
    }

    public void addMagazine(Magazine magazine) {
        // Added at the front only when the list is loaded; a RemoteIdRemoved event for its remote
        // id goes to FavoritesManager.
        if (magazines != null) {
            magazines.add(0, magazine);
            FavoritesManager.events.post(new FavoritesManager.FavoritesEvent.RemoteIdRemoved(magazine.remoteid));
        }
    }

    public String getServiceEntitlement(String serviceName) {
        // Precedence is entitled, then subscribed, then authenticated; no account gives
        // "unauthenticated".
        Account userService = findAccount(serviceName);
        if (userService != null) {
            String postBody = null;
            if (userService.isEntitled()) {
                postBody = "entitled";
            } else if (userService.isSubscriber()) {
                postBody = "subscribed";
            } else {
                postBody = "authenticated";
            }
            return postBody;
        } else {
            return "unauthenticated";
        }
    }

    public String getSubscriptionHtml(String serviceName) {
        String html = null;
        // Null for services that aren't server-configured subscription services, and for accounts
        // that are both subscribers and entitled. Subscribing is offered when subscriptions are
        // enabled and the account is absent or allowed to subscribe.
        ConfigService serviceConfig = FlipboardManager.getInstance().getConfigService(serviceName);
        if (serviceConfig.fromServer && serviceConfig.isSubscriptionService) {
            boolean phone = FlipboardManager.getInstance().isPhone();
            Account account = findAccount(serviceConfig.id);
            boolean allowSubscribe = FlipboardManager.subscriptionsEnabled && (account == null || account.getUserService().getAllowedToSubscribe());
            if (account == null) {
                html = phone ? serviceConfig.stateNonAuthenticatedSmartphoneHTML(allowSubscribe) : serviceConfig.stateNonAuthenticatedTabletHTML(allowSubscribe);
                // Without an account, the generic page is the fallback when the device-specific
                // one is null.
                if (html == null) {
                    html = FlipboardManager.getInstance().resolveHtml(serviceConfig.stateNonAuthenticatedHTML);
                }
            } else if (!account.isSubscriber()) {
                html = phone ? serviceConfig.stateAuthenticatedNonSubscriberSmartphoneHTML(allowSubscribe) : serviceConfig.stateAuthenticatedNonSubscriberTabletHTML(allowSubscribe);
            } else if (!account.isEntitled()) {
                html = phone ? serviceConfig.stateAuthenticatedNonEntitledSmartphoneHTML(allowSubscribe) : serviceConfig.stateAuthenticatedNonEntitledTabletHTML(allowSubscribe);
            }
        }
        return html;
    }

    /**
     * Add listener for the running sync; it is removed once the sync fails or succeeds.
     */
    public void addSyncListener(MessageObserver<UserSession, SyncState, Object> listener) {
        // The listener both observes and is recorded as one-shot; setSyncState removes it at the
        // next SYNC_FAILED or SYNC_SUCCEEDED.
        synchronized (syncListeners) {
            syncListeners.add(listener);
            addObserver(listener);
        }
    }

    public void recordLocalFlip(boolean flip) {
        // Like recordLocalLike: a preference counter, never pushed to the server, moved by one per
        // call.
        int count = prefs.getInt("local_flip_count", 0);
        if (flip) {
            count = count + 1;
        } else {
            count = count - 1;
        }
        prefs.edit().putInt("local_flip_count", count).apply();
        events.post(new LocalCountChangedEvent(this));
    }

    public boolean isLoggedIn() {
        return uid != null && !uid.equals("0");
    }

    /**
     * SYNC_STARTED blocks a second pull; the other two are terminal and release one-shot
     * listeners.
     */
    public enum SyncState {SYNC_STARTED, SYNC_FAILED, SYNC_SUCCEEDED}

    /**
     * Guarded by its own monitor, separate from lock.
     */
    private final ArrayList<MessageObserver<UserSession, SyncState, Object>> syncListeners = new ArrayList<>();
    private SyncState syncState;
    private boolean showStatusUpdates;

    public boolean isSyncEnabled() {
        return true;
    }

    void setSyncState(SyncState newState) {
        syncState = newState;
        // Observers hear the new state before one-shot listeners are removed, so a listener still
        // gets the terminal state that releases it.
        notifyObservers(newState, null);
        if (newState == SyncState.SYNC_FAILED ||
                newState == SyncState.SYNC_SUCCEEDED) {
            synchronized (syncListeners) {
                for (MessageObserver<UserSession, SyncState, Object> listener: syncListeners) {
                    removeObserver(listener);
                }
                syncListeners.clear();
            }
        }
    }

    public boolean unfollowAndRemoveSection(final Section section, boolean shouldSync, String nav_from, final String impressionId, Ad ad) {
        // The section is removed first; for a profile the following flag is cleared optimistically
        // and restored if the request fails. The ad metric is logged only when the removal
        // succeeded.
        boolean removed = this.removeSectionWithNav(section, shouldSync, nav_from);

        if (section.isFlipboardProfile()) {
            final boolean isCurrentlyFollowing = section.isFollowing();
            List<String> userIdList = Collections.singletonList(section.getTocSection().getUserid());
            FlipboardManager.getInstance().getFlapNetwork().unfollow(userIdList, "flipboard", null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Consumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult response) throws Exception {
                            if (!response.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    }).subscribe(new ObserverAdapter<FlapObjectResult>() {
                @Override
                public void onFailure(Throwable e) {
                    // move it back to how it was before
                    section.getTocSection().setFollowingAuthor(isCurrentlyFollowing);
                    events.post(new ItemsContainer(UserSession.this, section));
                }
            });
            section.getTocSection().setFollowingAuthor(false);
            events.post(new ItemsContainer(this, section));
        }

        if (removed) {
            AdManager2.logAdMetric(impressionId, ad, true, false);
        }

        return removed;
    }

    public void muteAuthors(final List<UserState.MutedAuthor> mutedAuthors) {
        // Queues a push when the state reports a change, refreshes section tocs, then posts
        // SourceMutedEvent on the main thread even when nothing changed.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (state != null) {
                    return state.muteAuthors(mutedAuthors);
                } else {
                    FlipLogger.MAIN.warn("Can't mute user, currentState is null");
                    return false;
                }
            }
        });
        refreshSectionStates();
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideBus.post(new SourceMutedEvent(StringResources.story_hidden_label_title));
            }
        });
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> mutedAuthors) {
        FlipLogger.MAIN.debug("Usage, unmute authors: %s", mutedAuthors);
        // Like muteAuthors, but no event is posted on the hide bus.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (state != null) {
                    return state.unmuteAuthors(mutedAuthors);
                } else {
                    FlipLogger.MAIN.warn("Can't unmute user, currentState is null");
                    return false;
                }
            }
        });
        refreshSectionStates();
    }

    public void muteSectionAuthor(FeedSectionLink feedSectionLink) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, feedSectionLink.remoteid)
                .set(UsageEvent.CommonEventData.type, feedSectionLink.feedType)
                .submit();

        // The muted author is built from the link's fields, with the link title as display name.
        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorID = feedSectionLink.userID;
        mutedAuthor.authorUsername = feedSectionLink.username;
        mutedAuthor.authorDisplayName = feedSectionLink.title;
        mutedAuthor.serviceName = feedSectionLink.service;
        
        muteAuthors(Collections.singletonList(mutedAuthor));
    }

    public boolean shouldHideItem(FeedItem item, boolean includeMuted) {
        // Status items are hidden outright when the preference turns status updates off.
        if (!showStatusUpdates && item.isStatus()) {
            return true;
        }

        // State-based checks apply only with a state: the item, then its primary item and its
        // original, each only when it differs from the item itself.
        if (state != null) {
            if (isItemHidden(item, includeMuted)) {
                return true;
            }
            if (item.getPrimaryItem() != item) {
                if (isItemHidden(item.getPrimaryItem(), includeMuted)) {
                    return true;
                }
            }
            if (item.findOriginal() != item) {
                if (isItemHidden(item.findOriginal(), includeMuted)) {
                    return true;
                }
            }

            // With a state, an item referring to another takes the referred item's result, and the
            // group check below is never reached.
            if (item.getRefersTo() != null) {
                return shouldHideItem(item.getRefersTo(), includeMuted);
            }
        }

        List<FeedItem> items = item.getItems();
        // A group is hidden only when every sub-item is hidden; the first visible one returns
        // false, and an empty item list counts as hidden.
        if (item.isGroup() && items != null) {
            for (FeedItem subItem : items) {
                if (!shouldHideItem(subItem, includeMuted)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean refreshCoverStories(long minimumTimeSinceLastRefresh) {
        // Fetches nothing itself: true means the caller may refresh and lastRefresh is stamped
        // now. E.g. a minimum of 600000 ms with the last refresh 300000 ms ago returns false.
        long now = System.currentTimeMillis();
        long timeElapsed = now - lastRefresh;
        if (timeElapsed < minimumTimeSinceLastRefresh) {
            log.info("not performing refresh cover stories: only %,d sec since last", timeElapsed / 1000);
            return false;
        }

        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            log.info("network not connected");
            return false;
        }

        if (FlipboardManager.getInstance().getNetworkManager().isPaused()) {
            return false;
        }

        saveLastRefresh();
        return true;
    }

    public void unmuteSourceDomains(final List<String> sourceDomains) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Reports a change whenever the data exists, even if none of the domains was
                // muted, so a push is queued anyway.
                boolean changed = state != null && state.state != null && state.state.data != null;
                if (changed) {
                    state.state.data.mutedSourceDomains.removeAll(sourceDomains);
                }
                return changed;
            }
        });
    }

    public void muteSourceDomain(final String sourceDomain) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean changed = state != null && state.state != null && state.state.data != null;
                if (changed) {
                    // Duplicates are not added; the events below are posted whether or not
                    // anything changed.
                    if (!state.state.data.mutedSourceDomains.contains(sourceDomain)) {
                        state.state.data.mutedSourceDomains.add(sourceDomain);
                    }
                }
                return changed;
            }
        });
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideBus.post(new SourceMutedEvent(StringResources.story_hidden_label_title));
                events.post(new MutedSourcesChangedEvent(UserSession.this));
            }
        });
    }

    /**
     * Get recommended boards from API and emit an RecommendedBoards.
     */
    public Observable<RecommendedBoards> fetchRecommendedBoards() {
        // Only a valid reply is cached; until one is, every call goes to the network, including
        // calls made while an earlier request is still in flight.
        if (recommendedBoards == null) {
            return FlipboardManager.getInstance().getFlapNetwork()
                    .getRecommendedBoards(null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<RecommendedBoards>() {
                        @Override
                        public void accept(RecommendedBoards boardResponse) {
                            if (boardResponse.isValid()) {
                                recommendedBoards = boardResponse;
                            }
                        }
                    });
        } else {
            return Observable.just(recommendedBoards);
        }
    }

    public void clearRecommendedBoards() {
        // Posts SectionsChangedEvent, not the SectionsChangedEvent2 the section methods use.
        this.recommendedBoards = null;
        events.post(new SectionsChangedEvent(this));
    }

    public boolean reorderByOffsets(int oldPosition, int newPosition, boolean ignoreCoverStories) {
        // With ignoreCoverStories the offsets are shifted past cover stories, e.g. (0, 2) becomes
        // (1, 3); a resulting 0 on either side would move cover stories and returns false.
        // Negative values pass through unchanged.
        if (ignoreCoverStories) {
            if (oldPosition >= 0) {
                oldPosition++;
            }
            if (newPosition >= 0) {
                newPosition++;
            }
        }

        if (oldPosition == 0 || newPosition == 0) {
            return false;
        }

        // reorder sections
        FlipboardManager.getInstance().runAsync(new MoveSectionTask(this, oldPosition, newPosition));

        return true;
    }

    private void scheduleSyncAfter(long delay) {
        // Cancels any armed timer first; with no pending change nothing new is armed.
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }

            if (pendingState == null) {
                return;
            }

            syncTimer = new TimerTask() {
                @Override
                public void run() {
                    // Offline, the task returns and keeps pendingState for resumePendingSync or a
                    // later change.
                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        return;
                    }

                    synchronized (lock) {
                        // A task replaced after it fired finds it is no longer the current timer
                        // and does nothing.
                        if (this != syncTimer) {
                            return;
                        }
                        syncTimer = null;
                        // Takes and clears the pending snapshot under lock, so a change made
                        // during the push starts a new snapshot.
                        UserState pendingState = UserSession.this.pendingState;
                        UserSession.this.pendingState = null;
                        syncNeededTime = 0;
                        pushUserState(pendingState);
                    }
                }
            };

            app.getTimer().schedule(syncTimer, delay);
        }
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        final Map<String, Boolean> finalSettings = settings;
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Returns false without a state, so no push is queued.
                if (state == null) {
                    return false;
                }
                state.setPushNotificationSettings(finalSettings);
                return true;
            }
        });
    }

    /** The user can like, comment and share with a Flipboard account. */
    public boolean hasSocialActions() {
        // The same test as needsFlipboardLogin, inverted.
        return findAccount("flipboard") != null;
    }

    /** Likes are off when the Flipboard service of the config doesn't support them. */
    public boolean isLikeDisabled() {
        return !FlipboardManager.getInstance().getConfigService("flipboard").supportsLike;
    }

    public boolean isAnonymous() {
        return !isLoggedIn();
    }
    /** Deletes the magazine [magazineTarget] at the server and then from the user's magazines and sections; an error is shown on [activity]. */
    public void deleteMagazine(final flipboard.activities.BaseActivity activity, final Section section, final String magazineTarget,
                               final UsageEvent.MethodEventData navMethod, final String navFrom) {
        // The server call comes first; only on success is the magazine removed locally on the main
        // thread, and the usage event records success as 1 or 0.
        app.getFlapClient().deleteMagazine(this, magazineTarget, new FlapClient.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                logMagazineDelete(section, navMethod, navFrom, 1);
                app.postOnMainThread(() -> removeMagazine(magazineTarget));
            }

            @Override
            public void onError(String message) {
                logMagazineDelete(section, navMethod, navFrom, 0);
                app.postOnMainThread(() -> activity.getDialogHelper().showError(activity.getString(StringResources.flip_error_delete_failed)));
            }
        });
    }

    /** The user's section for [link], or a new pending one (a person's knows its user id, which following them needs). */
    public Section getSectionForLink(FeedSectionLink link) {
        // An existing section keeps its user id; only a missing one is filled from the link.
        Section section = getOrCreateSection(link.remoteid, link.feedType, link.title, link.service, link.getImageURL(), false);
        if (section.getTocSection().getUserid() == null) section.getTocSection().setUserid(link.userID);
        return section;
    }

    private static void logMagazineDelete(Section section, UsageEvent.MethodEventData navMethod, String navFrom, int success) {
        // Logged as a magazine edit of type delete, so success and failure go through one event.
        core.usage.UsageHelper.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.delete)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .submit();
    }
    /** Whether the signed-in user is the one with the id [userId]. */
    public boolean isLoggedInAs(String userId) {
        // False when logged out or for a null id.
        return isLoggedIn() && userId != null && userId.equals(uid);
    }
    /** The item density the user chose over the server's sizes (see setProminenceOverride), or null. */
    public String getProminenceOverride() {
        return state == null || state.state == null || state.state.data == null ? null : state.state.data.prominenceOverrideType;
    }

    /** The authors the user muted (their items are hidden). */
    public List<UserState.MutedAuthor> getMutedAuthors() {
        // Returns copies, so callers can't change the state's lists; an empty list without state
        // data.
        return state == null || state.state == null || state.state.data == null ? new ArrayList<UserState.MutedAuthor>() : new ArrayList<>(state.state.data.getMutedAuthors());
    }

    /** The sites the user muted (their items are hidden). */
    public List<String> getMutedSourceDomains() {
        // A copy as well; edits to it change nothing in the state.
        return state == null || state.state == null || state.state.data == null ? new ArrayList<String>() : new ArrayList<>(state.state.data.mutedSourceDomains);
    }
}
