/*
 * Entry activity that runs core setup, picks where the app should go, starts it and always
 * finishes itself. Real routing happens only when it is the task root or was opened from a custom
 * shortcut. On first launch it either replays a saved referral link or opens a screen flagged to
 * handle the store referral. Otherwise it opens the home screen picked by createIntent.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import app.json.JsonParser
import app.usage.FeedItemUsageLogger
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardManager.HomeType
import flipboard.util.BriefingShortcutManager
import flipboard.util.FlipLogger
import flipboard.util.HappyUserTracker
import flipboard.util.NavigationHelper
import flipboard.util.ShortUrlUtil

/**
 * This Activity's only responsibility is to choose the correct home activity to launch.
 */
class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pre-initialize core components
        CoreInitializer.init(this)
        // the Briefing build's home-screen shortcut and app-drawer icon, once its user is set up
        BriefingShortcutManager.updateIconVisibility()

        val intent = intent
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)

        // When the activity is neither the task root nor from a custom shortcut, it goes straight
        // to finish. That returns the user to the activities already below it in the task instead
        // of starting a second home.
        if (isTaskRoot || fromCustomShortcut) {
            HappyUserTracker.recordAppLaunch()
            if (fromCustomShortcut) {
                FlipboardManager.instance.recordLaunch("app_icon")
            }

            // Tablets, or users who turned on the always_allow_rotation preference, follow the
            // user's rotation setting. All others are locked to portrait.
            requestedOrientation = if (FlipboardManager.instance.isTablet() || FlipboardManager.instance.sharedPreferences.getBoolean("always_allow_rotation", false)) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // If the activity started from a widget
            if (getIntent().getStringExtra("launch_from") == "widget") {
                FeedItemUsageLogger.logWidgetLaunch(getIntent(), null, null, null)
            }

            if (FlipboardManager.instance.isFirstLaunch) {
                var lengthenResponse: LengthenURLResponse? = null
                val serializedResponse = FlipboardManager.instance.sharedPreferences.getString("key_playstore_flipit_redirect", null)
                // Skips parsing when nothing was saved or the saved value is blank.
                // lengthenResponse then stays null and falls to the else branch below.
                if (!serializedResponse.isNullOrBlank()) {
                    FlipLogger.MAIN.info("LaunchActivity has a playstore referral")
                    lengthenResponse = JsonParser.fromJson(serializedResponse, LengthenURLResponse::class.java)
                }
                if (ShortUrlUtil.isValidResponse(lengthenResponse)) {
                    FlipLogger.MAIN.info("LaunchActivity handling flipit referral")
                    ShortUrlUtil.openUrl(this, lengthenResponse!!.result!!, "firstlaunch", null)
                    // The saved referral is removed after it is opened, so a later first-launch
                    // pass cannot open the same link again.
                    val editor = FlipboardManager.instance.sharedPreferences.edit()
                    editor.remove("key_playstore_flipit_redirect")
                    editor.apply()
                } else {
                    // If first launch and no flipit referral, then subscribe to the play store referral
                    FlipLogger.MAIN.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                    // Used when there is no saved referral or it fails validation. The extra tells
                    // the started screen to subscribe to the store referral.
                    val launch = NavigationHelper.createIntent(this)
                    launch.putExtra("subscribe_to_play_store_referral", true)
                    startActivity(launch)
                }
            } else {
                val launch = createIntent(this, "startup")
                startActivity(launch)
            }
        }
        // Runs on every path, so this activity never stays in the back stack.
        finish()
    }

    companion object {
        /**
         * Create an [Intent] to start the correct toc activity.
         *
         * @param context An [Context] to use to create the intent
         */
        @JvmStatic
        public fun createIntent(context: Context, navFrom: String): Intent {
            // Any home type other than HOME_CAROUSEL falls back to the tablet table of contents.
            // Only the carousel intent receives navFrom.
            return if (FlipboardManager.instance.homeType == HomeType.HOME_CAROUSEL) {
                HomeCarouselActivity.createIntent(context, navFrom)
            } else {
                TabletTocActivity.createIntent(context)
            }
        }
    }
}
