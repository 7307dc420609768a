/*
 * Renders one row of a follow-discovery list: an avatar on the left, a title and subtitle stacked
 * beside it, and a follow button on the right, placed by the custom onMeasure and onLayout. Rows
 * are filled either from a FeedItem or through bindDetails, which setItem also uses for a
 * ConfigSection. When a target section is found, the follow button is bound to it, a follow tap is
 * reported through onFollow, and a tap on the row opens the section.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.resources.R
import app.util.AppUtils
import app.util.StringFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.TextFormatting
import java.util.Locale

class FollowDiscoveryItemView(context: Context) : MarginViewGroup(context) {
    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)
    private val avatarView: FLMediaView by bindView(R.id.follow_discovery_list_item_avatar)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)
    private val avatarSize: Int by bindDimen(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)

    /**
     * Invoked with this row when the follow button is tapped; if it is null, the tap is reported
     * to nobody.
     */
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    init {
        // The layout is inflated into this group, so its children are measured and placed by the
        // overrides below.
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    fun bindFeedItem(feedItem: FeedItem, section: Section?) {
        // A section is resolved only when the item has a remote id; without one, the follow button
        // and row click are left unbound.
        val targetSection =
            if (feedItem.remoteid != null) {
                FlipboardManager.instance.user.getOrCreateSection(
                    feedItem.remoteid, feedItem.feedType, feedItem.title, feedItem.service, feedItem
                        .imageUrl, false
                )
            } else {
                null
            }

        titleView.text = if (feedItem.title != null) {
            // The title is uppercased with the default locale before being formatted.
            TextFormatting.formatRecommendedTitle(feedItem.title!!.uppercase(Locale.getDefault()))
        } else {
            null
        }

        //Follower copy
        val followers = feedItem.followers
        val subtitleText: String?
        if (followers == null || followers!!.toInt() == 0) {
            subtitleText = null
        } else if (followers!!.toInt() == 1) {
            subtitleText = context.getString(R.string.follower_list_header_singular)
        } else {
            subtitleText = StringFormatter.format(context.getString(R.string.share_this_passion_format, FollowerCountFormatter.format(followers!!.toLong())))
        }
        AppUtils.setTextOrHide(subtitleView, subtitleText)

        // Feed-item rows show no avatar, unlike bindDetails, which loads one.
        avatarView.setVisibility(View.GONE)

        if (targetSection != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(targetSection)
            // The parent feed id is attached only when the parent section has a remote id.
            if (section != null && section.remoteId != null) {
                followButton.setFeedId(section.remoteId)
            }
            followButton.setOnClickListener { onFollow?.invoke(this@FollowDiscoveryItemView) }
            setOnClickListener {
                SectionLauncher.of(targetSection)
                        .launch(context, "follow_discovery")
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // avatar on the left, title and subtitle stacked beside it, follow button on the right
        var curLeft = paddingLeft
        // Bounds are relative to this view, so r - l gives the width; padding is subtracted on
        // each side.
        val right = r - l - paddingRight
        var curTop = paddingTop
        val bottom = b - t - paddingBottom

        // The avatar is placed top-left and curLeft moves past it. The title sits at the top of
        // the text column and the subtitle directly below it.
        curLeft += MarginViewGroup.layoutLeft(avatarView, curLeft, curTop, bottom, Gravity.TOP)
        curTop += MarginViewGroup.layoutTop(titleView, curTop, curLeft, right, Gravity.LEFT)
        MarginViewGroup.layoutTop(subtitleView, curTop, curLeft, right, Gravity.LEFT)
        // The follow button is aligned to the right edge from the top padding, independently of
        // the text column.
        MarginViewGroup.layoutRight(followButton, right, paddingTop, bottom, Gravity.TOP)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {

        measureChildView(avatarView, widthSpec, heightSpec)
        measureChildView(followButton, widthSpec, heightSpec)

        // The avatar and button widths are passed as already used, so the texts get what remains.
        // For example, a 400px spec with a 48px avatar and a 100px button leaves 252px, minus
        // padding and margins.
        val requestedWidth = MarginViewGroup.getChildWidth(avatarView) + MarginViewGroup.getChildWidth(followButton)

        measureChildWithMargins(titleView, widthSpec, requestedWidth, heightSpec, 0)
        measureChildWithMargins(subtitleView, widthSpec, requestedWidth, heightSpec, 0)

        // Height is the padding plus the tallest of the avatar, the title-plus-subtitle stack and
        // the button. For example, 48, 20 + 16 = 36, and 32 give 48.
        val requestedHeight = paddingTop + paddingBottom + Math.max(
                MarginViewGroup.getChildHeight(avatarView),
                Math.max(
                        MarginViewGroup.getChildHeight(titleView) + MarginViewGroup.getChildHeight(subtitleView),
                        MarginViewGroup.getChildHeight(followButton)
                )
        )

        // The width is always the spec size, whatever the measure mode.
        setMeasuredDimension(
                MeasureSpec.getSize(widthSpec),
                requestedHeight
        )
    }

    fun setItem(configSection: ConfigSection) {
        // Uses the user's existing section for the remote id, otherwise a new Section built from
        // the config. A null remote id gives no target, and no parent section is passed.
        val targetSection: Section? = configSection.remoteid?.toString()?.let {
            FlipboardManager.instance.user.getSection(it) ?: Section(configSection)
        }
        bindDetails(configSection.title, configSection.description, configSection.imageURL, targetSection, null)
    }

    fun bindDetails(title: String?, subtitle: String?, avatarUrl: String?, targetSection: Section?,
                    parentSection: Section?,
                    followerCount: Int = 0) {
        var subtitleText = subtitle
        titleView.text = title
        // A positive count is prepended to the subtitle. For example, with 3 followers and "Tech"
        // the result is the plural count, a dot separator and "Tech"; a blank subtitle is replaced
        // by the count alone.
        if (followerCount > 0) {
            val followerCountText = if (followerCount == 1) {
                context.getString(R.string.follower_list_header_singular)
            } else {
                StringFormatter.format(context.getString(R.string.follower_list_header_plural_format), followerCount)
            }

            if (subtitleText == null || subtitleText.isBlank()) {
                subtitleText = followerCountText
            } else {
                subtitleText = followerCountText + context.getString(R.string.dot_separator) + subtitleText
            }

        }
        AppUtils.setTextOrHide(subtitleView, subtitleText)
        // The avatar is loaded at the dimension-resource size with a border, using the title as
        // well as the URL.
        FollowerCountFormatter.loadAvatar(context, title, avatarUrl, avatarView, avatarSize, borderThicknessPx)

        if (targetSection != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(targetSection)
            if (parentSection != null && parentSection.remoteId != null) {
                followButton.setFeedId(parentSection.remoteId)
            }
            followButton.setOnClickListener { onFollow?.invoke(this@FollowDiscoveryItemView) }
            setOnClickListener {
                SectionLauncher.of(targetSection)
                    .launch(context, "follow_discovery")
            }
        }
    }
}
