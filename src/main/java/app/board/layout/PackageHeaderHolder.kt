/*
 * Binds a package header item into a recycled list row: a cover image with an optional attribution
 * line, the title, the author's avatar and byline, a follow button for the author's section, a
 * linkified description and two corner brackets. The holder inflates its layout and looks up each
 * child view once, when it is built; bind then fills those views for each item. The author-row
 * click listener reads the lateinit header that bind sets, so bind must run before any tap. Link
 * taps from the author row and from the description both go to the SectionActionListener passed
 * in.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.util.getColorCompat
import app.util.AppUtils
import app.util.setTextOrHide
import app.board.layout.SectionFeedController.SectionActionListener
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import flipboard.util.toLinkifiedText

class PackageHeaderHolder(parent: ViewGroup, private val actionHandler: SectionActionListener) : SectionItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {
    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val imageAttribution: TextView = itemView.findViewById(R.id.package_header_image_attribution)

    private val title: TextView = itemView.findViewById(R.id.package_header_title)

    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestamp: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val authorFollowButton: FollowButton = itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitle: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val cornerBracketTopLeft: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    /**
     * Replaced on every bind; a tap on the author row before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: PackageHeaderItem

    init {
        authorContainer.setOnClickListener {
            packageHeader.authorSectionLink?.let {
                actionHandler.onLinkClicked(it, "package_author")
            }
        }
        authorFollowButton.setInverted(true)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if any other PackageItem subtype is routed to this holder.
        packageHeader = packageItem as PackageHeaderItem
        val context = itemView.context

        // image
        if (packageHeader.image == null) {
            imageContainer.setVisibility(View.GONE)
            imageAttribution.setVisibility(View.GONE)
        } else {
            imageContainer.setVisibility(View.VISIBLE)
            ImageLoader.with(context).load(packageHeader.image).into(image)

            imageAttribution.setVisibility(View.VISIBLE)
            // With no attribution the text is null, so setTextOrHide gets nothing to show.
            val attributionText = if (packageHeader.attribution != null) context.getString(R.string.section_cover_photo_attribution_format, packageHeader.attribution) else null
            setTextOrHide(imageAttribution, attributionText)
            val imageContainerLayoutParams = imageContainer.layoutParams as ViewGroup.MarginLayoutParams
            // Reads whatever visibility setTextOrHide left on the attribution line: while it is
            // shown, the image sits flush above it with margin 0; otherwise the image gets a
            // spacing_16 gap below.
            imageContainerLayoutParams.bottomMargin = if (imageAttribution.getVisibility() == View.VISIBLE) 0 else context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            imageContainer.layoutParams = imageContainerLayoutParams
        }

        // title
        title.text = packageHeader.title

        // author
        if (packageHeader.authorImage == null) {
            avatar.setVisibility(View.GONE)
        } else {
            avatar.setVisibility(View.VISIBLE)
            ImageLoader.with(context).circle().placeholder(R.drawable.avatar_default).load(packageHeader.authorImage).into(avatar)
        }

        // The byline and the author link come from the cover item's legacy FeedItem, not from the
        // header item; the cast throws if it holds another type.
        val feedItem = packageHeader.coverItem.legacyItem as FeedItem
        val byline = FlipboardManager.instance.let { TextFormatting.formatItemByline(feedItem, context, AppUtils.getAttrColor(context, R.attr.textSecondaryOld), it.getTypeface("medium"), null) }
        setTextOrHide(author, byline)

        // The timestamp view is always hidden by this holder.
        timestamp.setVisibility(View.GONE)

        val authorSectionLink = feedItem.authorSectionLink
        val authorSection = if (authorSectionLink != null) FlipboardManager.instance.user.getSectionForLink(authorSectionLink) else null

        // The follow button appears only when the header shows its cover, the author link resolves
        // to a section and the user is not already following it.
        if (!packageHeader.isShowCover || authorSection == null || authorSection.isFollowing) {
            authorFollowButton.setVisibility(View.GONE)
        } else {
            authorFollowButton.setVisibility(View.VISIBLE)
            authorFollowButton.from = "package_author"
            authorFollowButton.setSection(authorSection)
            // The feed id is that of the section the package is displayed in.
            authorFollowButton.setFeedId(section.remoteId)
        }

        // subtitle
        val subtitleText = packageHeader.description?.let {
            it.toLinkifiedText(null,
                    getColorCompat(context, R.color.brand_red), null, false) { sectionLink ->
                actionHandler.onLinkClicked(sectionLink)
            }
        }
        setTextOrHide(subtitle, subtitleText)

        // corner brackets
        cornerBracketTopLeft.setVisibility(if (!packageHeader.isShowTitle) View.VISIBLE else View.GONE)
        cornerBracketBottomRight.setVisibility(if (!packageHeader.isShowTitle) View.VISIBLE else View.GONE)
    }
}
