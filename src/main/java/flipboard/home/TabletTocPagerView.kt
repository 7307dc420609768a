/*
 * Wraps a horizontal FlipView whose pages come from a TocPagerAdapter built on the shared model.
 * Its public methods forward to the adapter or to the view, and a remote config flag can open it
 * on the start page.
 */
package flipboard.home

import android.os.Bundle
import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

class TabletTocPagerView(activity: FlipboardActivity, private val model: TabletTocActivity.TocModel) {

    val view = FlipView(activity)

    init {
        view.orientation = FlipView.Orientation.HORIZONTAL
    }

    /**
     * Initializers run in order, so the view is already horizontal when the adapter receives it.
     */
    private val adapter = TocPagerAdapter(activity, model, view)

    init {
        view.adapter = adapter
        FirebaseRemoteConfig.getInstance().let {
            // Any other flag value keeps the FlipView's default page index.
            if (it.getString("tablet_toc_cover_type") == "open_on_tiles") {
                view.currentPageIndex = TocPagerAdapter.PAGE_INDEX_START
            }
        }
    }

    fun bindModel() {
        adapter.showNotifications(model)
    }


    fun reloadPages() {
        adapter.showProfile()
    }

    fun scrollToStartPage() {
        view.currentPageIndex = TocPagerAdapter.PAGE_INDEX_START
    }

    fun saveState(): Parcelable {
        return view.onSaveInstanceState()
    }

    fun restoreState(state: Parcelable) {
        view.onRestoreInstanceState(state)
    }

    /**
     * Moves to the start page first, then hands the possibly null bundle to showSearch.
     */
    fun restoreFromBundle(bundle: Bundle?) {
        scrollToStartPage()
        adapter.showSearch(bundle)
    }

}
