/*
 * Picks a player for a video request and starts it. YouTube links, recognized by the item's
 * service or the URL host, go by the saved player mode to the YouTube app, the in-app YouTube
 * player, or a plain view intent. Other links need a direct stream URL: the item's h264 URL, or an
 * .mp4 or .m3u8 path, with Vimeo player links rewritten to a vimeo.com URL. A stream opens
 * TvVideoActivity for TV sections or premium items and VideoActivity otherwise. With no stream,
 * the system viewer opens the link. Ad videos go straight to VideoActivity, and playWithTransition
 * adds a scale-up animation and a result callback.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import flipboard.activities.BaseActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import toolkit.ui.R

/**
 * Launches video playback.
 *
 * @see VideoActivity
 * @see YouTubePlayerActivity
 */
object VideoLauncher {

    @JvmStatic
    fun playVideoUrl(activity: BaseActivity, sectionId: String?, groupId: String?, videoUrl: String, navFrom: String) {
        // With no feed item and logUsageOnResult set to false, only the URL decides the player,
        // and no usage is logged when it returns.
        launchVideo(activity, sectionId, groupId, null, videoUrl, null, navFrom, false, false, null)
    }

    @JvmStatic @JvmOverloads fun playFeedItem(activity: BaseActivity, sectionId: String?, groupId: String?, videoItem: FeedItem, remoteId: String?, navFrom: String, logUsageOnResult: Boolean, flagTvVideo: Boolean = false, flagOwner: String? = null) {
        // An item with no video URL launches nothing. Otherwise the item's id, service, premium
        // flag and h264 URL help steer launchVideo.
        videoItem.getVideoUrl()?.let {
            launchVideo(activity, sectionId, groupId, videoItem, it, remoteId, navFrom, logUsageOnResult, flagTvVideo, flagOwner)
        }
    }

