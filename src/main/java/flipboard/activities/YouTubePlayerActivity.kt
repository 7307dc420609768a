package flipboard.activities

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.usage.FeedItemUsageLogger
import flipboard.service.FlipboardManager

/** Plays the YouTube video "youtube_video_id" in YouTube's embedded player (there is no YouTube SDK here). */
class YouTubePlayerActivity : BaseActivity() {

    override fun getScreenName(): String = "youtube_player"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra("youtube_video_id") ?: return finish()
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = WebChromeClient()
        setContentView(webView)
        webView.loadUrl("https://www.youtube.com/embed/$videoId?autoplay=1")
        if (intent.getBooleanExtra("log_usage", false)) {
            val section = intent.getStringExtra("sid")?.let { FlipboardManager.instance.user.getSection(it) }
            section?.findItem(intent.getStringExtra("extra_current_item"))?.let {
                FeedItemUsageLogger.logUsage(it, section, intent.getStringExtra("flipboard_nav_from"), null, null)
            }
        }
    }
}
