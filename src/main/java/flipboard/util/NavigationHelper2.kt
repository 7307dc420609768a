/*
 * Sends requests to open a section, open the app or share an item to one of three places: the
 * separate Flipboard app (package "flipboard.app"), its Play Store page, or screens inside this
 * app. Each public method first checks whether the user is logged in, then whether that package is
 * installed. It then builds an Intent, starts it and records an open_flipboard usage event naming
 * the chosen target. Play Store intents carry a referrer tagged with the campaign.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.resources.AnimResources
import app.util.isAppInstalled
import flipboard.activities.BaseActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object NavigationHelper2 {

    /**
     * Opens a section in the Flipboard app when the user is logged in and it is installed,
     * otherwise in this app or on the Play Store.
     */
    @JvmStatic
    fun openSection(activity: Activity, sectionLink: ValidSectionLink, preferInApp: Boolean,
                    navFrom: String, title: String?,
                    sourceUrl: String?, ad: Ad?, section: Section?,
                    campaign: String) {

        // Launches the section inside this app and tags the launch intent with
        // extra_launched_from_samsung; no usage event is logged on this path.
        fun openInApp() {
            SectionLauncher.of(sectionLink, ad, section)
                    .launch(activity, navFrom, null, null, false) {
                        it.putExtra("extra_launched_from_samsung", true)
                    }
            // This must follow the launch so the slide-up animation applies to that transition.
            activity.overridePendingTransition(AnimResources.slide_up, AnimResources.nothing)
        }

        // Users who are not logged in always stay in this app, whatever preferInApp says.
        if (FlipboardManager.instance.user.isLoggedIn) {
            val packageManager = activity.packageManager
            if (isAppInstalled(packageManager, "flipboard.app")) {
                val intent = Intent(Intent.ACTION_VIEW)
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair starts the target
                // in a fresh task and replaces any task it already has.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("flipboard://showSection/" + sectionLink.remoteId)
                // Fixing the package stops other apps that handle the flipboard scheme from
                // receiving the link.
                intent.`package` = "flipboard.app"
                activity.startActivity(intent)
                logOpenEvent(UsageEvent.TargetId.flipboard, navFrom)
            } else if (preferInApp) {
                // preferInApp is read only when the user is logged in and the Flipboard app is
                // absent; when it is false, the Play Store page opens instead.
                openInApp()
            } else {
                activity.startActivity(playStoreIntent(campaign))
                logOpenEvent(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            openInApp()
        }
    }

    /**
     * Opens this app's launch screen when the user isn't logged in, otherwise the Flipboard app or its Play Store page.
     */
    @JvmStatic
    fun openApp(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val target: UsageEvent.TargetId
        // Users who are not logged in get this app's launch screen, logged with target briefing.
        if (!FlipboardManager.instance.user.isLoggedIn) {
            intent = LaunchActivity.createIntent(context, navFrom)
            target = UsageEvent.TargetId.briefing
        } else {
            val packageManager = context.packageManager
            if (isAppInstalled(packageManager, "flipboard.app")) {
                intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                // An explicit class name in the other package selects its launcher alias directly,
                // so no action is needed. NEW_TASK is required because context may not be an
                // Activity.
                intent.setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                target = UsageEvent.TargetId.flipboard
            } else {
                intent = playStoreIntent(campaign)
                target = UsageEvent.TargetId.play_store
            }
        }
        context.startActivity(intent)
        // Logging runs only after startActivity returns, so no event is recorded if starting the
        // activity throws.
        logOpenEvent(target, navFrom)
    }

    /**
     * Shares an item using either the Flipboard app or the Play Store; without a logged in user the item is flipped here.
     */
    fun shareItem(activity: BaseActivity, item: FeedItem, articleView: View?,
                  searchView: View?, navFrom: String, campaign: String) {

        if (FlipboardManager.instance.user.isLoggedIn) {
            val packageManager = activity.packageManager
            val shareIntent: Intent
            val target: UsageEvent.TargetId
            if (isAppInstalled(packageManager, "flipboard.app")) {
                // Sends the item's sourceURL as plain text to the Flipboard app's share alias.
                shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                shareIntent.type = "text/plain"
                shareIntent.setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                target = UsageEvent.TargetId.flipboard
            } else {
                shareIntent = playStoreIntent(campaign)
                target = UsageEvent.TargetId.play_store
            }
            activity.startActivity(shareIntent)
            logOpenEvent(target, navFrom)
        } else {
            // Without a login, sharing is handled inside this app and no open_flipboard event is
            // logged here.
            SocialActions.flipOrOpenItem(activity, articleView, null,
                    item, navFrom, null, searchView)
        }
    }

    /**
     * Create an intent for launching Flipboard on the Play Store.
     */
    private fun playStoreIntent(campaign: String?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // mapOf keeps insertion order, so the referrer always reads
        // utm_source=briefing&utm_medium=briefing_plus&utm_campaign=<campaign>. A null campaign
        // becomes the text "null".
        val queryParams = mapOf("utm_source" to "briefing",
                "utm_medium" to "briefing_plus",
                "utm_campaign" to campaign)
        // appendQueryParameter percent-encodes the joined string, so its = and & signs stay inside
        // the single referrer value instead of becoming separate URL parameters.
        val referrerAfter = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                .appendQueryParameter("id", "flipboard.app")
                .appendQueryParameter("referrer", queryParams.entries.map { (key, value) ->
                    "$key=$value"
                }.joinToString("&"))
                .build()
        intent.data = referrerAfter
        // Fixing the package to the Play Store app keeps the link out of a browser chooser.
        intent.`package` = "com.android.vending"
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    private fun logOpenEvent(target: UsageEvent.TargetId, navFrom: String) {
        // Every logged open uses action open_flipboard in category general; only target_id and
        // nav_from vary.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general)
        usageEvent[UsageEvent.CommonEventData.target_id] = target
        usageEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        usageEvent.submit()
    }
}
