/*
 * Backs the notifications list: setItems swaps in a whole list of NotificationItem, and getView
 * inflates or reuses one of five row layouts chosen by each item's integer type (1 header, 2
 * loading, 3 shared-with-you, 4 network error, anything else a notification). Notification rows
 * get an avatar, styled text with time, an optional image, and a badge, reply or follow control
 * picked by matching the item's notificationType string against NotificationType. A
 * preference-backed newest-read timestamp decides which rows show the unread bar.
 * updateNewestReadTimestamp only ever moves that timestamp forward, and redraws when it does.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.resources.R
import app.util.AppUtils
import app.toolbox.longPreference
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.service.SectionRefresher
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader
import flipboard.util.NavigationHelper
import flipboard.util.TimeUtil

internal class NotificationsAdapter(context: Context) : BaseAdapter() {

    var context: Context = context
        private set
    private val items = mutableListOf<NotificationItem>()
    /**
     * Read on every notification-row bind and compared with item.dateCreated, so it must hold the
     * same units as dateCreated; the delegate stores it in AppPrefs.prefs rather than in this
     * adapter.
     */
    private var newestReadNotificationTimestamp by AppPrefs.prefs.longPreference()

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): NotificationItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Must cover every value getItemViewType can return (0 to 4 here); ListView recycles views per
     * type index, and a type outside this range breaks its recycler.
     */
    override fun getViewTypeCount(): Int {
        return 5
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * Only notification rows (0) and shared-with-you rows (3) can be clicked; header, loading and
     * error rows are inert.
     */
    override fun isEnabled(position: Int): Boolean {
        val viewType = getItemViewType(position)
        return viewType == 0 || viewType == 3
    }

    /**
     * Recycled convertViews come from ListView's pool for the same view type, which is why each
     * branch can cast the tag to its own holder class.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var cV = convertView
        val rowItem = getItem(position)
        val viewType = rowItem.type
        if (viewType == 1) {
            val headerViewHolder: HeaderViewHolder
            if (cV != null) {
                // The holder was stored in the tag when this header view was first inflated below.
                headerViewHolder = cV.tag as HeaderViewHolder
            } else {
                val headerView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false) as FLTextView
                cV = headerView
                headerViewHolder = HeaderViewHolder(headerView)
                headerView.tag = headerViewHolder
            }
            headerViewHolder.titleView.text = rowItem.title
        } else if (viewType == 2) {
            // Drawing the loading row starts a refresh of the home section, but only when that
            // section already has items.
            val notificationsSection = FlipboardManager.instance.user.homeSection
            if (notificationsSection!!.hasItems()) {
                SectionRefresher.refresh(notificationsSection)
            }
            // The loading, shared-with-you and error layouts carry no per-item data, so a recycled
            // view is returned unchanged.
            cV = cV ?: LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)
        } else if (viewType == 3) {
            cV = cV ?: LayoutInflater.from(context).inflate(R.layout.notifications_shared_with_you_row, parent, false)
        } else if (viewType == 4) {
            cV = cV ?: LayoutInflater.from(context).inflate(R.layout.notifications_network_error, parent, false)
        } else {
            // Any type not matched above, in practice 0, is rendered as a full notification row.
            val item = rowItem.item
            val viewHolder = if (cV != null) {
                (cV.tag as NotificationViewHolder).apply { mediaView.clear() }
            } else {
                val rowView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, parent, false)
                cV = rowView
                NotificationViewHolder(rowView).apply { rowView.tag = this }
            }

            val notificationType = item.notificationType

            // Set attribution badge
            if (notificationType == NotificationsAdapter.NotificationType.TYPE_COMMENT.typeName) {
                // Every type branch sets the visibility of all four of media, badge, reply and
                // follow, because a recycled row may still show controls from a different
                // notification type.
                viewHolder.mediaView.visibility = View.GONE
                viewHolder.attributionBadge.visibility = View.VISIBLE
                viewHolder.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.COMMENT)
                viewHolder.followButton.visibility = View.GONE
                // Show reply button
                val referredByItems = item.referredByItems
                if (referredByItems != null && !referredByItems.isEmpty()) {
                    viewHolder.replyButton.visibility = View.VISIBLE
                    // The listener is replaced on every bind; it opens the first referred item
                    // within the home section and passes the author's name along.
                    viewHolder.replyButton.setOnClickListener {
                        NavigationHelper.openSectionItem(context as Activity, FlipboardManager.instance.user.homeSection, referredByItems[0], "notification_list", true, true, item.authorDisplayName)
                    }
                } else {
                    viewHolder.replyButton.visibility = View.GONE
                }

            } else if (notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW_YOU.typeName) {
                viewHolder.mediaView.visibility = View.GONE
                viewHolder.attributionBadge.visibility = View.GONE
                viewHolder.replyButton.visibility = View.GONE
                // Show follow button
                val sectionLinks = item.sectionLinks
                if (sectionLinks != null && !sectionLinks.isEmpty()) {
                    viewHolder.followButton.visibility = View.VISIBLE
                    // The follow button targets the section for the first section link, created in
                    // the user's section list if absent.
                    viewHolder.followButton.setSection(FlipboardManager.instance.user.getOrAddSectionFromLink(sectionLinks[0]))
                } else {
                    viewHolder.followButton.visibility = View.GONE
                }

            } else if (notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName || notificationType == NotificationsAdapter.NotificationType.TYPE_RETWEET.typeName) {
                viewHolder.mediaView.visibility = View.VISIBLE
                viewHolder.attributionBadge.visibility = View.VISIBLE
                viewHolder.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.ADD)
                viewHolder.replyButton.visibility = View.GONE
                viewHolder.followButton.visibility = View.GONE
            } else if (notificationType == NotificationsAdapter.NotificationType.TYPE_LIKE.typeName) {
                viewHolder.mediaView.visibility = View.VISIBLE
                viewHolder.attributionBadge.visibility = View.VISIBLE
                viewHolder.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.LIKE)
                viewHolder.replyButton.visibility = View.GONE
                viewHolder.followButton.visibility = View.GONE
            } else {
                // Unknown types, such as accepted invites or shares, show only the image, with no
                // badge or buttons.
                viewHolder.mediaView.visibility = View.VISIBLE
                viewHolder.attributionBadge.visibility = View.GONE
                viewHolder.replyButton.visibility = View.GONE
                viewHolder.followButton.visibility = View.GONE
            }

            // Image
            var imageUrl: String? = null
            // Image source order: the first referred item's imageUrl, else the content image sized
            // for a square row icon; if both are missing imageUrl stays null.
            val referredByItems = item.referredByItems
            if (referredByItems != null && !referredByItems.isEmpty()) {
                val feedItem = referredByItems[0]
                imageUrl = feedItem.imageUrl
            }

            val rowIconSize = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)
            if (imageUrl == null) {
                val image = item.contentImage
                if (image != null) {
                    imageUrl = image.getBestFitUrl(rowIconSize, rowIconSize)
                }
            }

            // The media view is hidden either when the type branch already hid it (comment,
            // follow-you) or when no URL was found, so those rows never load an image.
            if (viewHolder.mediaView.visibility != View.VISIBLE || imageUrl == null) {
                viewHolder.mediaView.visibility = View.GONE
            } else {
                ImageLoader.with(context).load(imageUrl).into(viewHolder.mediaView)
            }

            // Profile pic
            ImageLoader.with(context).circle().placeholder(R.drawable.avatar_default).load(item.authorImage).into(viewHolder.avatar)

            // Text
            val spannableText = SpannableStringBuilder(item.text ?: "")
            // The author's name is set in bold where it occurs inside the text, then a space and
            // the formatted time, computed from dateCreated multiplied by 1000, are appended in
            // light gray.
            FLTextUtil.applyTypeface(spannableText, item.authorDisplayName, FlipboardManager.instance.getTypeface("bold"))
            FLTextUtil.appendColorSpan(spannableText, " " + TimeUtil.formatTime(context, item.dateCreated * 1000, true).toString(), AppUtils.getColor(context, R.color.text_lightgray))
            viewHolder.textView.text = spannableText

            // Title Text
            AppUtils.setTextOrHide(viewHolder.titleText, item.contentTitle)

            // Unread indication bar
            viewHolder.indicatorView.visibility = if (item.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
        }
        return cV
    }

    /**
     * typeName holds the exact strings compared against NotificationItem.notificationType, here
     * and in NotificationsPage.
     */
    internal enum class NotificationType private constructor(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet"),
        TYPE_SHARED_WITH("sharedwith")
    }

    /**
     * Caches the title view of a header row; the view's tag holds it for reuse.
     */
    internal class HeaderViewHolder(view: View) {
        val titleView: TextView = view.findViewById(R.id.title)
    }

    @Suppress("PrivatePropertyName")
    internal class NotificationViewHolder(itemView: View) {
        val avatar: ImageView = itemView.findViewById(R.id.row_notification_author_avatar)
        val indicatorView: View = itemView.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = itemView.findViewById(R.id.row_notification_attribution_badge)
        val titleText: TextView = itemView.findViewById(R.id.row_notification_title_text)
        val textView: TextView = itemView.findViewById(R.id.row_notification_text)
        val mediaView: FLMediaView = itemView.findViewById(R.id.row_notification_item_image)
        val replyButton: View = itemView.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton = itemView.findViewById(R.id.row_notification_follow_button)
        init {
            followButton.from = "notification_list"
        }
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * do not show until setItems is called again.
     */
    internal fun setItems(items: List<NotificationItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    internal fun updateNewestReadTimestamp(latestReadTimestamp: Long) {
        // Only forward moves are stored: with 500 stored, a call with 400 does nothing, while a
        // call with 600 stores 600 and redraws, clearing the bar on every row dated 600 or
        // earlier.
        if (latestReadTimestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = latestReadTimestamp
            notifyDataSetChanged()
        }
    }
}
