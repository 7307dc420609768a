/*
 * Feeds a RecyclerView with contributor rows built from Commentary items, each showing author
 * name, description and a bordered avatar. When the author has a section link, the row also gets a
 * follow button and a click that opens that section. Pages accumulate through addContributors, and
 * binding the last row fires the onBottomReached callback so a caller can append the next page.
 * The avatar border color depends on the tab string.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.R
import app.util.AppUtils

import flipboard.activities.BaseActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.service.Section

class ContributorAdapter(private val activity: BaseActivity, private val tabString: String, private val parentSection: Section) : RecyclerView.Adapter<ContributorAdapter.ViewHolder>() {
    /**
     * Null disables it; it can fire again for the same list size if the last row is rebound.
     */
    private var onBottomReached: (() -> Unit)? = null
    fun setOnBottomReached(onBottomReached: (() -> Unit)?) {
        this.onBottomReached = onBottomReached
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    private var contributors: List<Commentary> = ArrayList()
    fun addContributors(contributorList: List<Commentary>) {
        // Appends into a new list, so 20 items plus a page of 10 gives 30; duplicates are kept,
        // and every row is refreshed.
        contributors = contributors + contributorList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent, parentSection)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only the exact string "experts" gets the brand red border; any other tab string gets
        // white.
        val colorRes = if (tabString == "experts") R.color.brand_red else R.color.white
        holder.bind(
            contributors[position],
            AppUtils.getColor(activity, colorRes)
        )
        // With 30 items this fires when position 29 is bound.
        if (position == contributors.size - 1) {
            onBottomReached?.invoke()
        }
    }

    class ViewHolder(parent: ViewGroup, private val parentSection: Section) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.community_group_contributor_item, parent, false
        )
    ) {
        private val titleTextView: TextView by bindView(R.id.community_group_contributor_item_title)
        private val subtitleTextView: TextView by bindView(R.id.community_group_contributor_item_subtitle)
        private val avatarImageView: FLMediaView by bindView(R.id.community_group_contributor_item_avatar)
        private val followButton: FollowButton by bindView(R.id.community_group_contributor_item_follow_button)
        private val avatarSize by bindDimen(R.dimen.recommended_user_avatar_size)
        private val borderThickness by bindDimen(R.dimen.facepile_border_thickness)
        fun bind(commentary: Commentary, borderColor: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            FollowerCountFormatter.loadAvatar(
                itemView.context, null, commentary.authorImage
                    ?.getBestFitUrl(avatarSize, avatarSize), avatarImageView,
                avatarSize, borderThickness, borderColor
            )

            // Wire up follow button
            val sectionLink = commentary.findAuthorSectionLink()
            // Both branches reset the button and click listener because holders are recycled and
            // would otherwise keep the previous author's state.
            if (sectionLink != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                val section = Section(sectionLink)
                followButton.setSection(section)
                // Ties the follow action to the enclosing section's remote id.
                followButton.setFeedId(parentSection.remoteId)
                itemView.setOnClickListener(ContributorClickListener(section, this))
            } else {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }

        /**
         * Holds the holder only to reach a context when the row is clicked.
         */
        internal class ContributorClickListener(private val section: Section, private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(view: View) {
                SectionLauncher.of(section).launch(holder.itemView.context, "group_member_list")
            }

        }

    }

}
