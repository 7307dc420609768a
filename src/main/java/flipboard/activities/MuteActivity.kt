package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.resources.R
import flipboard.model.UserState
import flipboard.service.FlipboardManager

/** The authors and sites the user muted; tapping one unmutes it (its items show again). */
class MuteActivity : BaseActivity() {
    private class Entry(val label: String, val author: UserState.MutedAuthor?, val domain: String?) {
        override fun toString() = label
    }

    override fun getScreenName() = "mute"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.muted_sources_title)
        val user = FlipboardManager.instance.user
        val entries = user.mutedAuthors.map { Entry(it.authorDisplayName ?: it.authorUsername ?: it.authorID.orEmpty(), it, null) } +
            user.mutedSourceDomains.map { Entry(it, null, it) }
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.toMutableList())
        val list = ListView(this)
        list.adapter = adapter
        list.emptyView = TextView(this).apply { setText(R.string.muted_sources_empty) }
        list.setOnItemClickListener { _, _, position, _ ->
            val entry = adapter.getItem(position) ?: return@setOnItemClickListener
            entry.author?.let { user.unmuteAuthors(listOf(it)) }
            entry.domain?.let { user.unmuteSourceDomains(listOf(it)) }
            adapter.remove(entry)
            setResult(RESULT_OK)
        }
        setContentView(list)
    }
}
