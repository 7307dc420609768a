/*
 * Decides whether feed videos may autoplay, and how a feed item's video should be played.
 * resolveVideoType checks the item's fields in a fixed priority order, and getVideoTypeName turns
 * the chosen kind into a string label.
 */
package flipboard.util

import flipboard.io.isDataSaverEnabled
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object VideoTypeResolver {

    enum class VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE,
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW
    }

    @JvmStatic
    fun isAutoplayEnabled(): Boolean {
        // Autoplay needs data saver off and a network available. The autoplay preference defaults
        // to true when it was never set.
        return !FlipboardManager.instance.networkManager.isDataSaverEnabled() &&
                FlipboardManager.instance.networkManager.isNetworkAvailable &&
                FlipboardManager.instance.sharedPreferences.getBoolean("pref_key_autoplay_video_in_feeds", true)
    }

    fun resolveVideoType(item: FeedItem): VideoType {
        // Falls back to sourceURL when videoSiteURL is null; if both are null, the !! throws.
        val videoURL = item.videoSiteURL ?: item.sourceURL!!
        val type: String
        if (item.h264URL != null || videoURL.endsWith(".mp4")) {
            type = "h264"
        } else {
            type = "video"
        }
        val videoType: VideoType

        // Order matters: embed HTML wins even over an .mp4 URL, and a youtube.com URL whose item
        // has an h264URL still plays natively.
        when {
            item.videoEmbedHTML != null -> {
                videoType = VideoType.EMBEDDED_WEBVIEW
            }
            "h264" == type -> {
                videoType = VideoType.NATIVE
            }
            videoURL.contains("youtube.com") -> {
                val youtubeSetting = YoutubeSettings.getPlayerMode()
                // Player mode 1 selects the app and 2 the API; any other value falls back to the
                // YouTube web view.
                videoType = when (youtubeSetting) {
                    1 -> VideoType.YOUTUBE_APP
                    2 -> VideoType.YOUTUBE_API
                    else -> VideoType.YOUTUBE_WEBVIEW
                }
            }
            else -> {
                videoType = VideoType.WEBVIEW
            }
        }
        return videoType
    }

    fun getVideoTypeName(videoType: VideoType): String {
        val s: String
        when (videoType) {
            VideoType.EMBEDDED_WEBVIEW -> s = "embedded_webview"
            VideoType.NATIVE -> s = "native"
            VideoType.WEBVIEW -> s = "webview"
            VideoType.YOUTUBE_API -> s = "youtubeApi"
            VideoType.YOUTUBE_APP -> s = "youtubeApp"
            VideoType.YOUTUBE_WEBVIEW -> s = "youtubeWebview" }
        return s
    }
}
