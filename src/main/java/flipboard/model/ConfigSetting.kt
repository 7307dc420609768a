/*
 * Holds the app's configuration as one SettingsBase subclass, where each public property is a
 * setting that other code reads by name. Properties come in two kinds: vars with private setters
 * that start at null, false or zero, and vals fixed at their declared defaults, several of which
 * are computed once at construction through TimeUnit conversions to seconds. The shown class never
 * assigns its own vars, so on a fresh instance they keep those starting values. The only logic is
 * the webViewRefererString getter, which reads the private raw referer field and rewrites its
 * tokens on each access.
 */
package flipboard.model

import common.model.SettingsBase
import flipboard.tv.HomeContent
import java.util.concurrent.TimeUnit

/**
 * Config settings, with their default values.
 */
@SuppressWarnings("PublicField", "AccessingNonPublicFieldOfAnotherObject")
class ConfigSetting : SettingsBase() {

    /**
     * The push notification, pin and Thanks settings below start as null, so readers have to
     * handle the unset case rather than expect an empty list or map.
     */
    var PushNotificationSettings: List<String>? = null
        private set
    var PushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
        private set
    var PushNotificationSettingsDefaults: Map<String, Any>? = null
        private set
    var Pins: List<PinWrapper>? = null
        private set

    /**
     * Dev variants of the Thanks management URLs; unlike the vals ManageThanksSubscriptionsUrl and
     * ManageThanksResubscriptionUrl further down, these are nullable vars with no default.
     */
    var ManageThanksSubscriptionsDevUrl: String? = null
        private set
    var ManageThanksResubscriptionDevUrl: String? = null
        private set

    var showThanks: Boolean = false
        private set

    var AppRatingURL: String? = null
        private set
    /**
     * A val, so it keeps this store link for every instance, while AppRatingURL beside it has no
     * default.
     */
    val AppRatingBriefingURL: String? = "market://details?id=com.example.briefing"


    /**
     * Separate share links for magazines, packages and items, each a fixed val.
     */
    val AppDownloadUrlForShareMagazine: String = "https://short.example/JV3P8v"
    val AppDownloadUrlForSharePackage: String = "https://short.example/m4vBFA"
    val AppDownloadUrlForShareItem: String = "https://short.example/q2c-.t"

    var AppDownloadURL: String? = null
        private set
    /**
     * The rate-me thresholds start at zero; MaxTimesToDisplayRateMe further down is the only one
     * with a fixed non-zero default.
     */
    var MinLaunchesToDisplayRateMe: Int = 0
        private set
    var MinTimeToDisplayRateMe: Float = 0f
        private set
    var MinTimeToDisplayRateMeAfterRateLater: Float = 0f
        private set
    /**
     * Raw referer template, readable only through the webViewRefererString getter, which replaces
     * every "%@" with "%s" so the result suits String.format; for example "App %@" becomes "App
     * %s". When this field is null the getter returns an empty string instead of null.
     */
    private var WebViewRefererString: String? = null
    val InvalidateSessionWhenUserLogsOut: Boolean = true

    // feed
    val FeedFetchInitialItemCount: Int = 10
    /**
     * Load-more pages are twice the initial fetch, 20 items against 10.
     */
    val FeedFetchLoadMoreItemCount: Int = 20

    /**
     * Fixed caps of 10 favorites and 30 saved items.
     */
    val MaxFavoritesCount: Int = 10
    val MaxSavedItemCount: Int = 30

    // restore state
    val MaxStateRestoreAgeSeconds: Long = TimeUnit.HOURS.toSeconds(18)

    /**
     * Starts false, so the rainbow underline stays off unless the value is changed.
     */
    var EnableRainbowUnderlineInHome: Boolean = false
        private set

    /**
     * Interval and alert counts start at zero.
     */
    var MagazineFetchInterval: Long = 0
        private set
    var MaxUpdateAlerts: Int = 0
        private set
    var MinLaunchesToDisplayUpdate: Int = 0
        private set

    /**
     * Topic locale, country and language lists are separate nullable lists.
     */
    var TopicLocales: List<String>? = null
        private set
    var TopicCountryCodes: List<String>? = null
        private set
    var TopicLanguageCodes: List<String>? = null
        private set

    val TermsOfUseURLString: String = ""

    val PrivacyPolicyURLString: String = ""

    val CopyrightUrl: String = "https://about.newsapp.example/copyright/?fromApp=true"

    val TrademarkUrl: String = "https://about.newsapp.example/trademark/?fromApp=true"

    val AccountHelpURLString: String = "https://accounts.newsapp.example/accounts/help"

    val PasswordMinLength: Int = 8

    /**
     * Version strings start as null, so anything comparing against them has to allow for no value.
     */
    var AppLatestVersion: String? = null
        private set

    var AppMinimumVersion: String? = null
        private set

