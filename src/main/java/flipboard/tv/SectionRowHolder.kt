/*
 * Binds one SectionRowItem into a row with an avatar, a title and a follow button, and reports a
 * tap on the row to the TvHomeListener with the bound section link. The click listener is set in
 * init but reads sectionRowItem only when tapped, so bind must have run before any tap. The follow
 * button is given a section fetched or created through the current user session, keyed by the
 * link's remote id.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

class SectionRowHolder constructor(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) : HomeViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(LayoutRes.flipboard_tv_home_section_row, parent, false)
) {

    private val avatarView: FLMediaView = itemView.findViewById(ResourceIds.flipboard_tv_home_section_row_avatar)
    private val titleView: TextView = itemView.findViewById(ResourceIds.flipboard_tv_home_section_row_title)
    private val followButton: FollowButton = itemView.findViewById(ResourceIds.flipboard_tv_home_section_row_follow_button)

    private lateinit var sectionRowItem: SectionRowItem

    init {
        followButton.setFollowingGravity(true)

        // Reads the field at click time, so this one listener serves every item the recycled
        // holder is bound to.
        itemView.setOnClickListener { eventHandler.onSectionLinkClick(sectionRowItem.sectionLink) }
    }

    override fun bind(item: HomeItem) {
        sectionRowItem = item as SectionRowItem
        val avatarImage = sectionRowItem.sectionLink.image
        if (avatarImage != null) {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).load(avatarImage).into(avatarView)
        } else {
            // Hidden when the link has no image, so the row doesn't show an avatar left over from
            // an earlier binding.
            avatarView.visibility = View.GONE
        }

        val title = sectionRowItem.sectionLink.title
        titleView.text = title

        val userSession = FlipboardManager.instance.user
        val section = userSession.getOrCreateSection(sectionRowItem.sectionLink.remoteId, null, title, null, null, false)

        // Same origin label as the usage events logged by SubscriptionCtaHolder.
        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
