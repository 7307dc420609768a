package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.util.HelpshiftHelper

/**
 * The "rate the app" card that the feed shows a happy user: asks whether they enjoy the app; a yes leads to the
 * app's store page, a no to the help pages; either way the card then closes.
 */
class RateMeItemView(context: Context) : LinearLayout(context), ItemContainer {
    private lateinit var item: FeedItem
    private val message: TextView
    private val yes: View
    private val no: View
    private val support: View

    init {
        inflate(context, R.layout.item_rate_me, this)
        orientation = VERTICAL
        message = findViewById(R.id.rate_me_message)
        yes = findViewById(R.id.rate_me_yes_button)
        no = findViewById(R.id.rate_me_no_button)
        support = findViewById(R.id.rate_me_support_button)
        yes.setOnClickListener { askToRate() }
        no.setOnClickListener { askForFeedback() }
    }

    private fun askToRate() {
        message.setText(R.string.rate_me_rate_message)
        yes.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
            close()
        }
        no.setOnClickListener { close() }
    }

    private fun askForFeedback() {
        message.setText(R.string.rate_me_feedback_message)
        yes.visibility = View.GONE
        support.visibility = View.VISIBLE
        support.setOnClickListener {
            HelpshiftHelper.showFaqs(ActivityUtils.getActivity(this))
            close()
        }
        no.setOnClickListener { close() }
    }

    private fun close() {
        message.setText(R.string.rate_me_thanks_message)
        yes.visibility = View.GONE
        no.visibility = View.GONE
        support.visibility = View.GONE
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem = item

    override fun bind(section: Section?, item: FeedItem?) {
        item?.let { this.item = it }
    }
}