    /**
     * Holds a single id string.
     */
    val UserSupportBlackList: List<String> = listOf("1506401209")

    var DisableNetworkingWhenPaused: Boolean = false
        private set

    val confirmEmailPromptDelayDays: Int = 7

    var OpenLayoutLinksInButtonOnWifiOnly: Boolean = false
        private set

    /**
     * Stored as a Float, so 0.5f here is a half rather than a percentage.
     */
    val ImageMaxFullBleedRatioDifference: Float = .5f

    /**
     * Both domain lists hold the same two domains.
     */
    val ImageAttributionDomainBlacklist: List<String> = listOf("short.example", "newsapp.example")

    val MuteImmuneDomainList: List<String> = listOf("short.example", "newsapp.example")

    var UsageSessionRefreshInterval: Float = 0f
        private set

    var WebViewAppIntentBlacklist: List<String>? = null
        private set

    val ManageThanksSubscriptionsUrl: String? = "https://sandbox.thanks.network/consumer/manage/partner_PLACEHOLDER"
    val ManageThanksResubscriptionUrl: String? = "https://sandbox.thanks.network/consumer/manage/partner_PLACEHOLDER/plan/plan_PLACEHOLDER/resubscribe"
    /**
     * Subscriber home content has five entries in order: three section ids, then two group
     * entries.
     */
    val FlipboardTvHomeContents: List<HomeContent> = listOf(HomeContent(sectionId = "thanks/editorsPicks"), HomeContent(sectionId = "thanks/foryou"), HomeContent(sectionId = "thanks/trending"), HomeContent(group = ""), HomeContent(group = "Publishers"))
    /**
     * Keeps the last three entries of the subscriber list and swaps the first two for a preview
     * section and an entry typed by type instead of sectionId.
     */
    val FlipboardTvHomeContentsNoSub: List<HomeContent> = listOf(HomeContent(sectionId = "thanks/preview"), HomeContent(type = "subscriptionCta"), HomeContent(sectionId = "thanks/trending"), HomeContent(group = ""), HomeContent(group = "Publishers"))// Home screen content for users without a subscription
    val FlipboardTvLocalRemoteId: String = "thanks/local"
    val FlipboardTVMaxItemsToShow: Int = 7

    val FacebookSingleSignOnReadPermissions: String = "public_profile,email,user_friends,user_photos,user_likes"

    val PhotoSaveDomainBlacklist: List<String> = listOf("www.500px.com")

    val UsageV2Host: String = "https://ue.newsapp.example/usage"
    val BetaUsageV2Host: String = "https://ue-test.newsapp.example/usage"

    var RefetchSectionsAndConfigJSONBackgroundDuration: Long = 0
        private set
    val NotificationFetchLimitOverride: Int = 50

    /**
     * 10 minutes gives 600 seconds, and the maximum of 2 hours gives 7200, twelve times the base
     * interval.
     */
    val DaydreamFeedFetchInterval: Long = TimeUnit.MINUTES.toSeconds(10)
    val DaydreamFeedFetchIntervalMax: Long = TimeUnit.HOURS.toSeconds(2)

    /**
     * The Button domain, publisher and magazine lists default to empty, while ButtonAdDomains
     * below starts as null instead.
     */
    val ButtonDomainConfigs: List<ButtonDomainConfig> = emptyList()

    val ButtonPublisherDomains: List<String> = emptyList()

    val ButtonMagazines: List<String> = emptyList()

    var ButtonAdDomains: List<String>? = null
        private set

    val OpenLayoutLinksInButton: Boolean = true

    /**
     * The Wi-Fi and non-Wi-Fi delays share the value 60.
     */
    val PauseNetworkAfterBackgroundedDelay: Long = 60
    val PauseNetworkAfterBackgroundedDelayWifi: Long = 60

    /**
     * Fixed thresholds read by the happy-user and active-user checks: 7 days and 4 detail views
     * since the last crash, and 7 for both use periods.
     */
    val HappyUserMinimumDaysSinceLastCrash: Int = 7
    val HappyUserMinimumDetailViewsSinceLastCrash: Int = 4
    val HappyUserHasOwnLocale: Boolean = true
    val ActiveUserMinimumAppUsesPeriod: Int = 7
    val ActiveUserMinimumAppUsesLastPeriod: Int = 7

    /**
     * In seconds: 1 day is 86400 and 4 days is 345600, with at most 3 showings.
     */
    val FirstRunNotificationInitialDelay: Long = TimeUnit.DAYS.toSeconds(1)
    val FirstRunNotificationRepeatDelay: Long = TimeUnit.DAYS.toSeconds(4)
    val FirstRunNotificationMaxTimes: Int = 3

    val ModifyUserAgentForTabletServiceLogin: Boolean = true
    val MaxNumberEmailsPerLookupRequest: Int = 100

