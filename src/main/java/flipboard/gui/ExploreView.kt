package flipboard.gui

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import app.util.applySchedulers
import com.google.android.material.tabs.TabLayout
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.util.bindTo

/** The content guide from the server, one tab per folder ([ExploreViewPagerAdapter]); a tile opens its section. */
@SuppressLint("ViewConstructor")
class ExploreView(activity: BaseActivity) : LinearLayout(activity) {
    private val adapter = ExploreViewPagerAdapter(activity)
    private val pager = ViewPager(activity).apply { id = View.generateViewId() }
    private var pendingGroup: String? = null

    init {
        orientation = VERTICAL
        tag = TAG
        val tabs = TabLayout(activity).apply { tabMode = TabLayout.MODE_SCROLLABLE }
        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        pager.adapter = adapter
        tabs.setupWithViewPager(pager)
        FlipboardManager.instance.flapNetwork.fetchContentGuide().applySchedulers().bindTo(this)
            .subscribe({ guide ->
                adapter.setConfigFolders(guide.sections.orEmpty())
                selectGroup(pendingGroup)
            }, { Log.w(TAG, "content guide", it) })
    }

    /** Shows the tab of the folder [groupId] (now, or once the guide is there). */
    fun selectGroup(groupId: String?) {
        pendingGroup = groupId
        val index = groupId?.let { adapter.indexOfGroup(it) } ?: -1
        if (index >= 0) {
            pager.currentItem = index
            pendingGroup = null
        }
    }

    companion object {
        const val TAG = "explore_view"
    }
}
