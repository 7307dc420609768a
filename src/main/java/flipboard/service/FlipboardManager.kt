package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import app.resources.BoolRes
import flipboard.model.ConfigService

/**
 * The app's central singleton: its context, preferences, device kind and the home it opens.
 * Created once by [flipboard.app.CoreInitializer].
 */
class FlipboardManager private constructor(val appContext: Context) {

    enum class HomeType {
        HOME_CAROUSEL,
        TABLET_TOC
    }

    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    val resources: Resources
        get() = appContext.resources

    private val mainHandler = Handler(Looper.getMainLooper())

    /** True until the first-launch flow (or a login) has been completed. */
    val isFirstLaunch: Boolean
        get() = sharedPreferences.getBoolean(PREF_SHOW_FIRST_LAUNCH, true)

    fun setShowFirstLaunch(show: Boolean) {
        sharedPreferences.edit().putBoolean(PREF_SHOW_FIRST_LAUNCH, show).apply()
    }

    /** Phones open the home carousel; tablets the cover and table of contents. */
    val homeType: HomeType
        get() = if (isTablet()) HomeType.TABLET_TOC else HomeType.HOME_CAROUSEL

    fun isTablet(): Boolean = resources.getBoolean(BoolRes.is_tablet_large)

    fun isPhone(): Boolean = !isTablet()

    val launchCount: Int
        get() = sharedPreferences.getInt(PREF_LAUNCH_COUNT, 0)

    /** Counts app launches, remembering where the last one came from. */
    fun recordLaunch(from: String) {
        sharedPreferences.edit()
            .putInt(PREF_LAUNCH_COUNT, launchCount + 1)
            .putString(PREF_LAST_LAUNCH_FROM, from)
            .apply()
    }

    fun postOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    init {
        // The tests and the start runner point the app at the local Flap stand-in with this system property.
        System.getProperty(PROP_SERVER_BASEURL)?.let { sharedPreferences.edit().putString(PREF_SERVER_BASEURL, it).apply() }
    }

    /** Base URL of the Flap API: the pref "server_baseurl" (also read by FlapClient), else the production server. */
    val flapBaseUrl: String
        get() = sharedPreferences.getString(PREF_SERVER_BASEURL, null) ?: DEFAULT_SERVER_BASEURL

    val networkManager: flipboard.io.NetworkManager by lazy {
        flipboard.io.NetworkManager(sharedPreferences, { android.util.Log.d("network", it) }, { false }, listOf(flipboard.io.RequestLogger.interceptor), emptyList(), appContext)
    }

