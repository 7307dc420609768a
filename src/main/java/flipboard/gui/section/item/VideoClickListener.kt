/*
 * Handles a tap on a feed item's video indicator. It first logs ad metrics and ad clicks and fires
 * the collection's custom ad click. It then opens the item. Half a second later it starts
 * playback. If the item carries a flint ad, it plays an ad video from the server item's H.264 URL.
 * Otherwise it plays the feed item's video.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.util.VideoLauncher

internal class VideoClickListener(private val postItemView: PostItemView, private val item: FeedItem,
                                  private val section: Section, private val serverItem: FeedItem?,
                                  private val feedItem: FeedItem) : View.OnClickListener {

    override fun onClick(view: View) {
        item.getAdMetricValues()?.apply {
            tap_to_expand?.let {
                AdManager2.logAdMetric(it, item.flintAd, true, false)
            }
        }
        item.clickValue?.apply {
            AdManager2.logAdClick(this, item.clickTrackingUrls, item.flintAd, false)
        }
        // The null-safe calls skip this when the item has no parent group or no custom template
        // ad.
        item.parentGroup?.getDfpNativeCustomTemplateAd()?.performClick("collection")

        // The item is opened only if toValidItem returns one. Playback below is scheduled either
        // way.
        item.toValidItem()?.let {
            ItemOpener.openFeedItem(it, section, 0, ActivityUtils.getActivity(postItemView), false, postItemView, "layout_video_indicator")
        }
        FlipboardManager.instance.postDelayed(500) {
            if (item.flintAd != null) {
                val availableImage = item.getAvailableImage()
                // An aspect ratio below 1 counts as portrait. With no available image, isPortrait
                // is false.
                val isPortrait = availableImage != null && availableImage.aspectRatio() < 1

                VideoLauncher.startAdVideo(
                        ActivityUtils.getActivity(postItemView),
                        serverItem?.h264URL,
                        item.metricValues, isPortrait, section)
            } else {
                VideoLauncher.playFeedItem(
                        ActivityUtils.getActivity(postItemView),
                        section.remoteId,
                        item.getIdString(),
                        feedItem,
                        item.articleUrl,
                        "layout_video_indicator", false)
            }
        }
    }
}
