/*
 * Renders a carousel cover cell with one large main story (image, title, publisher avatar and
 * name) and two smaller left and right stories. Views are looked up and click listeners are wired
 * once, at construction. The listeners read the lateinit item fields only when tapped, so bind
 * must run before any tap arrives. Each bind swaps in the carousel's first three summaries and
 * resets every visibility, line limit and badge, so a recycled holder shows no state from an
 * earlier item.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.util.setTextOrHide
import app.board.layout.SectionFeedController.SectionActionListener
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FeedItemUtil
import flipboard.util.ImageLoader

/**
 * Inflates without attaching to parent, leaving the attach to the container. The constructor's
 * section only decides the section actions button; bind gets its own section for the overflow
 * buttons.
 */
class PackageCarouselCoverHolder(parent: ViewGroup, section: Section, private val actionHandler: SectionActionListener) : SectionItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_home_carousel_cover, parent, false)) {
    private val sectionActionsButton: ImageView = itemView.findViewById(R.id.package_item_home_carousel_cover_section_actions)

    private val mainItemView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_main_item)
    private val mainImage: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_image)
    private val mainTitle: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_title)
    private val mainPublisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_avatar)
    private val mainPublisherName: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_name)
    private val mainOverflowButton: View = itemView.findViewById(R.id.package_item_home_carousel_cover_main_overflow)

    private val leftItemView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_left_item)
    private val leftImageContainer: View = itemView.findViewById(R.id.package_item_home_carousel_cover_left_image_container)
    private val leftImage: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_left_image)
    private val leftTitle: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_left_title)
    private val leftPublisherName: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_left_publisher_name)
    private val leftOverflowButton: View = itemView.findViewById(R.id.package_item_home_carousel_cover_left_overflow)

    private val rightItemView: View = itemView.findViewById(R.id.package_item_home_carousel_cover_right_item)
    private val rightImageContainer: View = itemView.findViewById(R.id.package_item_home_carousel_cover_right_image_container)
    private val rightImage: FLMediaView = itemView.findViewById(R.id.package_item_home_carousel_cover_right_image)
    private val rightTitle: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_right_title)
    private val rightPublisherName: TextView = itemView.findViewById(R.id.package_item_home_carousel_cover_right_publisher_name)
    private val rightOverflowButton: View = itemView.findViewById(R.id.package_item_home_carousel_cover_right_overflow)

    /**
     * Set only in bind; reading one before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: ItemSummary
    private lateinit var leftItem: ItemSummary
    private lateinit var rightItem: ItemSummary

    init {
        // The button shows if any one of the three checks passes. A board with a root gets the
        // smart icon; every other case, including a board without a root, gets the opt-out icon.
        val isTrackingSection = section.isBoard || section.meta.dynamicFeed || section.canAddToFlipboard(FlipboardManager.instance.user)
        if (isTrackingSection) {
            sectionActionsButton.setVisibility(View.VISIBLE)
            sectionActionsButton.setImageResource(if (section.isBoard && !section.isBoardWithoutRoot) R.drawable.ic_smart_with_border else R.drawable.ic_optout)
            sectionActionsButton.setOnClickListener { view -> actionHandler.showOverflowMenu(view) }
        } else {
            sectionActionsButton.setVisibility(View.GONE)
        }

        // The lambdas read the fields at tap time, so they follow the latest bind without
        // re-registering. The whole itemView is passed, not the tapped child.
        mainItemView.setOnClickListener { actionHandler.onItemClicked(mainItem.item, itemView) }
        leftItemView.setOnClickListener { actionHandler.onItemClicked(leftItem.item, itemView) }
        rightItemView.setOnClickListener { actionHandler.onItemClicked(rightItem.item, itemView) }

        // A null link makes the tap do nothing, though bind already hides the avatar in that case.
        mainPublisherAvatar.setOnClickListener {
            val sectionLink = mainItem.authorSectionLink
            if (sectionLink != null) {
                actionHandler.onLinkClicked(sectionLink)
            }
        }

        // Assumes each summary's legacyItem is a FeedItem; the cast throws otherwise.
        mainOverflowButton.setOnClickListener { view -> actionHandler.onOverflowClicked(mainItem.item.legacyItem as FeedItem, view, itemView, true, true) }
        leftOverflowButton.setOnClickListener { view -> actionHandler.onOverflowClicked(leftItem.item.legacyItem as FeedItem, view, itemView, true, true) }
        rightOverflowButton.setOnClickListener { view -> actionHandler.onOverflowClicked(rightItem.item.legacyItem as FeedItem, view, itemView, true, true) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Requires a CarouselItem with at least three items: index 0 is main, 1 is left and 2 is
        // right. Fewer throws IndexOutOfBoundsException, and extras are ignored.
        val carousel = packageItem as CarouselItem
        mainItem = carousel.items[0]
        leftItem = carousel.items[1]
        rightItem = carousel.items[2]
        val context = itemView.context
        ImageLoader.with(context).load(mainItem.image).into(mainImage)

        // Without an image the container collapses and the title gets 6 lines to fill its space;
        // with one it gets 3. Both branches set both values because a recycled holder may carry
        // the other state.
        if (leftItem.image == null) {
            leftImageContainer.setVisibility(View.GONE)
            leftTitle.setMaxLines(6)
        } else {
            leftImageContainer.setVisibility(View.VISIBLE)
            leftTitle.setMaxLines(3)
            ImageLoader.with(context).load(leftItem.image).into(leftImage)
        }

        if (rightItem.image == null) {
            rightImageContainer.setVisibility(View.GONE)
            rightTitle.setMaxLines(6)
        } else {
            rightImageContainer.setVisibility(View.VISIBLE)
            rightTitle.setMaxLines(3)
            ImageLoader.with(context).load(rightItem.image).into(rightImage)
        }

        // Only the main title goes through setTextOrHide; left and right titles are assigned
        // directly.
        setTextOrHide(mainTitle, mainItem.title)
        leftTitle.text = leftItem.title
        rightTitle.text = rightItem.title

        // The avatar shows only when the link exists and has an image. Both a null image and,
        // through the elvis, a null link hide it.
        mainItem.authorSectionLink?.let {
            val image = it.image
            if (image != null) {
                mainPublisherAvatar.setVisibility(View.VISIBLE)
                ImageLoader.with(context).load(image).placeholder(R.drawable.avatar_default).circle().into(mainPublisherAvatar)
            } else {
                mainPublisherAvatar.setVisibility(View.GONE)
            }
        } ?: mainPublisherAvatar.setVisibility(View.GONE)

        mainPublisherName.text = mainItem.authorName
        // Passing 0 leaves that drawable slot empty, so a non-high-quality item clears a bolt left
        // by an earlier bind. The bolt goes in the first, start-side slot only.
        mainPublisherName.setCompoundDrawablesWithIntrinsicBounds(if (mainItem.isHighQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)

        leftPublisherName.text = leftItem.authorName
        leftPublisherName.setCompoundDrawablesWithIntrinsicBounds(if (leftItem.isHighQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)
        rightPublisherName.text = rightItem.authorName
        rightPublisherName.setCompoundDrawablesWithIntrinsicBounds(if (rightItem.isHighQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)

        // Uses the section passed to bind. In a cover-only section all three overflow buttons
        // hide, so their listeners cannot fire.
        val isFullCover = !FeedItemUtil.isCoverOnly(section)
        mainOverflowButton.setVisibility(if (isFullCover) View.VISIBLE else View.GONE)
        leftOverflowButton.setVisibility(if (isFullCover) View.VISIBLE else View.GONE)
        rightOverflowButton.setVisibility(if (isFullCover) View.VISIBLE else View.GONE)
    }
}
