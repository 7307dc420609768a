/*
 * When the video container is tapped, opens the ad's video full screen with a transition, then
 * records a tap-to-expand ad metric. The launch passes the current seek position and the fired
 * quartile flags, after the inline controller has been deactivated. The result callback then
 * writes the flags and seek position back into the view, so inline playback carries on from where
 * the expanded player stopped.
 */
package flipboard.gui

import android.view.View
import android.widget.FrameLayout
import app.vast.getTrackingEvents
import flipboard.gui.board.AdMetricsTracker
import flipboard.util.ActivityUtils
import flipboard.util.VideoLauncher

internal class ExpandClickListener(
    private val layout: FrameLayout,
    private val adView: PersistentVideoAdView,
) : View.OnClickListener {

    override fun onClick(view: View) {
        adView.videoController.setActive(false)
        VideoLauncher.playWithTransition(
            ActivityUtils.getActivity(layout),
            layout,
            adView.adItem,
            adView.videoUrl,
            adView.adItem.videoInfo?.metric_values,
            false,
            adView.videoController.seekPosition.toInt(),
            adView.firedQuartileMetrics,
            adView.section
        ) { intent ->
            intent?.extras?.run {
                // The flags are replaced only when the result carries the array, so flags fired
                // before expanding are kept otherwise.
                getBooleanArray("video_fired_imp")
                    ?.let { firedImp ->
                        adView.firedQuartileMetrics = firedImp
                    }

                // Bundle.getInt returns 0 when the extra is absent, so a result without it queues
                // a seek to the start.
                adView.videoController.setPendingSeek(getInt("vast_seek_to").toLong())

                if (getBoolean("result_data_playback_completed")) {
                    // notify the dismiss listener once playback has completed
                    adView.adItem.flintAd?.run {
                        adView.floaterDismissListener?.onIndexChanged(position)
                    }
                }
            }
        }
        //sending Ad metrics tap_to_expand event.
        AdMetricsTracker.trackTapToExpand(
            adView.adItem.videoInfo?.metric_values,
            adView.adItem.flintAd,
            adView.impressionSession,
            getTrackingEvents(adView.adItem.vast),
            adView.adManager.fromBriefing
        )
    }
}
