/*
 * Opens a post in a Chrome Custom Tab that has a share button, a flip menu entry and a comment
 * menu entry, and logs entering the item and the time spent in the tab. shareItem builds the
 * CustomTabsIntent and submits an enter usage event. It then installs a TimeSpentCallback on the
 * activity and hands the URL to CustomTabsOpener together with an AmpLinkClickHandler. When
 * onAmpLink fires, the handler routes back through ItemOpener.dispatchItemClick. When the activity
 * reports that the tab ended, TimeSpentCallback posts the elapsed time as a section event and as a
 * viewed usage event.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import app.links.LinkTextFormatter
import app.resources.AnimRes
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.StringResources
import app.util.AppUtils
import app.usage.FeedItemUsageLogger
import flipboard.activities.BaseActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CustomTabsOpener

object ItemShareLauncher {
  /**
   * Carries every argument of the original click, so an AMP callback can replay it through the
   * normal item dispatch.
   */
  private class AmpLinkClickHandler constructor(private val item: PostItem<FeedItem>, private val section: Section, private val index: Int, private val activity: BaseActivity, private val shouldAnimateTransition: Boolean, private val view: View?, private val navFrom: String) : CustomTabsOpener.UriCallback {

    override fun onAmpLink(context: Context, uri: Uri) {
      // The context and uri are ignored. Calling dispatchItemClick rather than openFeedItem skips
      // the custom-tab check, so this cannot open another tab.
      ItemOpener.dispatchItemClick(item, section, index, activity, shouldAnimateTransition, view, navFrom)
    }
  }

  private class TimeSpentCallback(private val startTime: Long, private val section: Section, private val item: PostItem<FeedItem>) : BaseActivity.CustomTabCallback {

    override fun onCustomTabEnded() {
      // The elapsed-realtime clock is not affected by wall-clock changes. For example, a start of
      // 10000 ms and an end of 55000 ms give 45000 ms.
      val elapsedTime = SystemClock.elapsedRealtime() - startTime
      // The same elapsed time goes to the section event registry and to the usage event below.
      SectionEvents.registry.post(SectionTimeEvent(section.remoteId, elapsedTime))
      val logUsage = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item.legacyItem, null)
      logUsage.set(UsageEvent.CommonEventData.time_spent, elapsedTime)
      logUsage.submit()
    }
  }

  // Whether items are opened in Chrome Custom Tabs
  fun onCustomTabEnded(): Boolean {
    // When the preference has never been set, this returns false.
    return AppPrefs.prefs.getBoolean("pref_key_use_chrome_custom_tabs", false)
  }

  fun shareItem(item: PostItem<FeedItem>, section: Section, pagesSinceLastAd: Int, activity: BaseActivity, shouldAnimateTransition: Boolean, view: View?, navFrom: String) {
    val shareIcon = drawableToBitmap(activity, DrawableRes.ic_share)
    val actionIcon = drawableToBitmap(activity, DrawableRes.ic_arrow_back)
    val builder = CustomTabsIntent.Builder(activity.customTabsSession)
    builder.setToolbarColor(AppUtils.getColor(activity, ColorRes.background_light))
    // Custom slide animations are set only when slide transitions are enabled; otherwise the
    // builder's defaults apply.
    if (FlipboardManager.instance.useSlideTransitions()) {
      builder.setStartAnimations(activity, AnimRes.slide_in_from_end, AnimRes.stack_push)
      builder.setExitAnimations(activity, AnimRes.stack_pop, AnimRes.slide_out_to_end)
    }
    // The toolbar action button starts IntentShareActivity with navFrom fixed to "detail",
    // whatever navFrom the caller passed.
    builder.setActionButton(shareIcon, activity.getString(StringResources.share_button), createIntentShareIntent(activity, item, section, "detail"))
    builder.addMenuItem(activity.getString(StringResources.action_sheet_flip_item_into_magazine), createShareIntent(activity, item.sourceUrl))
    builder.addMenuItem(activity.getString(StringResources.social_action_commentary), createCommentsIntent(activity, section, item.legacyItem, navFrom))
    builder.setCloseButtonIcon(actionIcon)
    builder.setSecondaryToolbarColor(AppUtils.getColor(activity, ColorRes.true_black))
    val customTabsIntent = builder.build()
    val event = FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.legacyItem, null)
    val topicSectionLink = item.legacyItem.topicSectionLink
    // With no topic section link, topicTag is null and target_id is set to null.
    val topicTag = topicSectionLink?.topicTag
    event.set(UsageEvent.CommonEventData.target_id, topicTag)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.submit(true)
    // The callback is set before the tab opens, so it is in place when the tab ends. It replaces
    // any callback left on the activity earlier, and its start time is taken here.
    activity.customTabsCallback = TimeSpentCallback(SystemClock.elapsedRealtime(), section, item)
    val linkText = LinkTextFormatter.format(item)
    // The tab loads ampUrl when it is non-null and falls back to sourceUrl otherwise.
    CustomTabsOpener.openAmpLink(activity, customTabsIntent, Uri.parse(item.ampUrl ?: item.sourceUrl), linkText, AmpLinkClickHandler(item, section, pagesSinceLastAd, activity, shouldAnimateTransition, view, navFrom))
  }

  private fun createShareIntent(activity: BaseActivity, link: String?): PendingIntent {
    val shareIntent = Intent(activity, ShareActivity::class.java)
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link)
    shareIntent.putExtra("flipboard.extra.navigating.from", "detail")
    // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating this one, so
    // an older copy of this action stops working. All three builders use request code 7777.
    return PendingIntent.getActivity(activity.applicationContext, 7777, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT)
  }

  private fun createCommentsIntent(activity: BaseActivity, section: Section, feedItem: FeedItem, navFrom: String): PendingIntent {
    val commentIntent = CommentsActivity.createIntent(activity, section, feedItem, navFrom, false)
    return PendingIntent.getActivity(activity.applicationContext, 7777, commentIntent, PendingIntent.FLAG_CANCEL_CURRENT)
  }

  private fun createIntentShareIntent(activity: BaseActivity, item: PostItem<FeedItem>, section: Section, navFrom: String): PendingIntent {
    val shareIntent = IntentShareActivity.createIntent(activity, section, item, navFrom)
    return PendingIntent.getActivity(activity.applicationContext, 7777, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT)
  }

  private fun drawableToBitmap(context: Context, drawableId: Int): Bitmap {
    // The !! throws NullPointerException if the drawable cannot be loaded.
    val drawable = AppUtils.getDrawableCompat(context, drawableId)!!
    val b = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val c = Canvas(b)
    // Setting the bounds to the whole canvas makes the drawable fill the bitmap at its intrinsic
    // size.
    drawable.setBounds(0, 0, c.width, c.height)
    drawable.draw(c)
    return b
  }
}
