/*
 * Shows a two-page pager with a vertical contributor list on each page: members first, experts
 * second. Each page is a RecyclerView built once with the adapter and reused whenever the pager
 * asks for that page. The page view is also the pager's key object. Callers pass contributor
 * batches and end-of-list callbacks to the matching list adapter through this class.
 */
package flipboard.gui.community

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import app.R

import flipboard.activities.BaseActivity
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.util.ActivityUtils

class CommunityPagerAdapter(private val activity: BaseActivity, private val section: Section) : PagerAdapter() {
    /**
     * Returns the number of associated pages.
     *
     * @return The number of pages
     */
    override fun getCount(): Int {
        // Two pages, because instantiateItem and getPageTitle only tell position 0 apart from any
        // other position.
        return 2
    }

    /**
     * Declared above memberList because property initializers run in declaration order, so the
     * list gets an adapter that is already set.
     */
    private val memberAdapter: ContributorAdapter = ContributorAdapter(activity, "members", section)
    fun addExperts(experts: List<Commentary>) {
        expertAdapter.addContributors(experts)
    }

    fun addMembers(members: List<Commentary>) {
        memberAdapter.addContributors(members)
    }

    private val expertAdapter: ContributorAdapter = ContributorAdapter(activity, "experts", section)

    /**
     * Returns true if `view` is the page view for the key object `obj`.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity works because instantiateItem returns the page view itself as the key.
        return view === obj
    }

    private val memberList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActivityUtils.getActivity(this), LinearLayoutManager.VERTICAL, false)
        adapter = memberAdapter
    }
    private val expertList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActivityUtils.getActivity(this), LinearLayoutManager.VERTICAL, false)
        adapter = expertAdapter
    }

    /**
     * This method will be invoked when a page is requested to create.
     *
     * @param position Position index of a page to create
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Position 0 shows members, and every other position shows experts.
        val view = if (position == 0) {
            memberList
        } else {
            expertList
        }
        // The same list instance is added on every call, so destroyItem must remove it first,
        // since a view can have only one parent.
        container.addView(view)
        return view as Any
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            activity.resources.getString(R.string.community_group_all_members)
        } else activity.resources.getString(R.string.community_group_experts)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertAdapter.setOnBottomReached(onExpertsBottomReached)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        memberAdapter.setOnBottomReached(onMembersBottomReached)
    }

}
