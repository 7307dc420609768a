/*
 * Handles a tap on a cover's video indicator. It first logs the ad's tap-to-expand metric and
 * click when the item carries them, clicks the parent group's custom template ad, and opens the
 * item. After 500 ms it launches the video. Ad items go to the ad video player with the H.264 URL;
 * other items play the YouTube or H.264 item through playFeedItem.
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

internal class VideoIconClickListener(
        private val owner: PostCoverView,
        private val item: FeedItem,
        private val section: Section,
        private val h264Item: FeedItem?,
        private val youtubeItem: FeedItem) : View.OnClickListener {
    override fun onClick(v: View) {
        val metricValue = item.getAdMetricValues()
        metricValue?.let {
            val tapToExpandTracking = it.tap_to_expand
            tapToExpandTracking?.let {
                AdManager2.logAdMetric(tapToExpandTracking, item.flintAd, true, false)
            }
        }

        item.clickValue?.let {
            AdManager2.logAdClick(it, item.clickTrackingUrls, item.flintAd, false)
        }
        val group = item.parentGroup
        group?.getDfpNativeCustomTemplateAd()?.performClick("collection")

        val validItem = item.toValidItem()
        // The item is opened only when toValidItem returns non-null; the delayed video launch is
        // scheduled either way.
        validItem?.let {
            ItemOpener.openFeedItem(validItem, section, 0, ActivityUtils.getActivity(owner),
                    false, owner, "layout_video_indicator")
        }
        // launch the video after a short delay
        FlipboardManager.instance.postDelayed(500) {
            if (item.flintAd != null) {
                val availableImage = item.getAvailableImage()
                val isPortrait: Boolean
                // An aspect ratio below 1 counts as portrait. Without an image, the video is
                // treated as landscape.
                if (availableImage != null) {
                    isPortrait = availableImage.aspectRatio() < 1f
                } else {
                    isPortrait = false
                }

                VideoLauncher.startAdVideo(ActivityUtils.getActivity(owner), h264Item?.h264URL, item.metricValues, isPortrait, section)
            } else {
                VideoLauncher.playFeedItem(
                        ActivityUtils.getActivity(owner), section.remoteId, item.getIdString(),
                        youtubeItem, item.articleUrl, "layout_video_indicator", false)
            }
        }
    }
}
