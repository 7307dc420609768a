/*
 * Runs a single video in a full-screen player and keeps the item's title, publisher byline,
 * timestamp and a feed from its section beside the player. The player's PlaybackCallbacks set the
 * keep-screen-on flag, track the finished state and send progress and play-time usage, while the
 * MediaPlayerController answers the control bar's queries and handles next, previous, fullscreen
 * and seek-end requests. Fullscreen and rotation share the flags fullscreenRequested,
 * portraitOrientation and landscapeOrientation: a request locks a sensor orientation,
 * onConfigurationChanged swaps the constraint set, and the OrientationEventListener releases the
 * lock once the device is physically turned. onNewIntent reuses the open player for another item,
 * logging the previous one first.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.app.R
import app.util.AppUtils
import app.util.ColorFilters
import app.util.ScreenUtil
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoPlayer
import flipboard.gui.bindView
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FeedItemFactory
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.usage.FeedItemUsageLogger
import app.usage.UsageTracker
import flipboard.util.ArticleTextFormatter
import flipboard.util.FeedItemUtil
import flipboard.util.FlipLogger
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import flipboard.util.VideoLauncher
import kotlin.math.abs

class TvVideoActivity : BaseActivity() {

    private val logger = FlipLogger.getOrCreate("tv_video_activity")

    private val loadingView: FLBusyView by bindView(R.id.tv_video_loading)
    private val playerView: PlayerView by bindView(R.id.tv_video_playerView)
    private val playerControlView: TvPlayerControlView by bindView(R.id.tv_video_player_control_view)
    private val titleView: TextView by bindView(R.id.tv_video_title)
    private val titleViewFullscreen: TextView by bindView(R.id.tv_video_fullscreen_title)

    private val publisherNameTextView: TextView by bindView(R.id.tv_video_publisher_name)
    private val publisherAvatarImageView: FLMediaView by bindView(R.id.tv_video_publisher_avatar)
    private val timestampTextView: TextView by bindView(R.id.tv_video_timestamp)
    private val backButton: View by bindView(R.id.tv_video_back_button)
    /**
     * Its members are swapped by unregisterReceivers, and its visibility follows the control bar's
     * show and hide callback.
     */
    private val backTitleGroup: Group by bindView(R.id.tv_video_back_title_group)
    /**
     * Holds the SectionMoreFeedView's view; it is filled only when the intent names a section.
     */
    private val feedContainer: ViewGroup by bindView(R.id.tv_video_feed_container)
    private var sectionView: SectionMoreFeedView? = null
    private var orientationListener: OrientationEventListener? = null

    private lateinit var videoUrl: String
    private var sectionId: String? = null
    private var section: Section? = null
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String
    /**
     * Set when progress reaches 100 and cleared when playback resumes, so the control bar reports
     * the full duration as the position after the end.
     */
    private var videoFinished = false
    /**
     * Pending-lock flags read by the orientation listener: the first reading in the matching
     * orientation clears the flag, and a later reading releases the lock back to
     * SCREEN_ORIENTATION_USER.
     */
    private var landscapeOrientation: Boolean = false
    private var portraitOrientation: Boolean = false
    /**
     * Starts at 0, so the first configuration that has a defined orientation always counts as a
     * change.
     */
    private var lastOrientation: Int = 0
    private var startMethod: String? = null
    /**
     * Set when the user jumps to the next or previous video, reset for each new intent, and passed
     * to the play-time log.
     */
    private var playbackStarted: Boolean = false
    private lateinit var videoComponent: VideoPlayer
    /**
     * Together with isVideoInProgress, this makes isFullscreen true in portrait; it is cleared on
     * every orientation change and on seek end.
     */
    private var fullscreenRequested: Boolean = false
    /**
     * One flag per progress milestone handed to UsageTracker.logProgress, replaced with a fresh
     * all-false array for each new video; whether any of them is true feeds the play-time log.
     */
    private var progressMilestones : BooleanArray = BooleanArray(5)
    private var currentProgress = 0f

    private val playerListener = object : VideoPlayer.PlaybackCallbacks {
        override fun onPlayingChanged(isPlaying: Boolean) {
            // The screen stays on only while playing, and auto-hide of the controls is rescheduled
            // each time playback starts.
            if (isPlaying){
                videoFinished = false
                playerControlView.scheduleAutoHide()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        override fun onBufferingComplete() {}
        override fun onProgress(progress: Float, currentPosition: Long) {
            // Repeated reports of the same percentage are dropped, so each distinct value is
            // logged at most once in a row.
            if (currentProgress != progress) {
                currentProgress = progress
                // Only an exact 100.0 marks the video finished and brings the controls back.
                if (currentProgress == 100.0f) {
                    videoFinished = true
                    playerControlView.show()
                }
                feedItem?.let { item ->
                    UsageTracker.logProgress(item, section, currentProgress.toInt(), progressMilestones, navFrom)
                }
            }
        }

        override fun onSessionEnd(totalPlayTime: Long, numInterruptions: Int) {
            if (logger.isEnabled) {
                logger.debug("Video total play time $totalPlayTime ms")
            }
            feedItem?.let { item ->
                if (totalPlayTime > 0) {
                    UsageTracker.logPlayTime(
                            item,
                            section,
                            totalPlayTime,
                            progressMilestones.contains(true),
                            numInterruptions,
                            startMethod,
                            playbackStarted,
                            navFrom
                    )
                }
            }
        }
    }

    private val controlsListener = object : TvPlayerControlView.MediaPlayerController {
        // After the end, the duration is reported so the seek bar sits at its end rather than at
        // the player's last position.
        override val currentPosition: Long
            get() = if (videoFinished) videoComponent.duration else videoComponent.position

        override val duration: Long
            get() = videoComponent.duration

        // True only when the section has an earlier "video" item that also yields a video URL;
        // hasNextVideo applies the same test in the other direction.
        override fun hasPreviousVideo(): Boolean = feedItem?.let { item -> section?.findPreviousItemOfType(item, "video")?.getVideoUrl() } != null
        override fun hasNextVideo(): Boolean = feedItem?.let { item -> section?.findNextItemOfType(item, "video")?.getVideoUrl() } != null
        // Unlike hasNextVideo, this does not require the next item to have a video URL.
        override fun nextVideoItem(): FeedItem? = feedItem?.let { item -> section?.findNextItemOfType(item, "video") }

        override fun playNextVideo(startMethodData: UsageEvent.PlaybackStartMethodData) {
            val currentSection = section
            val currentItem = feedItem
            if (currentSection != null && currentItem != null) {
                // Set before the lookup, so it is true even when no next item is found.
                playbackStarted = true
                val nextFeedItem = currentSection.findNextItemOfType(currentItem, "video")
                nextFeedItem?.let { item ->
                    VideoLauncher.playFeedItem(this@TvVideoActivity, sectionId, item.getIdString(), item, item.sourceURL, "media_player", true, true, startMethodData.name);
                }
            }
        }

        override fun playPreviousVideo(startMethodData: UsageEvent.PlaybackStartMethodData) {
            val currentItem = feedItem
            val currentSection = section
            if (currentItem != null && currentSection != null) {
                playbackStarted = true
                val previousFeedItem = currentSection.findPreviousItemOfType(currentItem, "video")
                previousFeedItem?.let { item ->
                    VideoLauncher.playFeedItem(this@TvVideoActivity, sectionId, item.getIdString(), item, item.sourceURL, "media_player", true, true, startMethodData.name)
                }
            }
        }
        override fun isVideoSection(): Boolean {
            val item = feedItem ?: return false
            val currentSection = section ?: return false
            // Both a current item and a section are required, and the result is false when either
            // is null.
            return item.isVideo && FeedItemUtil.isPlayableSection(currentSection)
        }
        // Example: for a video with aspect ratio 0.56 in portrait, only the layout is reapplied,
        // and isFullscreen is now true because fullscreenRequested is set; from landscape, the
        // screen is locked to sensor portrait instead, and for other aspect ratios it is locked to
        // sensor landscape.
        override fun onFullscreenToggle() {
            fullscreenRequested = true
            when {
                isVideoInProgress() -> when {
                    isPortraitRotation() -> unregisterReceivers()
                    else -> {
                        portraitOrientation = true
                        landscapeOrientation = false
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                }
                else -> {
                    portraitOrientation = false
                    landscapeOrientation = true
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
        }
        override fun isFullscreenActive(): Boolean {
            return isFullscreen()
        }
        // Clears the request, then in portrait reapplies the regular layout for aspect ratios
        // between 0 and 1; in any other orientation it locks to sensor portrait, which later
        // triggers onConfigurationChanged.
        override fun onSeekEnd() {
            fullscreenRequested = false
            when {
                isPortraitRotation() ->  {
                    when {
                        isVideoInProgress() -> unregisterReceivers()
                    }
                }
                else -> {
                    portraitOrientation = true
                    landscapeOrientation = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }
        }
    }

    // applies the fullscreen or the regular constraint set to the main layout
    private fun unregisterReceivers() {
        // The constraints are read from a whole layout resource and applied to the existing views,
        // so the views keep their state and only their positions change.
        val constraintSet = ConstraintSet()
        val mainView = findViewById<ConstraintLayout>(R.id.tv_video_main)
        if (isFullscreen()) {
            constraintSet.clone(this@TvVideoActivity, R.layout.tv_video_fullscreen_constraint_set)
            constraintSet.applyTo(mainView)
            // In fullscreen, the group also covers the fullscreen title, so both hide and show
            // with the controls.
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_fullscreen_title, R.id.tv_video_back_button)
        } else {
            constraintSet.clone(this@TvVideoActivity, R.layout.tv_video_watch_view)
            constraintSet.applyTo(mainView)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_back_button)
        }
    }

    /**
     * && binds tighter than ||: landscape is always fullscreen, and portrait is fullscreen only
     * when the aspect ratio is in (0, 1) and fullscreenRequested is set.
     */
    private fun isFullscreen() : Boolean {
        return !isPortraitRotation() || isVideoInProgress() && fullscreenRequested
    }

    private fun isPortraitRotation(): Boolean {
        val currentRotation = ScreenUtil.getScreenOrientation(this)
        return currentRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || currentRotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Example: 0.5625 gives true, while 1.78 and 0 give false; the player must already exist,
     * because reading it before videoComponent is assigned throws.
     */
    private fun isVideoInProgress() = videoComponent.aspectRatio > 0 && videoComponent.aspectRatio < 1

    override fun getScreenName(): String = "video"

    /**
     * Example: timeSpent 4000 ms with a resume 10 s ago posts 14000 ms; when resumeTime is 0, only
     * timeSpent is used.
     */
    private fun logSectionTimeSpent() {
        section?.let { s ->
            var totalTime = timeSpent
            if (resumeTime > 0) {
                totalTime += System.currentTimeMillis() - resumeTime
            }
            val sectionTimeSpent = SectionTimeSpent(s.remoteId, totalTime)
            SectionTracker.registry.post(sectionTimeSpent)
        }
    }

    /**
     * The debug line includes the current resumed stretch, while the usage record receives the
     * inherited timeSpent as it is stored.
     */
    private fun logItemViewTime() {
        feedItem?.let { item ->
            var totalTime = timeSpent
            if (resumeTime > 0) {
                totalTime += System.currentTimeMillis() - resumeTime
            }
            if (logger.isEnabled) logger.debug("VideoActivity item viewed time spent: $totalTime ")
            FeedItemUsageLogger.logUsage(item, section, false, 1, 1, timeSpent, navFrom, null)
        }
    }

    /**
     * SCREEN_ORIENTATION_USER is the unlocked state that the orientation listener treats as
     * nothing pending.
     */
    override fun applyOrientation() {
        requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun finish() {
        if (logger.isEnabled) {
            logger.debug("TvVideoActivity finish")
        }
        super.finish()
        // The time is posted after super.finish, so both the back button and system finishes
        // report it.
        logSectionTimeSpent()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The layout and request flag are reset only when the orientation value differs from the
        // last one seen, not on other configuration changes.
        if (lastOrientation != newConfig.orientation) {
            unregisterReceivers()
            fullscreenRequested = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (logger.isEnabled) {
            logger.debug("TvVideoActivity onCreate")
        }
        super.onCreate(savedInstanceState)
        touchEnabled = false

        // This must come before setContentView, because Android rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val intent = intent ?: return
        setContentView(R.layout.tv_video_watch_view)
        // The player must exist before unregisterReceivers, because isFullscreen reads its aspect
        // ratio.
        videoComponent = VideoPlayer(playerView, loadingView, null, false, playerControlView)
        unregisterReceivers()
        // Extras are read first, because the lateinit videoUrl is needed by bind.
        readIntentExtras(intent)
        videoComponent.bind(videoUrl, playerListener)
        videoComponent.initializePlayer()
        loadingView.indeterminateDrawable.colorFilter = ColorFilters.createColorFilter(Color.WHITE)

        playerControlView.setMediaPlayerController(controlsListener)

        // Without a section, no related feed is added and sectionView stays null.
        section?.let { sec ->
            val moreFeedView = SectionMoreFeedView(this, sec, "media_player", feedItem)
            moreFeedView.subscribe()
            feedContainer.addView(moreFeedView.getView())
            sectionView = moreFeedView
        }

        backButton.setOnClickListener { finish() }
        // Each touch-down toggles the controls, and returning true consumes every event, so the
        // player view gets no other touch handling.
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (playerControlView.isShowing) {
                    playerControlView.hide()
                } else {
                    playerControlView.show()
                }
            }
            true
        }

        playerControlView.setShowHideCallback { show ->
            backTitleGroup.visibility = if (show) View.VISIBLE else View.GONE
        }

        // releases a requested orientation once the device has been turned into it
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // When system auto-rotate is off, a locked orientation is never released here.
                val autoRotate =  Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
                if (autoRotate && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                    // Readings 0–4 and 176–184 count as portrait, 86–94 and 266–274 as landscape,
                    // and others such as 45 or 357 are ignored; ORIENTATION_UNKNOWN (-1) has an
                    // absolute value of 1, so it lands in the portrait branch.
                    if (abs(orientation) >= 5 && abs(orientation - 180) >= 5) {
                        if (abs(orientation - 90) < 5 || abs(orientation - 270) < 5) {
                            when {
                                landscapeOrientation -> landscapeOrientation = false
                                !portraitOrientation -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        }
                    } else {
                        when {
                            portraitOrientation -> portraitOrientation = false
                            !landscapeOrientation -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    }
                }
            }
        }.also { it.enable() }
    }

    override fun onDestroy() {
        if (logger.isEnabled) {
            logger.debug("TvVideoActivity onDestroy")
        }
        super.onDestroy()
        // The listener is disabled and the feed is disposed so neither outlives the activity; the
        // item view time is logged last.
        orientationListener?.disable()
        sectionView?.dispose()
        logItemViewTime()
    }

    override fun onNewIntent(newIntent: Intent) {
        if (logger.isEnabled) {
            logger.debug("TvVideoActivity onNewIntent")
        }
        // Reached when a SINGLE_TOP intent from createIntent finds this activity on top, so the
        // current player is reused instead of starting another activity.
        super.onNewIntent(getIntent())
        setIntent(newIntent)
        videoFinished = false
        videoComponent.clear()
        progressMilestones = BooleanArray(5)
        playbackStarted = false
        // log the previous item and section before loading the new one
        logItemViewTime()
        logSectionTimeSpent()
        // timeSpent is zeroed only after both logs, so the next item's time starts from nothing.
        timeSpent = 0
        val intentNew = getIntent()
        readIntentExtras(intentNew)
        videoComponent.bind(videoUrl, playerListener)

        // The related feed keeps its section and only moves to the new item.
        sectionView?.setItem(feedItem)
    }

    override fun onPause() {
        if (logger.isEnabled) {
            logger.debug("TvVideoActivity onPause")
        }
        super.onPause()
        // Playback is made inactive and the controls are hidden while the activity is not in the
        // foreground.
        videoComponent.setActive(false)
        playerControlView.hide()
    }

    override fun onResume() {
        // The window is forced fullscreen on every resume, before the base class's own resume
        // handling.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (logger.isEnabled) {
            logger.debug("TvVideoActivity onResume")
        }
        super.onResume()
        videoComponent.setActive(true)
    }

    private fun readIntentExtras(intent: Intent) {
        // The video URL is read unconditionally; the section, item, byline and timestamp depend on
        // the optional extras.
        videoUrl = intent.getStringExtra("video_url")
        sectionId = intent.getStringExtra("extra_section_id")
        // The item is resolved only inside the named section; without a section extra, section and
        // feedItem are not reassigned.
        sectionId?.let {
            val section = FlipboardManager.instance.user.getSection(it)
            feedItem = FeedItemFactory.resolveItem(section.findItem(intent.getStringExtra("feed_item_id")))
            this.section = section
        }
        // The !! throws when the extra is missing, and both builders in the companion object
        // always put this extra, with "" for a null navFrom.
        navFrom = intent.getStringExtra("flipboard_nav_from")!!
        startMethod = intent.getStringExtra("start_method")

        feedItem?.let { item ->
            FeedItemUsageLogger.logUsage(item, section, navFrom, null, null)
            AppUtils.setContentDescription(titleView, item.strippedTitle)
            titleViewFullscreen.text = item.strippedTitle

            // The avatar is shown only when the author link has an image; the byline title falls
            // back to the trimmed source domain when the link's title is blank or null.
            item.authorSectionLink?.let { authorSectionLink ->
                val image = authorSectionLink.image
                if (image != null) {
                    publisherAvatarImageView.visibility = View.VISIBLE
                    ImageLoader.with(this@TvVideoActivity).load(image).placeholder(R.drawable.avatar_default).circle().into(publisherAvatarImageView)
                } else {
                    publisherAvatarImageView.visibility = View.GONE
                }

                publisherNameTextView.text = ArticleTextFormatter.formatBylineWithLink(
                        this,
                        authorSectionLink.toValidSectionLink(),
                        AppUtils.trimToNull(authorSectionLink.title) ?: item.sourceDomain?.let { AppUtils.trimToNull(it) },
                        item.itemPrice, AppUtils.getColor(this, R.attr.textTertiary),
                        null,
                        AuthorClickListener(item, this@TvVideoActivity)
                )
                // Passing 0 clears the left drawable, so only items whose contentQuality is "high"
                // show the bolt icon.
                publisherNameTextView.setCompoundDrawablesWithIntrinsicBounds(
                        if (item.contentQuality == "high") R.drawable.ic_redbolt else 0,
                        0, 0, 0)
            }
            // The timestamp is written as an age relative to now from dateCreated.
            timestampTextView.text = TextFormatting.formatRelativeAge(item.dateCreated, this@TvVideoActivity, false)
        }
    }

    companion object {
        /**
         * Optional extras are put only when they are non-null, so getStringExtra returns null for
         * them in readIntentExtras.
         */
        fun createIntent(context: Context,
                         videoUrl: String,
                         navFrom: String,
                         sectionId: String?,
                         feedItemId: String?,
                         applyBackTransition: Boolean,
                         startMethod: String?): Intent {
            val intent = Intent(context, TvVideoActivity::class.java)
            intent.putExtra("video_url", videoUrl)
            if (sectionId != null) {
                intent.putExtra("extra_section_id", sectionId)
            }
            if (feedItemId != null) {
                intent.putExtra("feed_item_id", feedItemId)
            }
            intent.putExtra("flipboard_nav_from", navFrom)
            // SINGLE_TOP makes a launch onto an already open player arrive through onNewIntent.
            if (applyBackTransition) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            if (startMethod != null) {
                intent.putExtra("start_method", startMethod)
            }
            return intent
        }

        /** [createIntent] as VideoLauncher calls it: [isFlagged] reuses the open player, [owner] is how playback started. */
        fun intent(context: Context, uri: String, navFrom: String?, sectionId: String?, feedItemId: String?, isFlagged: Boolean, owner: String?): Intent =
            createIntent(context, uri, navFrom ?: "", sectionId, feedItemId, isFlagged, owner)
    }
}
