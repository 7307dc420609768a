package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FeedItemUtil

/** The Flipboard TV sections the user follows (the TV home's Following button); a row opens its section. */
class FlipboardTvTocActivity : FlipboardActivity() {
    private class Entry(val section: Section) {
        override fun toString() = section.title ?: section.remoteId
    }

    override fun getScreenName() = "flipboard_tv_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.following_title)
        val entries = FlipboardManager.instance.user.sections.filter { FeedItemUtil.isTvSection(it) }.map { Entry(it) }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries)
        val empty = TextView(this).apply { setText(R.string.flipboard_tv_following_empty) }
        list.emptyView = empty
        list.setOnItemClickListener { _, _, position, _ ->
            SectionLauncher.of(entries[position].section).launch(this, intent.getStringExtra(EXTRA_NAV_FROM) ?: "flipboard_tv_toc")
        }
        setContentView(FrameLayout(this).apply { addView(list); addView(empty) })
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        fun start(context: Context, navFrom: String) {
            context.startActivity(Intent(context, FlipboardTvTocActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }
}