    val DefaultMagazineImageURLString: String = "https://cdn.newsapp.example/assets/invite-contributor/empty-page-background.jpg"

    val AllowUsingPreloadedArticleContent: Boolean = true

    val AllowSharingImageData: Boolean = true

    val MaxTimesToDisplayRateMe: Int = 2
    val EnableWebViewJavascript: Boolean = true
    val BriefingTopicCardRowLimit: Int = 3
    val InstallFlipboardShortcutFromBriefing: Boolean = true
    val EnableFlipboardIconInAppDrawerFromBriefing: Boolean = true
    var EnableSamsungSso: Boolean = false
        private set
    /**
     * 30 minutes gives 1800 seconds; the dismiss timeout of 7 days gives 604800.
     */
    val BriefingAutoRefreshTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    val BriefingHideTopicCardAfterDismissTimeoutSeconds: Long = TimeUnit.DAYS.toSeconds(7)
    val EnableBrandSafetyPerformanceTracking: Boolean = true
    val EnableGroupNotification: Boolean = true

    var DisableOpenMeasurementSDK: Boolean = false
        private set

    var EnableBriefingAds: Boolean = false
        private set

    /**
     * The mraid timeouts are plain 5, while ShowPersistentVideoTimeoutSeconds is converted from 30
     * minutes to 1800 seconds.
     */
    val BriefingAdsLimit: Int = 4
    val BriefingMraidAdsTimeoutSeconds: Long = 5
    val DfpMraidAdsTimeoutSeconds: Long = 5
    val ShowPersistentVideoTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    var AdBrandSafetyMinAppVersion: String? = null
        private set

    /**
     * Each ad setting has an NGL twin with the same default: range 3, empty pacing maps, and -1
     * for prep.
     */
    val AdInsertionRange: Int = 3
    val AdInsertionRangeNGL: Int = 3
    val AdPacing: Map<String, List<Int>> = emptyMap()
    val AdPacingNGL: Map<String, List<Int>> = emptyMap()
    val AdPrep: Int = -1
    val AdPrepNGL: Int = -1

    /**
     * Keyed by language code and holding only "en", so a lookup for any other language returns
     * null from the map.
     */
    val AdBrandSafetyUselessWords: Map<String, List<String>> = mapOf("en" to listOf("a", "the", "of", "at", "on", "is", "for", "so", "as", "not", "with", "will", "off",
            "about", "its", "by", "like", "this", "these", "most", "few", "why", "when", "how", "who", "what"))
    val NGLFeedConfigs: List<NglFeedConfig> = emptyList()
    var DisableMoPubMediation: Boolean = false
        private set

    val DisableConsentCCPA: Boolean = true
    /**
     * The DFP minimum versions come as two maps that default to empty and several nullable strings
     * that default to null.
     */
    val DFPMinAppVersionBanner: Map<String, String> = emptyMap()
    val DFPMinAppVersionBannerBriefing: Map<String, String> = emptyMap()
    var DFPMinAppVersionNative: String? = null
        private set
    var DFPMinAppVersionNativeBriefing: String? = null
        private set
    var DFPMinAppVersionNativeCustomTemplate: String? = null
        private set
    var DFPMinAppVersionNativeCustomTemplateBriefing: String? = null
        private set
    var DFPMinAppVersionFSACustomTemplate: String? = null
        private set
    var DFPMinAppVersionPromotedCollectionCustomTemplate: String? = null
        private set
    val PremiumCuratorAccountUids: List<String> = emptyList()


    /**
     * Both Amazon TAM flags start false.
     */
    var DisableAmazonTAM: Boolean = false
        private set

    var DisableAmazonTAMBriefing: Boolean = false
        private set

    val PlayerAutoPlayCountDownSeconds: Long = 7

    /**
     * Disables whitespace taps in our DFP Native ads.
     */
    var DisableWhitespaceTapsInDFPNativeAds: Boolean = false
        private set

    val EnableBriefingDfpPersistentVideoAds: Boolean = true

    val DisableRenderRateFlipBeforeFirstAd: Boolean = true

    /**
     * Kept as an Int, with 20 as the default.
     */
    val AdPlacementUsageEventPercentToLog: Int = 20

    val ReaderLocaleBlacklist: List<String> = emptyList()

    /**
     * Reader and reader education flags start false, and ReaderLocaleBlacklist is empty by
     * default.
     */
    var ReaderEnabled: Boolean = false
        private set

    var ReaderEduEnabled: Boolean = false
        private set

    /**
     * Starts false.
     */
    var LogUpdateFeedFailuresCausedByNetworkErrors: Boolean = false
        private set

    /**
     * Tokens in the referer string use the form %@; every instance is swapped for %s.
     */
    val webViewRefererString: String
        get() = WebViewRefererString?.replace("%@", "%s") ?: ""
}
