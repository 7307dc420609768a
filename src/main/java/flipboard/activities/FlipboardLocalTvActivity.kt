package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.resources.R
import app.util.rx.ObserverAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.model.ValidSectionLink
import flipboard.util.TvLocations
import flipboard.util.bindTo

/**
 * The local Flipboard TV sections (the server's "local" TV lists, see [TvLocations]); a row opens that location's
 * section and is remembered. With [start]'s openSavedLocation, the remembered location opens at once.
 */
class FlipboardLocalTvActivity : FlipboardActivity() {
    override fun getScreenName() = "flipboard_tv_local"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.flipboard_tv_local)
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val list = ListView(this)
        list.adapter = adapter
        list.emptyView = TextView(this).apply { setText(R.string.flipboard_tv_local_empty) }
        setContentView(list)
        TvLocations.loadSections().bindTo(this).subscribe(object : ObserverAdapter<List<ValidSectionLink>>() {
            override fun onNext(t: List<ValidSectionLink>) {
                val saved = TvLocations.findSavedLocationIndex()
                if (intent.getBooleanExtra(EXTRA_OPEN_SAVED, false) && saved >= 0) {
                    open(saved)
                    finish()
                    return
                }
                adapter.addAll(t.map { it.title ?: it.remoteId })
            }
        })
        list.setOnItemClickListener { _, _, position, _ -> open(position) }
    }

    private fun open(index: Int) {
        val sectionLink = TvLocations.sections?.getOrNull(index) ?: return
        TvLocations.saveSelectedLocation(index)
        SectionLauncher.of(sectionLink).launch(this, "flipboard_tv_local")
    }

    companion object {
        private const val EXTRA_OPEN_SAVED = "extra_open_saved_location"

        fun start(context: Context, openSavedLocation: Boolean) {
            context.startActivity(Intent(context, FlipboardLocalTvActivity::class.java).putExtra(EXTRA_OPEN_SAVED, openSavedLocation))
        }
    }
}
