/*
 * Decides whether the "thanks" subscription feature may be shown, and runs the flows that
 * subscribe to it, manage it or re-check it. Gating checks a local preference override first, then
 * server config, the device language and a device-model allowlist from the "thanks" config
 * service. The subscribe flow logs the user in first if needed, then branches on the "thanks"
 * account type: "none" opens the resubscribe page, "all" opens the carousel, and any other case,
 * including no account, starts the service login for a result. Outcomes reach listeners through
 * one shared EventHub.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import app.resources.R
import app.toolkit.applySchedulers
import app.util.rx.DisposableSubscriber
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.activities.DefaultLoginEntryPoint
import flipboard.activities.FlipboardTvPitchActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Account
import flipboard.service.AppPrefs
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import lib.toolbox.events.EventHub
import java.util.Locale

object ThanksManager {
    /**
     * Single hub shared by launchIfEligible and handleSubscribeFlow; anything posted here reaches
     * every subscriber of getThanksEvents.
     */
    private val thanksEvents: EventHub<BaseHelper> = EventHub()

    @JvmStatic
    val showThanksPref: Boolean
        get() = AppPrefs.prefs.getBoolean("pref_key_show_thanks", false)

    @JvmStatic
    val shouldShowThanks: Boolean
        get() {
            // The local override wins over every later check, so the feature shows even when
            // server config disables it or the language is not English.
            if (showThanksPref) {
                return true
            }

            // Don't show thanks if the server config is disabled
            if (!ConfigSettings.instance.showThanks) {
                return false
            }

            // Don't show thanks if the language is not English
            if (Locale.getDefault().language != Locale.US.language) {
                return false
            }

            // Don't show thanks if the device is not on the whitelist
            val thanksConfig = FlipboardManager.instance.getConfigService("thanks")
            val whiteListedDeviceNames = thanksConfig?.whitelistedDeviceNames
            // A missing config or a missing list counts as not allowlisted, and the model must
            // appear in the list exactly.
            if (thanksConfig == null || whiteListedDeviceNames == null || !whiteListedDeviceNames.contains(Build.MODEL)) {
                return false
            }
            return true
        }

    private val isAccountNone: Boolean
        get() {
            val account = thanksAccount
            // With no account the safe call yields null, which is not equal to "none", so the
            // result is false.
            return account?.type == "none"
        }

    private val checkEligibility: Observable<Boolean>
        get() {
            // With no account this returns false at once, without making the network call.
            if (thanksAccount == null) {
                return Observable.just(false)
            }

            val flipboardTvEligible = FlipboardManager.instance.flapNetwork
                    .isFlipboardTvEligible()
            // Each response is reduced to its eligibility flag.
            return flipboardTvEligible.applySchedulers().map<Boolean> { response -> response.eligibility }
        }

    val pitchButtonTextRes: Int
        get() = if (isAccountNone) {
            R.string.flipboard_tv_restart
        } else {
            R.string.flipboard_tv_try_free
        }

    val isAccountAll: Boolean
        get() {
            val account = thanksAccount
            return account?.type == "all"
        }

    @JvmStatic
    fun hasThanksAccount(): Boolean {
        val account = thanksAccount
        return account != null
    }

    val shouldShowRedDot: Boolean
        get() = shouldShowThanks && AppPrefs.tv.getBoolean("pref_key_should_show_flipboard_tv_home_red_dot", true)

    private val thanksAccount: Account?
        get() = FlipboardManager.instance.user.findAccount("thanks")

    @JvmStatic
    fun launchIfEligible(context: Context?) {
        // The account type is read once before the async call, so the comparison uses the type
        // from launch time.
        val isAccountAll = isAccountAll
        checkEligibility.applySchedulers().doOnNext(object : Consumer<Boolean> {
            override fun accept(isEligible: Boolean) {
                // Acts only when server eligibility disagrees with the local "all" type. If it is
                // eligible and the type is "none", it removes the service, posts and opens the
                // carousel. If it is not eligible and the type is "all", it removes and posts but
                // does not navigate. When both agree, nothing happens.
                if (isEligible != isAccountAll) {
                    FlipboardManager.instance.removeService("thanks")
                    ThanksManager.getThanksEvents().post(DefaultHelper())
                    if (isEligible) {
                        // A null context skips navigation, but the service removal and the post
                        // have already happened.
                        context?.let {
                            val intent = HomeCarouselActivity.createIntent(it, "flipboard_tv_management",
                                    HomeCarouselActivity.CarouselTarget.DefaultTarget())
                            it.startActivity(intent)
                        }
                    }
                }
            }
        }).subscribeWith(DisposableSubscriber<Boolean>())
    }

    fun getThanksEvents(): EventHub<BaseHelper> {
        return thanksEvents
    }

    fun setRedDotShown(isShown: Boolean) {
        // apply() saves in the background, but later reads through AppPrefs.tv see the new value
        // right away.
        val editor = AppPrefs.tv.edit()
        editor.putBoolean("pref_key_should_show_flipboard_tv_home_red_dot", isShown)
        editor.apply()
    }

    private fun handleSubscribeFlow(activity: BaseActivity, method: UsageEvent.MethodEventData, navFrom: String, sectionId: String?, openSubscriptionManagement: Boolean, launchHome: Boolean) {
        // "none" is checked before "all". Both branches return, so neither reaches the login
        // screen.
        if (isAccountNone) {
            openManageSubscriptions(activity, true, navFrom)
            return
        } else if (isAccountAll) {
            if (openSubscriptionManagement) {
                activity.startActivity(HomeCarouselActivity.createIntent(activity,
                        navFrom, HomeCarouselActivity.CarouselTarget.DefaultTarget()))
            }
            // Posts even when openSubscriptionManagement is false, so listeners refresh without
            // any navigation.
            getThanksEvents().post(DefaultHelper())
            return
        }

        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", "thanks")
        intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
        intent.putExtra("viewSectionAfterSuccess", false)
        // The outcome arrives through the listener. Only RESULT_OK logs the subscribe event,
        // optionally opens home and posts; a cancel or failure does nothing.
        activity.startForResult(intent, 13371, object : BaseActivity.ActivityResultListener {
            override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (resultCode == Activity.RESULT_OK) {
                    val actionEvent = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.general)
                    actionEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.flipboard_tv_pitch
                    actionEvent[UsageEvent.CommonEventData.method] = method
                    actionEvent[UsageEvent.CommonEventData.nav_from] = navFrom
                    actionEvent[UsageEvent.CommonEventData.section_id] = sectionId
                    actionEvent.submit()
                    if (launchHome) {
                        activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.CarouselTarget.DefaultTarget()))
                    }
                    ThanksManager.getThanksEvents().post(EmptyDialogFragment())
                }
            }
        })
    }

    fun showPitchIfNeeded(context: Context) {
        // The pitch opens only when the feature gate passes and no "thanks" account exists yet.
        if (shouldShowThanks && thanksAccount == null) {
            FlipboardTvPitchActivity.start(context)
        }
    }

    @JvmStatic
    fun openManageSubscriptions(context: Context, isExpired: Boolean, navFrom: String) {
        val serverBaseUrl = AppPrefs.prefs.getString("server_baseurl", "")
        // A null or empty stored base URL counts as not matching "gumby".
        val isGumbyServer = serverBaseUrl != null && serverBaseUrl.contains("gumby")
        val resubscriptionDevUrl = ConfigSettings.instance.ManageThanksResubscriptionDevUrl
        val subscriptionsDevUrl = ConfigSettings.instance.ManageThanksSubscriptionsDevUrl
        val resubscribeUrl =
                if (isExpired)
                    // A dev URL is used only when it is configured and the base URL contains
                    // "gumby". For example, if isExpired is true and the dev resubscription URL is
                    // null, the production resubscription URL is used.
                    if (resubscriptionDevUrl != null && isGumbyServer) ConfigSettings.instance.ManageThanksResubscriptionDevUrl else ConfigSettings.instance.ManageThanksResubscriptionUrl
                else if (subscriptionsDevUrl != null && isGumbyServer)
                    ConfigSettings.instance.ManageThanksSubscriptionsDevUrl
                else
                    ConfigSettings.instance.ManageThanksSubscriptionsUrl
        // If the chosen URL is null, the method returns without opening anything.
        NavigationHelper.openAccount(context, context.getString(R.string.manage_subscription), resubscribeUrl ?: return, navFrom)
    }

    fun startSubscribeFlow(activity: BaseActivity, method: UsageEvent.MethodEventData,
                           navFrom: String, sectionId: String? = null, openSubscriptionManagement: Boolean = false,
                           launchHome: Boolean = false) {
        // When logged out, handleSubscribeFlow runs only after a successful login; a failed login
        // ends the flow with no further action.
        if (!FlipboardManager.instance.user.isLoggedIn) {
            AccountLoginActivity.launch(activity, navFrom, DefaultLoginEntryPoint()) { loginResult ->
                if (loginResult.isSuccessful) {
                    handleSubscribeFlow(activity, method, navFrom, sectionId, openSubscriptionManagement, launchHome)
                }
            }
        } else {
            handleSubscribeFlow(activity, method, navFrom, sectionId, openSubscriptionManagement, launchHome)
        }
    }

    fun showRoadblock(activity: BaseActivity, sectionId: String, navFrom: String) {
        // The dialog is shown first, then the enter event is submitted with the section and source
        // it was opened from.
        TvSubscriptionDialogFragment(sectionId, navFrom).show(activity, "flipboard_tv_subscription_roadblock")

        val pitchEnterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        pitchEnterEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.flipboard_tv_pitch
        pitchEnterEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        pitchEnterEvent[UsageEvent.CommonEventData.section_id] = sectionId
        pitchEnterEvent.submit(true)
    }
}
