/*
 * Shows a reader-mode page for a feed item in a full-height bottom sheet with the item's toolbar.
 * When the sheet is destroyed it finishes the host DetailActivity, unless a link, flip, share or
 * reader toggle first cleared shouldFinishActivity. newInstance passes the document, HTML, item,
 * section and link callback to the constructor. It also stores the document, HTML, launch flag and
 * partner id in arguments. onAttach and onCreate copy those arguments back into fields;
 * onCreateDialog inflates the layout and wires the behavior, toolbar and WebView; onStart forces
 * the sheet open.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import core.R
import app.util.ScreenUtil

import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.Section
import flipboard.util.SocialActions

class ReaderBottomSheetDialog(private var readerDocument: ReaderDocument,
                              private var readerHtmlFile: String,
                              private val item: FeedItem,
                              private val section: Section,
                              private val onClickLink: (String) -> Unit) : BottomSheetDialogFragment() {
    private var launchedFromInsideFlipboard: Boolean = false
    private var partnerId: String? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * Cleared before the sheet is dismissed for a link, flip, share or reader toggle, so onDestroy
     * leaves the host open; a plain dismiss keeps it true and finishes the activity.
     */
    private var shouldFinishActivity = true

    /**
     * Sizes the root layout to the screen height so the expanded sheet spans the full screen.
     */
    private val fitRootLayoutHeight = { root: View ->
        root.findViewById<ConstraintLayout>(R.id.reader_view_root_layout).apply {
            layoutParams = layoutParams.apply { height = ScreenUtil.getScreenHeight() }
        }
    }

    private val setupWebView = { root: View ->
        root.findViewById<WebView>(R.id.reader_view_preview).apply {
            webChromeClient = android.webkit.WebChromeClient()
            settings.javaScriptEnabled = true
            // The client must have readerDocument before the page finishes loading, because
            // onPageFinished reads it to push the document into the page; link clicks come back
            // through openOriginalWebViewForLink.
            webViewClient = ReaderWebViewClient(root.context, onClickLink = { openOriginalWebViewForLink(it) }).apply {
                readerDocument = this@ReaderBottomSheetDialog.readerDocument
            }

            // Loads the HTML string directly with an empty base URL; the document itself reaches
            // the page afterwards through the client.
            loadDataWithBaseURL("", readerHtmlFile, "text/html", "UTF-8", "")
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    override fun onDestroy() {
        // The host must be a DetailActivity, or this cast throws while the flag is still set.
        if (shouldFinishActivity) (activity as DetailActivity).finish()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Opens fully on start; the callback pushes dragging and half-expanded states back to
        // expanded, so a drag or a halfway stop snaps the sheet open again.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })
    }

    /**
     * Order matters: setupBehavior fills the lateinit bottomSheetBehavior that onStart reads, and
     * the toolbar setup uses launchedFromInsideFlipboard and partnerId, which onCreate has already
     * read from arguments.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            val root = View.inflate(requireContext(), R.layout.reader_view_bottomsheet, null)

            setContentView(root)
            root.let { fitRootLayoutHeight(root) }
            setupBehavior(this)
            root.let(setupToolbar)
            root.let(setupWebView)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            launchedFromInsideFlipboard = getBoolean(ARG_LAUNCHED_FROM_INSIDE_FLIPBOARD, launchedFromInsideFlipboard)
            partnerId = getString(ARG_PARTNER_ID, partnerId)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Argument copies replace the constructor's document and HTML when present; missing keys
        // keep the constructor values.
        arguments?.apply {
            getParcelable<ReaderDocument>(ARG_READER_DOCUMENT)?.apply { readerDocument = this }
        }

        arguments?.apply {
            getString(ARG_READER_HTML)?.apply { readerHtmlFile = this }
        }
    }

    private fun openOriginalWebViewForLink(url: String) {
        // An empty URL does nothing: no callback runs and the sheet stays open.
        if (url.isNotEmpty()) {
            shouldFinishActivity = false
            onClickLink(url)

            dismissDialog()
        }
    }

    private val setupToolbar = { root: View ->
        root.findViewById<FLToolbar>(R.id.toolbar).apply {
            configure(true, !launchedFromInsideFlipboard, partnerId)
            setupItemMenu(section, item, true, false, item, "detail", false)
            // Shows the reader toggle as an always-visible, enabled action with the active icon,
            // since the sheet itself is the reader mode.
            menu.findItem(R.id.menu_reader_view_mode)
                    .apply {
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        isEnabled = true
                        setIcon(R.drawable.ic_icon_reader_active)
                    }

            addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean = when (menuItem.itemId) {
                    // Switching reader mode off only dismisses the sheet and keeps the activity
                    // underneath.
                    R.id.menu_reader_view_mode -> true.also {
                        shouldFinishActivity = false
                        dismissDialog()
                    }
                    R.id.menu_flip -> true.also {
                        shouldFinishActivity = false
                        dialog?.dismiss()
                        // Uses the author section link and falls back to the topic link; its
                        // title, or null, goes to the flip action.
                        val sourceUrl = item.authorSectionLink?.let { it } ?: item.topicSectionLink
                        SocialActions.flipOrOpenItem(activity as FlipboardActivity, null, section, item, "detail", sourceUrl?.title)
                    }
                    R.id.menu_share_system -> true.also {
                        shouldFinishActivity = false
                        dialog?.dismiss()
                        SocialActions.shareItem(activity as FlipboardActivity, item, section, "detail")
                    }
                    else -> false
                }
            })
        }
    }

    private val setupBehavior = { dialog: BottomSheetDialog ->
        dialog.apply {
            // Keeps the dialog's behavior for onStart, which runs after onCreateDialog.
            bottomSheetBehavior = behavior
        }
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(readerDocument: ReaderDocument,
                        readerHtmlFile: String,
                        item: FeedItem,
                        section: Section,
                        launchedFromInsideFlipboard: Boolean,
                        partnerId: String?,
                        onClickLink: (String) -> Unit): ReaderBottomSheetDialog = ReaderBottomSheetDialog(readerDocument, readerHtmlFile, item, section, onClickLink).apply {
            arguments = (Bundle().apply {
                putParcelable(ARG_READER_DOCUMENT, readerDocument)
                putString(ARG_READER_HTML, readerHtmlFile)
                putBoolean(ARG_LAUNCHED_FROM_INSIDE_FLIPBOARD, launchedFromInsideFlipboard)
                putString(ARG_PARTNER_ID, partnerId)
            })
        }

        /**
         * Argument keys written by newInstance and read back in onAttach and onCreate.
         */
        private const val ARG_LAUNCHED_FROM_INSIDE_FLIPBOARD = "argument_launched_from_inside_flipboard"

        private const val ARG_PARTNER_ID = "argument_partner_id"

        private const val ARG_READER_DOCUMENT = "reader_document"

        private const val ARG_READER_HTML = "reader_html"
    }
}
