package flipboard.activities

import android.os.Bundle
import android.view.View
import app.config.FirstLaunchConfigProvider
import flipboard.flip.FlipView
import flipboard.gui.firstrun.CoverPagerAdapter
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager

/**
 * The first launch: a cover page (with the sign-in link), flipped to the category picker. The picked
 * categories are kept in [FlipboardManager.firstRunSections].
 */
class FirstRunActivity : FlipboardActivity() {

    private lateinit var flipView: FlipView
    private lateinit var adapter: CoverPagerAdapter

    override fun getScreenName(): String = "firstlaunch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = FirstLaunchConfigProvider.config ?: ConfigFirstLaunch()
        val selected = FlipboardManager.instance.firstRunSections
        if (selected.isEmpty()) {
            config.SectionsToChooseFrom.filterTo(selected) { it.preselected }
        }

        flipView = FlipView(this)
        adapter = CoverPagerAdapter(
            this,
            config,
            // sign-in: AccountLoginActivity is not in the build yet, so the link is not wired
            View.OnClickListener { },
            View.OnClickListener { onDone() },
            View.OnClickListener { tile -> toggleCategory(tile) },
            View.OnClickListener { flipView.setCurrentPage(CoverPagerAdapter.index_categories, true) }
        )
        adapter.setDoneEnabled(selected.isNotEmpty())
        flipView.adapter = adapter
        setContentView(flipView)
    }

    private fun toggleCategory(tile: View) {
        val section = tile.tag as FirstRunSection
        val selected = FlipboardManager.instance.firstRunSections
        tile.isSelected = !tile.isSelected
        if (tile.isSelected) selected.add(section) else selected.remove(section)
        adapter.setDoneEnabled(selected.isNotEmpty())
    }

    private fun onDone() {
        // FirstLaunchHelper.startFirstLaunch(this) builds the home from the picked sections. It fetches the user's
        // home section, which UserSession only has for a user with a uid; nothing here gives a first-launch user one.
    }
}
