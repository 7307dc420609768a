package flipboard.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows a story's page (the extra `detail_open_url`) inside the app. */
class DetailActivity : FlipboardActivity() {

    override fun getScreenName(): String = "detail"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.useWideViewPort = intent.getBooleanExtra("use_wide_viewport", false)
        setContentView(webView)
        intent.getStringExtra("detail_open_url")?.let { webView.loadUrl(it) }
    }
}
