/*
 * Routes a tap on a feed item to the screen that should show it. openFeedItem sends a non-flipmag
 * post to ItemShareLauncher when the custom-tab preference is on, and sends everything else to
 * dispatchItemClick. dispatchItemClick unwraps native ads, logging the click and possibly leaving
 * the app through a deep link. It then chooses by item kind: a section link, an album detail,
 * status comments, a video player, Button, or the item activity. startItemIntent builds the item
 * intent, and launchItemIntent marks the item as seen and starts the activity with request code
 * 20034.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import app.button.ButtonLauncher
import app.resources.AnimRes
import app.usage.UsageTracker
import flipboard.activities.BaseActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdManager2
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NavigationHelper
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher

object ItemOpener {

fun openFeedItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, activity: BaseActivity, shouldAnimateTransition: Boolean, view: View?, navFrom: String) {
  // All three conditions must hold: for example, a flipmag post, or any post with the preference
  // off, goes to dispatchItemClick instead.
  if (item is PostItem<*> && !item.legacyItem.isFlipmagItem && ItemShareLauncher.onCustomTabEnded()) {
    ItemShareLauncher.shareItem(item as PostItem<FeedItem>, section, pagesSinceLastAd, activity, shouldAnimateTransition, view, navFrom)
    return
  }
  dispatchItemClick(item, section, pagesSinceLastAd, activity, shouldAnimateTransition, view, navFrom)
}

private fun launchItemIntent(intent: Intent, item: ValidItem<FeedItem>, ad: Ad?, section: Section, numberOfPagesSinceLastAd: Int, activity: BaseActivity, view: View?) {
  // The extra is set on every path, so the item screen always receives the current count of pages
  // since the last ad.
  intent.putExtra("pages_since_last_ad", numberOfPagesSinceLastAd)
  // The item is added to the section's seen items only when the section does not already hold this
  // id, so repeated taps do not add duplicates.
  if (section.findItem(item.id) == null) {
    section.addSeenItems(listOf(item.legacyItem))
  }
  if (FlipboardManager.instance.shouldUseNavigationHelper() && view != null) {
    val width = view.width
    val height = view.height
    // The scale-up animation starts from the tapped view's full bounds, from 0,0 to its width and
    // height.
    val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, width, height)
    NavigationHelper.startItemActivityWithOptions(activity, item.legacyItem, section, intent, 20034, options.toBundle())
  } else {
    // The fade-in and the tap-to-expand ad metric below run only on this non-helper path.
    NavigationHelper.startItemActivity(activity, item.legacyItem, section, intent, 20034)
    if (item is ImageItem) {
      activity.overridePendingTransition(AnimRes.fade_in, 0)
      val adMetricValues = item.adMetricValues
      if (adMetricValues != null) {
        val tapToExpand = adMetricValues.tapToExpand
        if (tapToExpand != null) {
          // Here ad is null unless the tap came through a native ad wrapper whose flintAd is an
          // Ad.
          AdManager2.logAdMetric(tapToExpand, ad, true, false)
        }
      }
    }
  }
}

internal fun startItemIntent(activity: BaseActivity, section: Section, item: ValidItem<FeedItem>, ad: Ad?, numberOfPagesViewedSinceLastAd: Int, shouldAnimateTransition: Boolean, view: View?, navFrom: String) {
  val intent = NavigationHelper.createItemIntent(activity, item.id, section.remoteId, item.legacyItem.isFlipmagItem, navFrom)
  // These extras are added only for animated transitions, so the target activity does not see them
  // otherwise.
  if (shouldAnimateTransition) {
    intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
    intent.putExtra("opened_from_seneca", true)
  }
  launchItemIntent(intent, item, ad, section, numberOfPagesViewedSinceLastAd, activity, view)
}

internal fun dispatchItemClick(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, activity: BaseActivity, shouldAnimateTransition: Boolean, view: View?, navFrom: String) {
  var validItem: ValidItem<*>? = item
  var ad: Ad? = null
  if (validItem is NativeAdItem<*, *>) {
    val adItem = validItem as NativeAdItem<*, *>
    // When flintAd is not an Ad, no click is logged and the wrapper is kept, so it falls through
    // to the generic branches below.
    if (adItem.flintAd is Ad) {
      AdManager2.logAdClick(adItem.clickValue, adItem.clickTrackingUrls, adItem.flintAd as Ad, false)
      // An ad with deeplink_clicks opens its sourceUrl through ACTION_VIEW and returns, so no
      // in-app screen opens.
      if ((adItem.flintAd as Ad).deeplink_clicks) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adItem.sourceUrl)))
        return
      }
      ad = adItem.flintAd as Ad
      // From here on, the branch tests check the unwrapped inner item, while the calls below still
      // pass the outer item.
      validItem = adItem.item
    }
  }
  // Taps on a section cover are ignored.
  if (validItem is SectionCoverItem) {
    // NOOP
  } else if (validItem is SectionLinkItem) {
    // Only the value "layout" is rewritten: "layout" becomes "section_item", and any other navFrom
    // passes through unchanged.
    val fixedNavFrom = if (navFrom == "layout") "section_item" else navFrom
    SectionLauncher.of(validItem.sectionLink, ad, section).launch(activity, fixedNavFrom, section.remoteId, validItem.id)
  } else if (validItem is AlbumItem) {
    SocialActions.openDetail(item.legacyItem, activity, "item-album")
  } else if (validItem is StatusItem) {
    SocialActions.openComments(item.legacyItem, section, activity, "layout_item", false)
  } else if (FlipboardManager.instance.shouldUseNavigationHelper()) {
    val intent = NavigationHelper.createItemIntent(activity, item.id, section.remoteId, false, navFrom)
    launchItemIntent(intent, item, ad, section, pagesSinceLastAd, activity, view)
  } else if (validItem is VideoItem) {
    VideoLauncher.playFeedItem(activity, section.remoteId, item.legacyItem.getIdString(), item.legacyItem, null, navFrom, true, false)
  } else {
    if (validItem is RoundupItem) {
      // The roundup view is logged with 0 before the link opens.
      UsageTracker.logRoundupView(section, item.legacyItem, 0)
    }
    // Button is used only when OpenLayoutLinksInButton is on and the wifi-only setting is off or
    // wifi is connected. For example, with wifi-only on and the device on cellular,
    // startItemIntent runs directly.
    if (ConfigSettings.instance.OpenLayoutLinksInButton && (!ConfigSettings.instance.OpenLayoutLinksInButtonOnWifiOnly || FlipboardManager.instance.networkManager.isWifiConnected)) {
      val sourceURL = item.legacyItem.sourceURL
      // The item counts as grouped if the wrapper says so or the legacy item has a parent group.
      val containedInGroup = item.isInGroup || item.legacyItem.parentGroup != null
      ButtonLauncher.openWithButton(sourceURL, activity, section, item.legacyItem, navFrom, true, containedInGroup, section.isMagazine, section.isBundle) {
        startItemIntent(activity, section, item, ad, pagesSinceLastAd, shouldAnimateTransition, view, navFrom)
      }
    } else {
      startItemIntent(activity, section, item, ad, pagesSinceLastAd, shouldAnimateTransition, view, navFrom)
    }
  }
}
}
