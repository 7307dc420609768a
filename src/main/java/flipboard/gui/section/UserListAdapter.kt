package flipboard.gui.section

import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.community.FollowDiscoveryItemView
import flipboard.service.FlipboardManager

/** The rows of [fragment]'s people: a follow card each, then a loading row (which asks for the next page) while more can come. */
class UserListAdapter(private val fragment: FindFriendsFragment, @Suppress("UNUSED_PARAMETER") sectionKey: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = fragment.items.size + if (fragment.hasMore) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < fragment.items.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(if (viewType == 0) FollowDiscoveryItemView(parent.context) else ProgressBar(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as? FollowDiscoveryItemView ?: return fragment.loadNextPage()
        val person = fragment.items[position]
        row.bindDetails(person.title, person.description, person.imageURL, FlipboardManager.instance.user.getSectionForLink(person), null)
    }
}
