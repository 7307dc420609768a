package app.board.layout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.board.layout.SectionFeedController.SectionActionListener
import app.resources.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.TimeUtil

/**
 * Binds the action bar under an item row: its age, like, flip and overflow buttons. Rows inside a group (and full
 * pages) leave the age out.
 */
class ItemDetailBinder(
    private val section: Section,
    private val itemView: View,
    private val actionHandler: SectionActionListener,
    private val fullPage: Boolean
) {
    private val timestampView: TextView? = itemView.findViewById(R.id.package_item_action_bar_timestamp)
    private val likeButton: ImageView? = itemView.findViewById(R.id.package_item_action_bar_like)
    private val flipButton: View? = itemView.findViewById(R.id.package_item_action_bar_flip)
    private val overflowButton: View? = itemView.findViewById(R.id.package_item_action_bar_overflow)
    private lateinit var item: FeedItem

    init {
        likeButton?.setOnClickListener { actionHandler.onLikeClicked(item, item.getPrimaryItem()) }
        flipButton?.setOnClickListener { actionHandler.onItemShare(item, itemView) }
        overflowButton?.setOnClickListener { actionHandler.onOverflowClicked(item, it, itemView, false, true) }
    }

    fun bind(item: FeedItem, isInGroup: Boolean) {
        this.item = item
        timestampView?.let {
            val created = item.dateCreated
            it.visibility = if (isInGroup || fullPage || created <= 0) View.GONE else View.VISIBLE
            it.text = if (created > 0) TimeUtil.formatTime(itemView.context, created * 1000, true) else null
        }
        likeButton?.isSelected = item.isLiked
        overflowButton?.visibility = if (section.isStandalone) View.GONE else View.VISIBLE
    }
}
