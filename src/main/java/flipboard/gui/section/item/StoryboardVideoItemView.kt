/*
 * Shows one feed item as a carousel video page, linking FLFlippableVideoView playback to page
 * activity and logging ad metrics. bind must run first, because it sets the lateinit feedItem. It
 * also resets the video, shows or hides the progress bar from the video's state stream, passes
 * position changes to quartile tracking, and may add an overlay view. setCarouselPageActive then
 * plays or pauses according to the autoplay setting, and pausing through it reports loop and
 * watch-time metrics. The flags array is shared with every duration callback and is cleared on
 * each bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.R
import app.util.rx.DisposableSubscriber
import app.util.view.ViewProvider
import app.vast.getTrackingEvents
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.DurationCallback
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.VideoTypeResolver
import flipboard.util.VisibilityHelper

class StoryboardVideoItemView(context: Context) : FrameLayout(context),
        CarouselPage, ItemContainer, VisibilityHelper.VisibilityListener, ViewProvider {

    private val videoView by bindView<FLFlippableVideoView>(R.id.storyboard_video_view)
    private val videoFrame by bindView<FrameLayout>(R.id.storyboard_video_frame)
    val progressBar by bindView<ProgressBar>(R.id.storyboard_progress_bar)
    val playButton: View by bindView(R.id.storyboard_video_play_button)

    private lateinit var feedItem: FeedItem
    private var overlayView: FeedItemView? = null
    private val visibilityHelper = VisibilityHelper(this)
    /**
     * Holds the views this class added to videoFrame, so the next bind removes only those and
     * leaves the inflated layout's children in place.
     */
    private val addedViews = mutableListOf<View>()
    /**
     * Passed to AdMetricsTracker as firedQuartileMetrics.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        playButton.setOnClickListener(PlayButtonClickListener(this))
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): StoryboardVideoItemView = this

    fun getVideoViewOf(): FLFlippableVideoView = videoView

    /**
     * With autoplay on, the play button stays hidden and activity alone decides play or pause.
     * With it off, activation does not start playback; it shows the play button and hides the
     * progress bar. Deactivation pauses and reports metrics in both modes.
     */
    override fun setCarouselPageActive(active: Boolean) {
        val autoPlay = VideoTypeResolver.isAutoplayEnabled()
        videoView.setPageActive(active)
        videoView.setAutoPlay(autoPlay)
        if (autoPlay) {
            playButton.visibility = View.GONE
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                reportPlaybackMetrics()
            }
        } else {
            if (active) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportPlaybackMetrics()
            }
        }
        // The overlay, if any, gets the same activity state.
        overlayView?.setCarouselPageActive(active)
    }

    /**
     * Sends each metric only if the item defines its URL. Loops are reported as loopCount + 1, so
     * a loopCount of 0 reports 1, and the loop is then marked as logged.
     */
    private fun reportPlaybackMetrics() {
        var metricSubUrl = feedItem.metricValues?.loops
        if (metricSubUrl != null) {
            AdManager2.logAdMetricAt(metricSubUrl, (videoView.loopCount + 1).toLong(), feedItem.flintAd, false, null, false)
            videoView.markLoopLogged()
        }
        metricSubUrl = feedItem.metricValues?.playback_duration
        if (metricSubUrl != null) {
            val watchedTime = videoView.totalWatchedTime
            // Watched times of 0 or 1 are not reported.
            if (watchedTime > 1L) {
                AdManager2.logAdMetricAt(metricSubUrl, watchedTime, feedItem.flintAd, false, null, false)
            }
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        // Clears the quartile flags left by the previously bound item.
        flags.fill(false)

        // Removes the previous item's overlay before a new one may be added below.
        addedViews.forEach { videoFrame.removeView(it) }
        addedViews.clear()

        if (VideoTypeResolver.isAutoplayEnabled()) {
            // The URL is set here only when autoplay is enabled.
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.resetState(true)
        // Null render hints or a null flag count as true, so only an explicit false turns off
        // silent autoplay.
        videoView.setAutoplayWithoutSound(this.feedItem.itemRenderHints?.autoplayWithoutSound != false)

        if (this.feedItem.videoInfo != null) {
            // Clicks are logged only for items that carry video info.
            videoFrame.setOnClickListener(ClickListener(item))
        } else {
            videoFrame.isClickable = false
        }

        videoView.getVideoStateObservable().subscribe(object : DisposableSubscriber<VideoStateMessage>() {
            override fun onNext(videoStateMessage: VideoStateMessage) {
                videoStateMessage.state?.let {
                    when (it) {
                        VideoState.Playing,
                        VideoState.Paused,
                        VideoState.Stopped,
                        VideoState.Buffered -> progressBar.visibility = View.GONE
                        VideoState.Preparing,
                        VideoState.Buffering -> {
                            // Keeps the progress bar hidden while the play button is showing.
                            if (playButton.visibility != View.VISIBLE) {
                                progressBar.visibility = View.VISIBLE
                            }
                        }
                        // An error is recorded as non-fatal and leaves the progress bar as it is.
                        VideoState.Error -> CrashReporter.recordNonFatal(IllegalStateException("Error playing video"))
                        else -> {}
                    }
                }
            }
        })
        videoView.setDurationCallback(object : DurationCallback {
            override fun onDurationChanged(duration: Int) {
                // The callback's value is passed as the percentage. feedItem is read when the
                // callback fires, so it refers to the item bound at that moment.
                AdMetricsTracker.trackVideoPosition(
                    percentage = duration,
                    metricValues = this@StoryboardVideoItemView.feedItem.metricValues,
                    trackingUrls = getTrackingEvents(this@StoryboardVideoItemView.feedItem.vast),
                    firedQuartileMetrics = flags,
                    canHandleCountryRestrictedAd = false,
                    fromSlideshow = false)
            }
        })

        // The overlay is added only when customizations exist, and it is tracked in addedViews so
        // the next bind removes it.
        if (item.overlayCustomizations?.isNotEmpty() == true) {
            overlayView = FeedItemView(context).apply {
                index = 0
                bind(section, item)
                videoFrame.addView(this)
                addedViews += this
            }
        }
    }

    /**
     * Forwards the focus state to visibilityHelper and returns it unchanged.
     */
    fun onPageActiveChanged(hasFocus: Boolean): Boolean {
        visibilityHelper.setVisible(hasFocus)
        return hasFocus
    }

    fun onPlaybackTick(durationInMs: Long) {
        // A tick reports metrics only while this view is not visible.
        if (this.visibility != View.VISIBLE) {
            reportPlaybackMetrics()
        }
    }

    fun setActionListener(index: Int, onClickListener: OnClickListener) {}

    fun isPageTrackable() = true

    fun canShow(index: Int) = true

    fun clearState() {}

    /**
     * Logs the ad click with the item's click value, tracking URLs and flint ad.
     */
    private class ClickListener(private val url: FeedItem) : OnClickListener {
        override fun onClick(view: View) {
            AdManager2.logAdClick(url.clickValue, url.clickTrackingUrls, url.flintAd, false)
        }
    }
}
