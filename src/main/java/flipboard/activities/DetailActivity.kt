package flipboard.activities

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import flipboard.gui.ReaderBottomSheetDialog
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.ItemDetailView
import flipboard.model.Contents
import flipboard.model.FeedItem
import flipboard.model.Payload
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.util.HappyUserTracker

/**
 * Shows a story's page (the extra `detail_open_url`, else the page of the item `detail_item_id` of the section
 * `sid`) inside the app, under the item toolbar: the item's actions when the item is known, else the page's.
 */
class DetailActivity : FlipboardActivity(), ItemDetailView {
    private lateinit var webView: WebView
    private var item: FeedItem? = null
    private var section: flipboard.service.Section? = null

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
        this.section = section
        if (item != null && savedInstanceState == null) HappyUserTracker.incrementDetailViews()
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

    /** Reader mode: the item's title, byline and text in the reader sheet; a link tapped there opens here. */
    override fun toggleReaderMode() {
        val item = item ?: return
        val section = section ?: return
        val text = item.plainText.orEmpty()
        val contents = Contents(item.authorDisplayName, "<p>" + TextUtils.htmlEncode(text) + "</p>", null, null, text.length, item.sourceDomain,
            text, item.title.orEmpty())
        val html = assets.open("reader_view.html").bufferedReader().use { it.readText() }
        ReaderBottomSheetDialog.newInstance(ReaderDocument("readability", Payload(contents)), html, item, section, true, null) { webView.loadUrl(it) }
            .show(supportFragmentManager, "reader_view")
    }
}
