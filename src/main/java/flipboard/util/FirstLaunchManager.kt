/*
 * Shows the prompts at the start of a first launch and records usage events for its screens.
 * showFirstLaunchPrompts picks at most one message dialog, from an intent extra or a stored
 * preference. Every path ends in scheduleCompatCheck, which may warn about an incompatible device.
 * That warning is rate-limited by isWarnAllowed using timestamps in shared preferences. The log
 * methods share getUserTypeData to tag events as anonymous, existing or unknown users.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import app.config.FirstLaunchConfigProvider
import app.resources.StringResources
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object FirstLaunchManager {

    /**
     * Set when a compat check is scheduled and blocks further scheduling. It is cleared by reset,
     * or when the delayed check finds the activity no longer resumed.
     */
    private var checkInProgress = false

    /** Forgets the first launch's picks and pending checks, once it has ended. */
    fun reset() {
        // Clearing the flag lets the next showFirstLaunchPrompts call schedule a new compat check.
        checkInProgress = false
        FlipboardManager.instance.firstRunSections.clear()
    }

    /**
     * The intent extra wins over the smartlink preference, so at most one dialog shows per call.
     * The compat check runs 300 ms after OK is tapped, or after 1500 ms when neither dialog
     * applies.
     */
    fun showFirstLaunchPrompts(flipboardActivity: BaseActivity) {
        val intent = flipboardActivity.intent
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed before showing, so a later call with the same intent takes
            // another branch.
            intent.removeExtra("extra_show_invite_dialog")
            val dialog = FLChoiceDialogFragment().apply {
                setTitleRes2(StringResources.first_launch_required_title)
                setTitleRes(StringResources.first_launch_required_message)
                setPositiveTextRes(StringResources.ok_button)
                setCancelableOnTouchOutside(false)
                setListener(object : FLDialogListenerAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        scheduleCompatCheck(flipboardActivity, 300L)
                    }
                })
            }
            dialog.show(flipboardActivity.supportFragmentManager, "account_required")
        } else if (FlipboardManager.instance.sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is removed before the dialog is shown, so the message appears once per time
            // the flag is set.
            val editor = FlipboardManager.instance.sharedPreferences.edit()
            editor.remove("show_firstlaunch_smartlink_message")
            editor.apply()

            val dialog = FLChoiceDialogFragment().apply {
                setTitleRes2(StringResources.first_launch_get_started_button)
                setTitleRes(StringResources.first_launch_after_smartlink_message)
                setPositiveTextRes(StringResources.ok_button)
                setCancelableOnTouchOutside(false)
                setListener(object : FLDialogListenerAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        scheduleCompatCheck(flipboardActivity, 300L)
                    }
                })
            }
            dialog.show(flipboardActivity.supportFragmentManager, "smartlink_message")
        } else {
            scheduleCompatCheck(flipboardActivity, 1500L)
        }
    }

    /**
     * A second call while a check is pending is ignored, including its delay value.
     */
    private fun scheduleCompatCheck(activity: BaseActivity, delay: Long) {
        if (checkInProgress) {
            return
        }
        checkInProgress = true
        FlipboardManager.instance.postDelayed(delay) {
            if (!activity.isResumed) {
                // We have received a pause notification
                checkInProgress = false
            } else if (!FlipboardManager.instance.isCompatibleDevice && isWarnAllowed("compat")) {
                val dialog = FLChoiceDialogFragment().apply {
                    setPositiveTextRes(StringResources.ok_button)
                    setTitleRes(StringResources.incompatible_device)
                }
                dialog.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }

    /**
     * Allows a warning at most once a week per key and at most once a day overall.
     */
    private fun isWarnAllowed(key: String): Boolean {
        // A stored time of 0 means never warned. Example: if the compat warning was last shown 8
        // days ago and some other warning 10 hours ago, the weekly check passes but the daily
        // check returns false.
        val now = System.currentTimeMillis()

        val warnedKey = "warned_$key"
        val warnedTime = FlipboardManager.instance.sharedPreferences.getLong(warnedKey, 0L)
        if (warnedTime > 0L && now < warnedTime + 1000L * 60 * 60 * 24 * 7) {
            return false
        }

        val warnedLastTime = FlipboardManager.instance.sharedPreferences.getLong("warned_last", 0L)
        if (warnedLastTime > 0L && now < warnedLastTime + 1000L * 60 * 60 * 24) {
            return false
        }

        // Both timestamps are written only when the warning is allowed, so a refused call does not
        // restart either window.
        val editor = FlipboardManager.instance.sharedPreferences.edit()
        editor.putLong("warned_last", now)
        editor.putLong(warnedKey, now)
        editor.apply()
        return true
    }

    /**
     * Display dialog if the device doesn't having a networking connection.
     */
    fun showNoNetworkDialog(flipboardActivity: BaseActivity): Boolean {
        // Returns true when the dialog was shown, so a caller can stop work that needs the
        // network.
        return if (!FlipboardManager.instance.networkManager.isConnected) {
            val dialog = FLChoiceDialogFragment().apply {
                setTitleRes2(StringResources.network_not_available)
                setTitleRes(StringResources.audio_error_message_check_internet_connection)
                setPositiveTextRes(StringResources.ok_button)
            }
            dialog.show(flipboardActivity.supportFragmentManager, "no_network")
            true
        } else {
            false
        }
    }

    /**
     * Adds the default topic picker sections from the first launch config.
     */
    fun addTopicPickerSections() {
        // Nothing is added when the config or its section list is null. The fourth argument is
        // true only for the last entry; with three sections, only index 2.
        FirstLaunchConfigProvider.config?.TopicPickerDefaultSections?.let { sectionsConfig ->
            val session = FlipboardManager.instance.user
            val size = sectionsConfig.size
            sectionsConfig.forEachIndexed { index, section ->
                session.addSectionAt(
                        Section(section, section.title),
                        -2,
                        true,
                        index == size - 1,
                        "firstlaunch", null, null)
            }
        }
    }

    /**
     * A logged-in session that still needs a Flipboard login counts as anonymous_user, any other
     * logged-in session counts as existing_user, and no login gives unknown.
     */
    fun getUserTypeData(): UsageEvent.MethodEventData {
        val session = FlipboardManager.instance.user
        return if (session.isLoggedIn) {
            when {
                session.needsFlipboardLogin() -> UsageEvent.MethodEventData.anonymous_user
                else -> UsageEvent.MethodEventData.existing_user
            }

        } else {
            UsageEvent.MethodEventData.unknown
        }
    }

    /**
     * When isContinue is true, nav_from becomes "continue" and method becomes unknown, whatever
     * navFrom and the session state are.
     */
    fun logConnectTap(isContinue: Boolean, navFrom: String, signInMethod: AccountLogin.SignInMethod) {
        val logEvent = UsageEvent.create(UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.firstlaunch)
        logEvent[UsageEvent.CommonEventData.nav_from] = if (isContinue) "continue" else navFrom
        logEvent[UsageEvent.CommonEventData.method] = if (isContinue) UsageEvent.MethodEventData.unknown else getUserTypeData()
        logEvent[UsageEvent.CommonEventData.target_id] = signInMethod
        logEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.connect
        logEvent.submit()
    }

    /**
     * Uses the same isContinue rule as logConnectTap and records the page in url.
     */
    fun logPageEnter(isContinue: Boolean, page: String, navFrom: String) {
        val logEvent = UsageEvent.create(UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.firstlaunch)
        logEvent[UsageEvent.CommonEventData.nav_from] = if (isContinue) "continue" else navFrom
        logEvent[UsageEvent.CommonEventData.method] = if (isContinue) UsageEvent.MethodEventData.unknown else getUserTypeData()
        logEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.connect
        logEvent[UsageEvent.CommonEventData.url] = page
        logEvent.submit(true)
    }

    fun logPageExit(isContinue: Boolean, page: String, navFrom: String, signInMethod: AccountLogin.SignInMethod?, isExistingUser: Boolean, userCredential: AccountLogin.UserCredential?, result: Int) {
        val logEvent = UsageEvent.create(UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch)
        logEvent[UsageEvent.CommonEventData.nav_from] = if (isContinue) "continue" else navFrom
        // A result of 0 tags the user like logPageEnter does. Any other result uses isExistingUser
        // to pick existing_user or new_user.
        logEvent[UsageEvent.CommonEventData.method] = if (result == 0) {
            if (isContinue) UsageEvent.MethodEventData.unknown else getUserTypeData()
        } else {
            if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
        }
        logEvent[UsageEvent.CommonEventData.target_id] = signInMethod
        logEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.connect
        logEvent[UsageEvent.CommonEventData.success] = result
        // SmartLock details are added only on result 1 with a credential carrying an ID token, and
        // item_type tells a saved credential from a sign-in hint.
        if (result == 1 && userCredential != null && userCredential.hasSmartLockIdToken) {
            logEvent[UsageEvent.CommonEventData.partner_id] = "smartlock"
            logEvent[UsageEvent.CommonEventData.item_type] = if (userCredential.savedCredential) "saved_credential" else "sign_in_hint"
        }
        logEvent[UsageEvent.CommonEventData.url] = page
        // For a successful existing-user exit, the config's url replaces the page set above when
        // present. The three config fields are then cleared, so later exits do not report them
        // again.
        if (result == 1 && isExistingUser) {
            FirstLaunchConfigProvider.sectionId?.let { logEvent[UsageEvent.CommonEventData.section_id] = it }
            FirstLaunchConfigProvider.url?.let { logEvent[UsageEvent.CommonEventData.url] = it }

            FirstLaunchConfigProvider.sectionId = null
            FirstLaunchConfigProvider.url = null
            FirstLaunchConfigProvider.referrer = null
        }

        logEvent.submit()

        // The Adjust event fires after the usage event is submitted, and only for a successful
        // exit of a user who is not existing.
        if (!isExistingUser && result == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Returns the event unsubmitted for the caller to extend and submit. Step 2 forces new_user as
     * the method, and step 3 sets nav_from to "home_carousel".
     */
    fun createCategoryEvent(action: UsageEvent.EventAction): UsageEvent {
        val step = OnboardingState.step
        val eventLog = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        eventLog.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        eventLog.set(UsageEvent.CommonEventData.method, if (step == 2) UsageEvent.MethodEventData.new_user else getUserTypeData())
        eventLog.set(UsageEvent.CommonEventData.nav_from, if (step == 3) "home_carousel" else "firstlaunch")
        return eventLog
    }
}