    /**
     * usageAction is sent as the nav-from extra. item may be null, and then only the URL and
     * section decide which player starts.
     */
    private fun launchVideo(activity: BaseActivity, sectionId: String?, groupId: String?, item: FeedItem?, baseUrl: String, remoteId: String?, usageAction: String?, logUsageOnResult: Boolean, flagTvVideo: Boolean, flagOwner: String?) {
        val uri = Uri.parse(baseUrl)
        val host = uri.host

        if (item?.service == "youtube" || host?.contains("youtube.com") == true) {
            // A YouTube link with no v parameter returns here, so nothing starts and no transition
            // is applied.
            val videoId = uri.getQueryParameter("v") ?: return
            when (YoutubeSettings.getPlayerMode()) {
                1 -> {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId")))
                    } catch (e: ActivityNotFoundException) {
                        // If no app handles the vnd.youtube scheme, the error is only printed, and
                        // the fade transition below still runs.
                        e.printStackTrace()
                    }
                }
                2 -> {
                    val intent = Intent(activity, YouTubePlayerActivity::class.java)
                    intent.putExtra("youtube_video_id", videoId)
                    intent.putExtra("sid", sectionId)
                    item?.let {
                        intent.putExtra("extra_current_item", it.getIdString())
                    }
                    intent.putExtra("flipboard_nav_from", usageAction)
                    intent.putExtra("log_usage", logUsageOnResult)
                    // The launched-by-Flipboard flag is passed only for preselected items.
                    if (item?.preselected == true) {
                        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
                    }
                    val log = YoutubeSettings.log
                    if (log.isEnabled) {
                        Log.d(if (log == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name, "starting youtube player activity")
                    }
                    // Uses request code 101, the same code playWithTransition uses.
                    activity.startActivityForResult(intent, 101)
                }
                else -> activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            // Runs after every player mode: the fade-in enter animation with no exit animation.
            activity.overridePendingTransition(R.anim.fade_in, 0)
        } else {
            // An h264 URL on the item takes priority. Without one, only .mp4 or .m3u8 paths count
            // as direct streams.
            var urlToCheck = item?.h264URL
            val path = Uri.parse(baseUrl).path
            var section: Section? = null
            if (path?.endsWith(".mp4") == true && urlToCheck == null) {
                if (baseUrl.contains("player.vimeo.com")) {
                    val uriStartIndex = baseUrl.indexOf("video/")
                    if (uriStartIndex != -1) {
                        val uriEndIndex = baseUrl.substring(uriStartIndex + "video/".length).indexOf("?")
                        val query = if (uriEndIndex == -1) {
                            baseUrl.substring(uriStartIndex + "video/".length)
                        } else {
                            baseUrl.substring(uriStartIndex + "video/".length, uriStartIndex + "video/".length + uriEndIndex)
                        }
                        urlToCheck = "https://vimeo.com/$query"
                    } else {
                        urlToCheck = baseUrl
                    }
                } else {
                    urlToCheck = baseUrl
                }
            } else if (path?.endsWith(".m3u8") == true && urlToCheck == null) {
                urlToCheck = baseUrl
            }

            if (urlToCheck != null) {
                if (sectionId != null) {
                    // The section is looked up only when an id was given. A missing section just
                    // rules out the TV-section check.
                    section = FlipboardManager.instance.user.getSection(sectionId)
                }

                val intent: Intent
                // && binds tighter than ||, so the TV player is used when the section is a TV
                // section, or when the item is premium in any section. That activity gets the
                // original baseUrl, not urlToCheck.
                if (section != null && FeedItemUtil.isTvSection(section) || item != null && item.isPremium) {
                    intent = TvVideoActivity.intent(
                            context = activity, uri = baseUrl, navFrom = usageAction, sectionId = sectionId, feedItemId = groupId,
                            isFlagged = flagTvVideo, owner = flagOwner)
                } else {
                    intent = Intent(activity, VideoActivity::class.java)
                    intent.putExtra("video_url", urlToCheck)
                    intent.putExtra("extra_section_id", sectionId)
                    // An explicit groupId takes precedence over the item's own id.
                    if (groupId != null) {
                        intent.putExtra("feed_item_id", groupId)
                    } else if (item != null) {
                        intent.putExtra("feed_item_id", item.getIdString())
                    }
                    intent.putExtra("article_url", remoteId)
                    intent.putExtra("video_type", "type_h264")
                    intent.putExtra("flipboard_nav_from", usageAction)
                    intent.putExtra("log_usage", logUsageOnResult)
                    if (flagTvVideo) {
                        // With SINGLE_TOP, a VideoActivity already at the top of the task is
                        // reused instead of a new one being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                }
                activity.startActivity(intent)
            } else {
                // No stream URL was found, so a view intent lets the system choose a handler for
                // the original link.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    @JvmStatic
    fun playAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // The ad's vertical flag becomes the portrait extra for the player.
        startAdVideo(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section)
    }

    /**
     * Starts with no result from any Context. The section's remote id is added only when a section
     * is given.
     */
    fun startAdVideo(context: Context, videoUrl: String?, impressionValues: AdMetricValues?, isVertical: Boolean, section: Section?) {
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        intent.putExtra("impressionValues", impressionValues)
        intent.putExtra("extra_is_portrait", isVertical)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        context.startActivity(intent)
    }

    fun playWithTransition(activity: BaseActivity, view: View, feedItem: FeedItem?, videoUrl: String?, impressionValues: AdMetricValues?, isVertical: Boolean, seekTo: Int, firedQuartileMetrics: BooleanArray, section: Section?, onResult: (Intent?)->Unit) {
        // A detail view is counted only when a feed item is present.
        feedItem?.let { HappyUserTracker.incrementDetailViews() }

        val intent = Intent(activity, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        intent.putExtra("impressionValues", impressionValues)
        intent.putExtra("vast_seek_to", seekTo)
        intent.putExtra("video_fired_imp", firedQuartileMetrics)
        intent.putExtra("extra_is_portrait", isVertical)
        intent.putExtra("feed_item_id", feedItem?.id)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        // The scale-up starts from the view's full bounds, from 0,0 to its width and height.
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        // The result comes back under request code 101, and the adapter passes only its data
        // Intent to onResult.
        activity.startForResultWithOptions(intent, 101, ResultCallbackAdapter(onResult), options)
    }

    /**
     * Wraps a lambda as an activity result listener and drops the request and result codes, so the
     * callback gets only the data Intent, which may be null.
     */
    private class ResultCallbackAdapter(private val callback: (Intent?) -> Unit) : BaseActivity.ActivityResultListener {
        override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
            callback(data)
        }
    }
}
