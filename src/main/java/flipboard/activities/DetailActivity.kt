package flipboard.activities

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.ItemDetailView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Shows a story's page (the extra `detail_open_url`, else the page of the item `detail_item_id` of the section
 * `sid`) inside the app, under the item toolbar: the item's actions when the item is known, else the page's.
 */
class DetailActivity : FlipboardActivity(), ItemDetailView {
    private lateinit var webView: WebView
    private var item: FeedItem? = null
    private var readerMode = false

    override fun getScreenName(): String = "detail"

    override val currentUrl: String?
        get() = webView.url ?: intent.getStringExtra("detail_open_url") ?: item?.sourceURL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.useWideViewPort = intent.getBooleanExtra("use_wide_viewport", false)
        val section = FlipboardManager.instance.user.getSection(intent.getStringExtra("sid"))
        val item = section?.findItem(intent.getStringExtra("detail_item_id"))
        this.item = item
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "detail"
        val toolbar = FLToolbar(this)
        toolbar.configure(true, false, null)
        if (section != null && item != null) {
            toolbar.setupItemMenu(section, item, true, true, item, navFrom, true)
            toolbar.setDetailView(this)
        } else {
            toolbar.setupWebMenu(this, section, navFrom)
        }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        content.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        setContentView(content)
        currentUrl?.let { webView.loadUrl(it) }
    }

    /** Reader mode shows the item's title and text alone; toggled again, the page. */
    override fun toggleReaderMode() {
        val item = item ?: return
        readerMode = !readerMode
        if (readerMode) {
            val html = "<h1>" + TextUtils.htmlEncode(item.title.orEmpty()) + "</h1><p>" + TextUtils.htmlEncode(item.plainText.orEmpty()) + "</p>"
            webView.loadDataWithBaseURL(item.sourceURL, html, "text/html", "utf-8", null)
        } else {
            item.sourceURL?.let { webView.loadUrl(it) }
        }
    }
}
