package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad (an HTML/JS creative) in a web view and gives it the `mraid` object of the MRAID spec: the ad
 * calls mraid.open/expand/close/playVideo, or follows tel: and sms: links, and the app's listeners act on them.
 */
class MraidView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class Feature(val key: String) { TEL("tel"), SMS("sms") }

    val webView = WebView(context)
    private var supported: Set<Feature> = emptySet()
    private var openBrowser: (String) -> Unit = {}
    private var callTel: (String) -> Unit = {}
    private var sendSms: (String) -> Unit = {}
    private var playVideo: (String) -> Unit = {}
    private var loaded: () -> Unit = {}
    private var expanded: () -> Unit = {}
    private var closed: () -> Unit = {}
    private var isExpanded = false

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = when {
                url.startsWith("tel:") && Feature.TEL in supported -> { callTel(url); true }
                url.startsWith("sms:") && Feature.SMS in supported -> { sendSms(url); true }
                url.startsWith("http") -> { openBrowser(url); true }
                else -> false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                post { loaded() }
            }
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString.orEmpty())
    }

    fun setSupportedFeatures(features: Collection<Feature>) {
        supported = features.toSet()
    }

    fun setMraidNativeFeatureOpenBrowser(listener: (String) -> Unit) { openBrowser = listener }
    fun setMraidNativeFeatureCallTel(listener: (String) -> Unit) { callTel = listener }
    fun setMraidNativeFeatureSendSms(listener: (String) -> Unit) { sendSms = listener }
    fun setMraidNativeFeaturePlayVideo(listener: (String) -> Unit) { playVideo = listener }
    fun setMraidViewLoaded(listener: () -> Unit) { loaded = listener }
    fun setMraidViewExpanded(listener: () -> Unit) { expanded = listener }
    fun setMraidViewClosed(listener: () -> Unit) { closed = listener }

    /** Loads the ad [script] (HTML), behind the mraid object unless the ad brings its own ([preembedded]). */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun load(script: String, preembedded: Boolean) {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Bridge(), "mraidBridge")
        val html = if (preembedded) script else "<script>$MRAID_JS</script>$script"
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    fun pause() = webView.onPause()

    /** Collapses an expanded ad (the back key does this while it is expanded). */
    fun close() {
        if (isExpanded) {
            isExpanded = false
            closed()
        }
    }

    private inner class Bridge {
        @JavascriptInterface fun open(url: String) = post { openBrowser(url) }
        @JavascriptInterface fun playVideo(url: String) = post { this@MraidView.playVideo(url) }
        @JavascriptInterface fun expand() = post { if (!isExpanded) { isExpanded = true; expanded() } }
        @JavascriptInterface fun close() = post { this@MraidView.close() }
    }

    private companion object {
        const val MRAID_JS = "window.mraid={getVersion:function(){return '2.0'},getState:function(){return 'default'}," +
            "addEventListener:function(){},removeEventListener:function(){},isViewable:function(){return true}," +
            "open:function(u){mraidBridge.open(u)},playVideo:function(u){mraidBridge.playVideo(u)}," +
            "expand:function(){mraidBridge.expand()},close:function(){mraidBridge.close()}};"
    }
}
