package flipboard.activities

import android.os.Bundle
import android.view.View
import app.config.FirstLaunchConfigProvider
import app.resources.StringResources
import flipboard.flip.FlipView
import flipboard.gui.firstrun.CoverPagerAdapter
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.gui.dialog.FLAlertDialog
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.util.FirstLaunchHelper
import flipboard.util.HelpshiftHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The first launch: a cover page (with the sign-in link), flipped to the category picker. The picked
 * categories are kept in [FlipboardManager.firstRunSections]; Done builds the home from them ([FirstLaunchHelper]).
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
            View.OnClickListener { onSignIn() },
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

    /** A user who signs in goes to the home of that account. */
    private fun onSignIn() {
        AccountLoginActivity.launch(this, "firstlaunch", inFirstLaunch = true) { result ->
            if (result.isSuccessful) {
                startActivity(LaunchActivity.createIntent(this, "firstlaunch"))
                finish()
            }
        }
    }

    private fun onDone() {
        val user = FlipboardManager.instance.user
        if (user.isLoggedIn || !FlipboardManager.instance.networkManager.isConnected) {
            FirstLaunchHelper.startFirstLaunch(this) // offline, it says so
            return
        }
        // FirstLaunchHelper builds the home with the user's home section, which only a user with a uid has. A first-launch
        // user gets its uid in the server's answer to its first state (UserSession.putUserState): the picked sections,
        // uploaded as AccountLogin uploads a signed-out user's state.
        FlipboardManager.instance.firstRunSections.forEach { user.addSection(Section(it, it.title), true, false, "firstlaunch", null, null) }
        user.applyStateChange(UserSession.StateChange { user.syncPaused = true; true })
        val state = user.pendingState ?: user.buildUserState()
        user.pendingState = null
        user.putUserState(state).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (user.isLoggedIn) FirstLaunchHelper.startFirstLaunch(this) else showFailure() }, { showFailure() })
    }

    private fun showFailure() {
        showDialogBuilder(FLAlertDialog.FLAlertDialogBuilder(this)
            .setTitleRes(StringResources.first_launch_failed_title)
            .setMessageRes(StringResources.please_try_again_later)
            .setPositiveButton(StringResources.ok_button, null)
            .setNeutralButton(StringResources.help_button) { _, _ -> HelpshiftHelper.showFaqs(this) })
    }
}
