/*
 * Feeds a RecyclerView with FeedSectionLink entries in which two marker subhead values turn an
 * entry into a special row. The one shared placeholder link renders as a loading row, a link
 * marked FEED_SECTION_LINK_TYPE_FOLLOWER_COUNT renders as a follower count sentence, and every
 * other entry is a user row. The owner pushes pages in through appendItems, which keeps the
 * placeholder at the tail while more pages are expected. Binding the loading row calls onLoadMore,
 * and clicking a user row passes its link to onSectionClick.
 */
package flipboard.gui.followers

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.StringFormatter
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewBindings
import flipboard.model.FeedSectionLink
import flipboard.util.ImageLoader

class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The single loading marker; appendItems adds and removes this same instance, and isEmpty
     * checks for it by identity.
     */
    private val placeholderLink = FeedSectionLink()
    private val items = mutableListOf<FeedSectionLink>()
    private var onLoadMore: (() -> Unit)? = null
    private var onSectionClick: ((FeedSectionLink) -> Unit)? = null
    /**
     * Read only by the count row, and only when the list is not the user's own; a null value there
     * also falls back to "user".
     */
    private var listType: String? = "user"
    /**
     * None of these setters calls notify, so a new count shows only when the count row is next
     * bound.
     */
    private var followerCount: Int = 0
    private var ownList: Boolean = true

    init {
        placeholderLink.subhead = FEED_SECTION_LINK_TYPE_LOADING
    }

    fun setListType(listType: String?) {
        this.listType = listType
    }

    fun setFollowerCount(followerCount: Int) {
        this.followerCount = followerCount
    }

    override fun getItemCount() = items.size

    /**
     * The view type comes from the subhead string alone, so any entry carrying one of the marker
     * values, not just the placeholder, gets that special row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].subhead) {
            FEED_SECTION_LINK_TYPE_LOADING -> TYPE_LOADING
            FEED_SECTION_LINK_TYPE_FOLLOWER_COUNT -> TYPE_FOLLOWER_COUNT
            else -> TYPE_ROW
        }
    }

    fun getOnLoadMore() = onLoadMore

    fun getOnSectionClick() = onSectionClick

    /**
     * A list holding only the loading placeholder counts as empty; a list holding just the count
     * row does not.
     */
    fun isEmpty() = itemCount == 0 || (itemCount == 1 && items[0] === placeholderLink)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Every bind of the loading row calls onLoadMore, including a rebind that happens
            // before the previous page has arrived.
            TYPE_LOADING -> (holder as LoadingViewHolder).onLoadMore()
            TYPE_FOLLOWER_COUNT -> (holder as FollowerCountViewHolder).bind(listType, ownList, followerCount)
            TYPE_ROW -> (holder as UserRowViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING -> LoadingViewHolder(parent)
            TYPE_FOLLOWER_COUNT -> FollowerCountViewHolder(parent)
            else -> UserRowViewHolder(parent)
        }
    }

    fun setOwnList(ownList: Boolean) {
        this.ownList = ownList
    }

    fun setOnSectionClick(onSectionClick: ((FeedSectionLink) -> Unit)?) {
        this.onSectionClick = onSectionClick
    }

    fun setOnLoadMore(onLoadMore: (() -> Unit)?) {
        this.onLoadMore = onLoadMore
    }

    fun appendItems(listToAppend: List<FeedSectionLink>, isLoadingMore: Boolean) {
        // The step order keeps the placeholder last: drop it, insert the new entries where it
        // stood, then re-add it if more pages follow. For example, [a, b, placeholder] plus [c]
        // with isLoadingMore true removes index 2, inserts c at 2 and adds the placeholder at 3,
        // giving [a, b, c, placeholder].
        if (!items.isEmpty() && items.last() == placeholderLink) {
            val oldLoadingIndex = items.lastIndex
            items.removeAt(oldLoadingIndex)
            notifyItemRemoved(oldLoadingIndex)
        }
        if (!listToAppend.isEmpty()) {
            val index = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(index, listToAppend.size)
        }
        if (isLoadingMore) {
            items.add(placeholderLink)
            notifyItemInserted(items.lastIndex)
        }
    }

    private inner class FollowerCountViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.user_list_row_follower_count, parent, false)) {
        private val followersCountTextView: TextView by ViewBindings.bindView(this, ResourceIds.user_list_follower_count)
        private val mySingularFormat: String by ViewBindings.bindString(itemView, StringResources.follower_list_magazine_my_followers_singular)
        private val myPluralFormat: String by ViewBindings.bindString(itemView, StringResources.follower_list_magazine_my_followers_plural_format)
        private val otherSingularFormat: String by ViewBindings.bindString(itemView, StringResources.follower_list_magazine_other_followers_singular_format)
        private val otherPluralFormat: String by ViewBindings.bindString(itemView, StringResources.follower_list_magazine_other_followers_plural_format)

        /**
         * A count of exactly 1 picks the singular string, while 0 and every other count use the
         * plural format. For example, another user's list with count 3 and a null listType formats
         * otherPluralFormat with 3 and "user".
         */
        fun bind(listType: String?, ownList: Boolean, followerCount: Int) {
            val view = followersCountTextView
            val text = if (ownList) {
                if (followerCount != 1) {
                    StringFormatter.format(myPluralFormat, followerCount)
                } else {
                    mySingularFormat
                }
            } else {
                val type = listType ?: "user"
                if (followerCount != 1) {
                    StringFormatter.format(otherPluralFormat, followerCount, type)
                } else {
                    StringFormatter.format(otherSingularFormat, type)
                }
            }
            view.text = text
        }
    }

    private inner class LoadingViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.user_list_row_loading, parent, false)) {
        /**
         * Reads the adapter's callback at call time, so a later setOnLoadMore takes effect; with
         * no callback set, nothing happens.
         */
        fun onLoadMore() = getOnLoadMore()?.invoke()
    }

    private inner class UserRowViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.user_list_row, parent, false)) {
        private val titleTextView: UsernameTextView by ViewBindings.bindView(this, ResourceIds.user_list_row_title)
        private val descriptionTextView: TextView by ViewBindings.bindView(this, ResourceIds.user_list_row_description)
        private val avatarImageView: ImageView by ViewBindings.bindView(this, ResourceIds.user_list_row_avatar)
        /**
         * Set by bind; the click listener reads it at click time, so a recycled holder reports the
         * link it currently shows.
         */
        internal var sectionLink: FeedSectionLink? = null

        init {
            // Registered once per holder; a click before the first bind, or with no onSectionClick
            // set, does nothing.
            itemView.setOnClickListener {
                val currentLink = sectionLink
                if (currentLink != null) {
                    getOnSectionClick()?.invoke(currentLink)
                }
            }
        }

        fun bind(sectionLink: FeedSectionLink) {
            this.sectionLink = sectionLink
            titleTextView.setText(sectionLink.title)
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            AppUtils.setTextOrHide(descriptionTextView, sectionLink.description)

            avatarImageView.context.run {
                ImageLoader.with(this)
                        .circle()
                        .placeholder(DrawableRes.avatar_default)
                        .load(sectionLink.image)
                        .into(avatarImageView)
            }
        }
    }

    companion object {
        private const val TYPE_LOADING = 0
        private const val TYPE_FOLLOWER_COUNT = 1
        private const val TYPE_ROW = 2

        private const val FEED_SECTION_LINK_TYPE_LOADING = "loadingRow"
        /**
         * Public so the owning view can mark the entry it appends for the count row.
         */
        const val FEED_SECTION_LINK_TYPE_FOLLOWER_COUNT = "magazineFollowerCount"
    }
}