    /** The Flap API's Retrofit calls, on [flapBaseUrl] and the [networkManager]'s client. */
    val flapNetwork: FlapNetwork by lazy {
        retrofit2.Retrofit.Builder()
            .baseUrl(flapBaseUrl)
            .client(flapHttpClient)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(app.json.JsonParser.instance()))
            .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
            .build()
            .create(FlapNetwork::class.java)
    }

    /** Runs work off the main thread. */
    fun runAsync(runnable: Runnable) {
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(runnable)
    }

    /** Timer for delayed background work (e.g. the user state sync). */
    val timer: java.util.Timer by lazy { java.util.Timer("flipboard-timer", true) }

    private val database by lazy { Database(appContext) }

    /** Runs [task] on [table] of the app's database. */
    fun runDbTask(table: String, task: DbTask) {
        synchronized(database) { task.execute(database.writableDatabase, table) }
    }

    /** Runs [task] on [table] in one transaction, rolled back if it throws. */
    fun runDbTransaction(table: String, write: Boolean, task: DbTask) {
        synchronized(database) {
            val db = if (write) database.writableDatabase else database.readableDatabase
            db.beginTransaction()
            try {
                task.execute(db, table)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /** The signed-in user's stored state, accounts, sections and magazines. */
    private class Database(context: Context) : android.database.sqlite.SQLiteOpenHelper(context, "flipboard.db", null, 1) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) {
            db.execSQL("CREATE TABLE userstate (uid TEXT PRIMARY KEY, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, service TEXT, serviceId TEXT, " +
                "name TEXT, screenName TEXT, email TEXT, image TEXT, profile BLOB, metaData BLOB)")
            db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, pos INTEGER, descriptor BLOB, sectionId TEXT, " +
                "title TEXT, service TEXT, image TEXT, tocItem BLOB, remoteId TEXT, private INTEGER, unreadRemoteId TEXT, metaData BLOB, items BLOB)")
            db.execSQL("CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, contributor INTEGER, descriptor BLOB)")
        }

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    /** Where usage events are posted; a setting, so that it can point at a local server. */
    val usageUrl: String
        get() = sharedPreferences.getString("usage_url", null) ?: "https://ue.backend.example/v1/usage"

    val usageManager: FlipboardUsageManager by lazy { FlipboardUsageManager(appContext) { usageUrl } }

    val appPrefs: AppPrefs by lazy { AppPrefs(sharedPreferences) }

    /** Breadcrumbs for crash reports, and what the previous run's crash left behind. */
    val crashInfo: toolkit.tracking.CrashInfo by lazy {
        toolkit.tracking.CrashInfo(toolkit.tracking.CrashTracker.getLastCrashInfo(appContext))
    }

    val analytics: com.google.firebase.analytics.FirebaseAnalytics by lazy {
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(appContext)
    }

    init {
        // The tests and the start runner send the usage events to the local Flap stand-in with this system property.
        System.getProperty("flipboard.usage_url")?.let { sharedPreferences.edit().putString("usage_url", it).apply() }
        flipboard.toolbox.usage.UsageEvent.getUsageManager = { usageManager }
        app.experiments.Experiments.loadExperiments(sharedPreferences)
        app.experiments.RemoteFlags.fetchRemoteConfig()
    }
    /** The typeface for a font weight name used in layouts ("normal", "medium", "bold", "light"). */
    @JvmOverloads
    fun getTypeface(weight: String = "normal"): android.graphics.Typeface = when (weight) {
        "bold" -> android.graphics.Typeface.DEFAULT_BOLD
        "medium" -> android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        "light" -> android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL)
        else -> android.graphics.Typeface.DEFAULT
    }

    /** The typeface of body text. */
    val defaultTypeface: android.graphics.Typeface
        get() = getTypeface("normal")

    /** The categories the user has picked on the first launch (the picker starts from the config's preselected ones). */
    val firstRunSections: MutableSet<flipboard.model.FirstRunSection> = LinkedHashSet()

    fun selectedFirstRunSections(): Set<flipboard.model.FirstRunSection> = firstRunSections

    /** On phones the category picker is followed by the topic picker, until that has been done once. */
    fun hasNextFirstRunStep(): Boolean = homeType == HomeType.HOME_CAROUSEL && !sharedPreferences.getBoolean("topic_picker_done", false)
    // region session
    private var session: UserSession? = null

    /** The user of this device, whose uid the prefs keep: signed out ("0") until a login. */
    var user: UserSession
        @Synchronized get() = session ?: UserSession(sharedPreferences.getString(PREF_UID, null) ?: "0").also { session = it }
        set(value) {
            session = value
            saveUser(value)
        }

    /** Keeps the uid of [user], so that the next start loads the same user. */
    fun saveUser(user: UserSession) {
        sharedPreferences.edit().putString(PREF_UID, user.uid).apply()
    }

    /** A signed-out user got an account: keep its uid and tell whoever shows the user. */
    fun onUserIdSet(user: UserSession) {
        saveUser(user)
        flipManager()
    }

    /** Announces that the user changed (login, logout, a new uid). */
    fun flipManager() {
        app.onboarding.OnboardingUtil.userChanges.post(user)
    }

    /** The user went through the first launch and kept the sections it picked (the table of contents). */
    fun hasTocBeenAccepted(): Boolean = user.hasSections()

    enum class LoginMessage { SUCCEEDED }

    /** Makes the user of a login or account response the current one, with its services and magazines. */
    fun applyUserInfo(userInfo: flipboard.model.UserInfo, observer: lib.toolbox.MessageObserver<FlipboardManager, LoginMessage, Any>) {
        val info = userInfo.userInfo ?: userInfo
        val newUser = if (info.userid == user.uid) user else UserSession(info.userid)
        newUser.syncAccounts(info.myServices)
        newUser.saveMagazines(info.magazines)
        user = newUser
        observer.onMessage(this, LoginMessage.SUCCEEDED, info)
    }

    /** Builds the Flap calls' URLs and runs them. */
    val flapClient: FlapClient by lazy { FlapClient(appContext) }

    /** Fetches the newest items of [sections] (ones the user just followed, or that a sync brought). */
    fun updateSections(sections: List<Section>) = SectionRefresher.refreshSections(sections)

    /** Sections the first launch doesn't add again: the ones the user follows already. */
    fun isExcludedSection(remoteId: String?): Boolean = remoteId != null && user.getSection(remoteId) != null

    /** A page the config names relative to the Flap server, as a full URL. */
    fun resolveHtml(html: String?): String? =
        html?.let { okhttp3.HttpUrl.Companion.run { flapBaseUrl.toHttpUrlOrNull()?.resolve(it)?.toString() } ?: it }

    /** The tokens of Flipboard's API for this user, kept once fetched ([fetchApiTokens]). */
    val apiAccessToken: String?
        get() = sharedPreferences.getString("api_access_token", null)
    val apiRefreshToken: String?
        get() = sharedPreferences.getString("api_refresh_token", null)

    fun fetchApiTokens(user: UserSession, callback: FlapClient.Callback<Map<String, Any>>) {
        flapClient.requestApiToken(user, appContext.packageName, object : FlapClient.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                sharedPreferences.edit().putString("api_access_token", result["access_token"]?.toString())
                    .putString("api_refresh_token", result["refresh_token"]?.toString()).apply()
                callback.onSuccess(result)
            }

            override fun onError(message: String) = callback.onError(message)
        })
    }

    /** The app runs on this Android version (the first launch warns otherwise). */
    val isCompatibleDevice: Boolean
        get() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP

    /** The device and its Android version, for crash reports. */
    val systemInfo: String
        get() = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})"

    /** The screen's size and density, for crash reports. */
    val displayInfo: String
        get() = resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels} px, ${it.densityDpi} dpi, ${"%.1f".format(screenSizeInches)} in" }

    /** Items laid out as storyboards (the "carousel" packages); a setting, on unless turned off. */
    fun isStoryboardEnabled(): Boolean = sharedPreferences.getBoolean("pref_key_storyboards_enabled", true)
    // endregion session
    private var configServices: Map<String, ConfigService> = emptyMap()

    /** Sets the services the config (services.json) describes; they count as coming from the server. */
    fun setConfigServices(services: List<ConfigService>) {
        services.forEach { it.fromServer = true }
        configServices = services.filter { it.id != null }.associateBy { it.id }
    }

    /** The config of the service [id]; for a service the config doesn't know, a plain one (not from the server). */
    fun getConfigService(id: String?): ConfigService {
        if (configServices.isEmpty()) fetchConfigServices()
        return configServices[id] ?: ConfigService().also { it.id = id }
    }

    private var configServicesRequested = false

    /** Fetches the server's services.json once; the services it lists come from then on from it. */
    @Synchronized
    private fun fetchConfigServices() {
        if (configServicesRequested) return
        configServicesRequested = true
        flapNetwork.fetchStaticFile("services.json", null, null).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ response ->
                app.json.JsonParser.fromJson(response.body()?.string(), flipboard.model.ConfigServices::class.java)?.services?.let { setConfigServices(it) }
            }, { configServicesRequested = false })
    }

    /** The [networkManager]'s client, with each Flap request naming the current user (`userid`, "0" when signed out). */
    val flapHttpClient: okhttp3.OkHttpClient by lazy {
        networkManager.client.newBuilder().addInterceptor { chain ->
            val request = chain.request()
            val url = request.url
            chain.proceed(
                if (url.queryParameter("userid") != null) request
                else request.newBuilder().url(url.newBuilder().addQueryParameter("userid", user.uid).build()).build()
            )
        }.build()
    }

    /** True unless the user went through the topic picker (see [hasNextFirstRunStep]). */
    fun isTopicPickerSkipped(): Boolean = !sharedPreferences.getBoolean("topic_picker_done", false)
    /** The app's version name, as in the manifest. */
    val versionName: String
        get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""

    /** Whether the layout stays left to right even in a right-to-left language (the "force LTR" setting). */
    val isLtrForced: Boolean
        get() = sharedPreferences.getBoolean("pref_key_force_ltr", false)

    /** This app's version and the device's name, as the Flap calls report them. */
    class AppInfo(val version: String, val deviceName: String) {
        val versionName: String
            get() = version
    }

    val appInfo: AppInfo by lazy {
        val version = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            null
        }
        AppInfo(version ?: "0", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
    }

    /** Id of this run of the app, sent with the Flap calls. */
    val sessionId: String by lazy { java.util.UUID.randomUUID().toString() }

    /** The diagonal of the screen, in inches. */
    val screenSizeInches: Double
        get() {
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels / metrics.xdpi.toDouble()
            val height = metrics.heightPixels / metrics.ydpi.toDouble()
            return Math.sqrt(width * width + height * height)
        }

    /** This install's device id (the one the usage events carry). */
    val udid: String
        get() = usageManager.getUdid()

    /** An id of this install made once and kept in the prefs ("tuuid"), sent beside the [udid]. */
    val tuuid: String
        @Synchronized get() = sharedPreferences.getString("tuuid", null)
            ?: java.util.UUID.randomUUID().toString().also { sharedPreferences.edit().putString("tuuid", it).apply() }

    /** Whether this is the Briefing+ build of the app (its package says so). */
    fun isBriefingPlus(): Boolean = appContext.packageName.contains("briefing")

    /** Calls the tracking URLs of ads. */
    val urlTracker: UrlTracker by lazy { UrlTracker(networkManager.client) }

    /** A dotted version ("4.2.47") as a number that orders versions: each of the first three parts weighs 1000 times the next. */
    fun compareVersion(version: String): Int {
        val parts = version.split('.').take(3).map { it.trim().toIntOrNull() ?: 0 }
        return (parts + List(3 - parts.size) { 0 }).fold(0) { value, part -> value * 1000 + part }
    }
    /** Every section the user has: the ones of the table of contents. */
    fun getAllSections(): List<Section> = user.sections

    /** [remoteId] names a service of the config (a social account's feed), which is shown once signed in to it. */
    fun isAccountService(remoteId: String?): Boolean = remoteId != null && configServices.containsKey(remoteId)

    /** Keeps [items] as the stored items of [section]'s row of the sections table (for the next start). */
    fun saveSectionItems(section: Section, items: List<flipboard.model.FeedItem>) {
        runDbTask("sections", object : DbTask() {
            override fun run() {
                val values = android.content.ContentValues()
                values.put("items", app.json.JsonParser.toBytes(items))
                update(values, "id = ?", arrayOf(section.sectionIndex.toString()))
            }
        })
    }
    /** The device is set to US English (US-only home pages such as the carousel's board-creation separator). */
    val isUsLocale: Boolean
        get() = java.util.Locale.getDefault() == java.util.Locale.US

    /** True when the service [serviceId] is one the config says the user signs in to (an OAuth service, a publisher). */
    fun needsServiceLogin(serviceId: String): Boolean {
        val service = getConfigService(serviceId)
        return service.fromServer && service.authenticationEndPoint != null
    }

    /** The section switcher over a section's feed; a setting, off unless turned on. */
    val isSectionSwitcherEnabled: Boolean
        get() = sharedPreferences.getBoolean("pref_key_section_switcher", false)

    /** The screen showing [section] went away: the items of a section the user doesn't follow are let go. */
    fun onSectionDetached(section: Section, item: flipboard.model.FeedItem?) {
        if (user.pendingSections.contains(section)) {
            section.items = emptyList()
        }
    }

    /** Where the user came into the app from (a push notification, a link …), for the usage events. */
    var navFrom: String? = null

    /** The last link the app was opened with. */
    var currentUrl: String? = null

    fun isHomeCarouselEnabled(): Boolean = homeType == HomeType.HOME_CAROUSEL

    /** Times Rx calls with Firebase Performance traces. */
    val performance = Performance()

    class Performance {
        /** Traces [name] from the subscription until the call ends. */
        fun <T : Any> trace(name: String): io.reactivex.ObservableTransformer<T, T> = io.reactivex.ObservableTransformer { upstream ->
            io.reactivex.Observable.defer {
                val trace = com.google.firebase.perf.FirebasePerformance.startTrace(name)
                upstream.doFinally { trace.stop() }
            }
        }
    }
    /** Sets the signed-in user's full name, avatar, bio and username on the server; the answer's accounts are kept. */
    fun updateAccountDetails(fullName: String, avatarUrl: String?, bio: String?, username: String?): io.reactivex.Observable<flipboard.model.UserInfo> =
        flapNetwork.updateAccountProfile(fullName, avatarUrl, bio, username?.takeIf { it.isNotEmpty() })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .doOnNext { info ->
                if (!info.success) throw IllegalStateException(info.errormessage)
                user.syncAccounts(info.myServices)
            }

    /** Whether signing in skips the saved Smart Lock credentials (the setting "smart_lock_disabled"). */
    val smartLockDisabled: Boolean
        get() = sharedPreferences.getBoolean("smart_lock_disabled", false)

    /** Leaves the first-launch (onboarding) mode: later starts open the home screen. */
    fun resetOnboarding() = setShowFirstLaunch(false)

    /** Disconnects the user's account on [service] at the server and, once the server has, here. */
    fun removeService(service: String) {
        flapClient.removeService(user, service, object : FlapClient.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                user.findAccount(service)?.let { user.removeAccounts(listOf(it)) }
            }

            override fun onError(message: String?) {}
        })
    }
    /** The search screen's calls (SearchView2). */
    val searchClient: SearchClient by lazy { SearchClient(flapNetwork) }

    fun removeCallbacks(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }
    /** Where the signed-in user stands: the widgets show a sample until the user [UserState.isReady]. */
    val userState = UserState()

    inner class UserState {
        /** The first launch is done and the user's sections are there. */
        val isReady: Boolean
            get() = !isFirstLaunch && user.hasSections()
    }

    /** No network to fetch from. */
    val isOffline: Boolean
        get() = !networkManager.isNetworkAvailable

    /** Named background threads for work kept off the main thread and off the io pool. */
    val scheduler = NamedSchedulers()

    class NamedSchedulers {
        private val schedulers = java.util.concurrent.ConcurrentHashMap<String, io.reactivex.Scheduler>()

        /** The scheduler of one daemon thread called [name], made the first time it is asked for. */
        fun createScheduler(name: String): io.reactivex.Scheduler = schedulers.getOrPut(name) {
            io.reactivex.schedulers.Schedulers.from(java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } })
        }
    }
    /** The typeface of the "#" before a topic's name, of recommended items' marks and of the app's name in text. */
    val topicTypeface: android.graphics.Typeface
        get() = getTypeface("bold")
    val recommendedTypeface: android.graphics.Typeface
        get() = getTypeface("bold")
    val appTitleTypeface: android.graphics.Typeface
        get() = getTypeface("bold")

    /** The typeface of storyboard titles. */
    val storyboardTypeface: android.graphics.Typeface
        get() = getTypeface("bold")

    /** Whether items keep a gap around them (on tablets, as the tablet post item pads itself). */
    fun isItemSpacingEnabled(): Boolean = isTablet()

    /** Whether pages may lay items under the toolbar (on phones). */
    val isFullBleedEnabled: Boolean
        get() = isPhone()
    /** Items open in the item screen whatever they are (videos too), as Briefing+ opens them. */
    fun shouldUseNavigationHelper(): Boolean = isBriefingPlus()

    /** Screens slide in and out (phones); tablets keep the default transitions. */
    fun useSlideTransitions(): Boolean = isPhone()

    /** The user's boards, as section links. */
    val sectionsApi = SectionsApi()

    inner class SectionsApi {
        val sections: io.reactivex.Observable<List<flipboard.model.FeedSectionLink>>
            get() = flapNetwork.fetchBoards().map { response ->
                response.results.map { board ->
                    flipboard.model.FeedSectionLink().also {
                        it.remoteid = board.remoteid
                        it.title = board.title
                        it.feedType = board.feedType
                    }
                }
            }
    }
    /** Fetches the social activity (counts, comments, profile metrics) of [oids] for the user; [onResult] gets it on success. */
    fun fetchCommentary(oids: List<String>, onResult: (flipboard.model.CommentaryResult) -> Unit) {
        flapClient.fetchCommentary(user, oids, object : FlapClient.CommentaryCallback {
            override fun onSuccess(result: flipboard.model.CommentaryResult) = onResult(result)
            override fun onError(message: String) {
                android.util.Log.w("FlipboardManager", "commentary of $oids failed: $message")
            }
        })
    }

    /** Whether dividers are left out around images and videos on section pages (a setting). */
    fun shouldHideMediaDividers(): Boolean = sharedPreferences.getBoolean("pref_key_hide_fullbleed_dividers", false)

    /** Search is offered (not in the Briefing edition, which has none). */
    val isSearchEnabled: Boolean
        get() = !isBriefingPlus()

    /** The section menu's item-density choice is turned off (a setting). */
    val isProminenceOverrideDisabled: Boolean
        get() = sharedPreferences.getBoolean("pref_key_disable_prominence_override", false)
    /** The Briefing edition (built into other apps) that leaves out Flipboard's follow suggestions in feeds. */
    val isRestrictedBuild: Boolean
        get() = isBriefingPlus()

    /** This version is older than the oldest the server still serves (the config's AppMinimumVersion): taps do nothing. */
    val isBlocked: Boolean
        get() = ConfigSettings.instance.AppMinimumVersion?.let { compareVersion(it) > compareVersion(versionName) } ?: false
    /** Briefing runs limited: no home-screen shortcut and no app-drawer icon of its own (a setting, off unless turned on). */
    val isLimitedMode: Boolean
        get() = sharedPreferences.getBoolean("pref_key_limited_mode", false)

    /** Takes the install id ([tuuid]) that [source] (Samsung's news stream) shares with the app. */
    fun setIdentity(source: String, tuuid: String?) {
        if (tuuid.isNullOrEmpty()) return
        android.util.Log.d("identity", "tuuid from $source")
        sharedPreferences.edit().putString("tuuid", tuuid).apply()
    }

    /** Takes the device id ([udid]) that [source] shares with the app. */
    fun setDeviceIdentity(source: String, udid: String?) {
        if (udid.isNullOrEmpty()) return
        android.util.Log.d("identity", "udid from $source")
        usageManager.setUdid(udid)
    }

    /** Ends the app's session with the Flap server (its cookies) before it takes the ids of another one. */
    fun clearSession() {
        (networkManager.client.cookieJar as? flipboard.io.ApiCookieJar)?.clear()
    }
    init {
        // The tests and the start runner point the bug reports at the local Jira stand-in with this system property.
        System.getProperty("flipboard.jira_baseurl")?.let { sharedPreferences.edit().putString("jira_baseurl", it).apply() }
    }

    /** The bug reports' client: Jira's REST API at the "jira_baseurl" setting. */
    val jiraApiClient: flipboard.jira.JiraClient by lazy { flipboard.jira.JiraClient() }

    fun osVersion(): String = android.os.Build.VERSION.RELEASE

    fun deviceManufacturer(): String = android.os.Build.MANUFACTURER

    fun deviceModel(): String = android.os.Build.MODEL

    /** The screen's size class: small, normal, large or xlarge. */
    fun deviceCategory(): String = when (resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) {
        android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
        android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
        android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
        else -> "normal"
    }

    /** The signed-in user as the server knows them: uid and the accounts' descriptions. */
    fun userInfo(): Map<String, Any?> = mapOf("uid" to user.uid, "accounts" to user.accounts.values.map { it.userService })

    /** Loads the server's static file [fileName] (e.g. services.json) for [listener]. */
    fun createLoader(fileName: String, listener: ContentGuideLoader.ContentGuideListener): ContentGuideLoader = ContentGuideLoader(fileName, listener)
    /** Plays items' audio in the app (podcasts in the feed). */
    val audioPlayer: flipboard.media.AudioPlayer by lazy { flipboard.media.AudioPlayer() }

    /** The screen is so wide that scrolling feeds show as a column of their largest width in the middle. */
    val isLetterboxed: Boolean
        get() = resources.configuration.screenWidthDp >= 840

    /** The text style of the app's small labels (pull-to-refresh hints): larger on tablets. */
    fun getTextAppearance(): Int = if (isTablet()) android.R.style.TextAppearance_Medium else android.R.style.TextAppearance_Small

    /** The height the flip pages get: the screen's, less the status bar. */
    fun getFixedHeight(): Int = app.util.ScreenUtil.getHeight(appContext)
    /** Set while the app wants taps on its screens ignored (e.g. during a transition it must not interrupt). */
    @Volatile
    var isActivityBlocked = false

    /** Runs [runnable] on the main thread once it has nothing else to do. */
    fun runWhenIdle(runnable: Runnable) {
        mainHandler.post { Looper.myQueue().addIdleHandler { runnable.run(); false } }
    }

    /** On phones the toolbar floats over the top of feed pages, which leave room for it. */
    fun isActionBarOverlaid(): Boolean = isPhone()

    /** The config's service whose name the web [domain] carries (soundcloud.com: soundcloud), if the config has one. */
    fun getServiceByDomain(domain: String?): ConfigService? {
        val id = domain?.removePrefix("www.")?.substringBefore('.') ?: return null
        return getConfigService(id).takeIf { it.fromServer }
    }
    init {
        // The tests and the start runner point the ads at the local Flint stand-in with this system property.
        System.getProperty("flipboard.adserver_baseurl")?.let { sharedPreferences.edit().putString("adserver_baseurl", it).apply() }
    }

    /** Ads through Google's DFP network: when the config names a DFP native version this app has reached, and the user allows ads. */
    fun isDfpEnabled(): Boolean {
        val minVersion = ConfigSettings.instance.DFPMinAppVersionNative ?: return false
        return compareVersion(appInfo.version) >= compareVersion(minVersion) && sharedPreferences.getBoolean("enable_ads", true)
    }

    companion object {
        private const val PREF_SHOW_FIRST_LAUNCH = "show_first_launch"
        private const val PREF_LAUNCH_COUNT = "launch_count"
        private const val PREF_LAST_LAUNCH_FROM = "last_launch_from"
        private const val PREF_UID = "uid"

        @JvmStatic
        lateinit var instance: FlipboardManager
            private set

        @JvmStatic
        fun isInitialized(): Boolean = this::instance.isInitialized

        internal fun create(context: Context) {
            if (!isInitialized()) {
                instance = FlipboardManager(context.applicationContext)
            }
        }
        const val PREF_SERVER_BASEURL = "server_baseurl"
        const val PROP_SERVER_BASEURL = "flipboard.server_baseurl"
        const val DEFAULT_SERVER_BASEURL = "https://api.backend.example"
        /** Publisher paywall subscriptions are offered (UserSession.getSubscriptionHtml); the checks stay in force. */
        @JvmField
        val subscriptionsEnabled = true
    }
}
