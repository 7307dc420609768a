/*
 * Renders one feed post as a tablet card: inflates a fixed set of child views, fills them from a
 * FeedItem in bind, then sizes and places them for one of several image arrangements. bind must
 * run before the first measure pass, because onMeasure reads the item to pick the arrangement.
 * onMeasure decides the arrangement from the usable size, the image's original size and the
 * mustFullBleed and oneUp flags, stores it in imageLayout, and sets child margins and sizes.
 * onLayout then reads that stored arrangement and places each child with the MarginViewGroup
 * helpers, so the two passes must agree branch by branch.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.setMarginsRelative
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.util.ShareUtil
import app.util.AppUtils
import app.R

/**
 * Post item for tablet version of app.
 */
class PostTabletItemView(context: Context) : MarginViewGroup(context), ItemContainer {
    /**
     * Child views are looked up by id through delegates, so they resolve only after the init block
     * has inflated the layout into this group.
     */
    private val excerptTextView by ViewBindings.bindView<FLStaticTextView>(this, R.id.item_post_tablet_excerpt)
    private val imageView by ViewBindings.bindView<FLMediaViewGroup>(this, R.id.item_post_tablet_image)
    private val imageAttributionTextView by ViewBindings.bindView<TextView>(this, R.id.item_post_tablet_image_attribution)
    private val titleTextView by ViewBindings.bindView<TextView>(this, R.id.item_post_tablet_title)
    private val buttonsContainerView by ViewBindings.bindView<ViewGroup>(this, R.id.item_post_tablet_buttons_container)
    private val flipButton by ViewBindings.bindView<FLChameleonImageView>(this, R.id.item_post_tablet_flip_button)
    private val overflowButton by ViewBindings.bindView<FLChameleonImageView>(this, R.id.item_post_tablet_overflow_button)
    private val attributionView by ViewBindings.bindView<AttributionTablet>(this, R.id.item_post_tablet_attribution)

    /**
     * Spacing used as margins and gutters in several arrangements; it is read as a pixel
     * dimension.
     */
    private val gap by ViewBindings.bindDimen(this, R.dimen.item_space_mini)
    private val colorTitle by ViewBindings.bindColor(this, R.color.black)
    private val colorTitleInverted by ViewBindings.bindColor(this, R.color.white)

    /**
     * Shared by every image set in bind; click and long-click events from the media group are
     * forwarded to this view.
     */
    private val clickListener = ClickForwarder(this)
    private val longClickListener = LongClickForwarder(this)
    /**
     * When true, onMeasure picks a full-bleed arrangement whenever there is a usable image,
     * whatever the image's proportions.
     */
    var mustFullBleed = false // Forces the full-bleed image layouts
    /**
     * Only has an effect together with mustFullBleed, choosing FULL_BLEED_ONE_UP over FULL_BLEED.
     */
    var oneUp = false
    /**
     * Set only by bind with non-null arguments; getItem before that throws
     * UninitializedPropertyAccessException, and onMeasure calls getItem.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Written by onMeasure and read by onLayout, so layout always follows the arrangement chosen
     * by the latest measure pass.
     */
    private var imageLayout = ImageLayout.NO_IMAGE

    /**
     * Inflates the card layout into this group and applies item_space padding on all four sides.
     * clipToPadding is off so the full-bleed image, placed at 0,0, can draw over the padding.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        clipToPadding = false
    }

    /**
     * usableWidth and usableHeight here are the right and bottom edge coordinates inside the
     * padding, not widths; the helpers take a top or bottom y, the left edge, the right edge and a
     * gravity. Each layoutTop result is added to y, stacking the next child below.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val usableWidth = right - left - paddingRight
        val usableHeight = bottom - top - paddingBottom
        when (imageLayout) {
            // Text column stacks title, attribution and excerpt on the start side; the image and
            // the buttons both start at the top of the end side, so the buttons sit over the
            // image, inset by the margins set in onMeasure. The caption is anchored to the bottom
            // edge.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Title
                var y = paddingTop
                y += MarginViewGroup.layoutTop(titleTextView, y, paddingLeft, usableWidth, Gravity.START)
                // Attribution
                y += MarginViewGroup.layoutTop(attributionView, y, paddingLeft, usableWidth, Gravity.START)
                // Excerpt
                MarginViewGroup.layoutTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.START)
                // Image
                MarginViewGroup.layoutTop(imageView, paddingTop, paddingLeft, usableWidth, Gravity.END)
                // ImageAttribution
                MarginViewGroup.layoutBottom(imageAttributionTextView, usableHeight, paddingLeft, usableWidth, Gravity.END)
                // Buttons
                MarginViewGroup.layoutTop(buttonsContainerView, paddingTop, paddingLeft, usableWidth, Gravity.END)
            }
            // The header row takes the taller of title and buttons before moving down. The image
            // starts at the same y as the excerpt on the end side, and the caption goes directly
            // under the image.
            ImageLayout.IMAGE_RIGHT -> {
                // Header
                var y = paddingTop
                y += Math.max(
                        MarginViewGroup.layoutTop(titleTextView, y, paddingLeft, usableWidth, Gravity.START),
                        MarginViewGroup.layoutTop(buttonsContainerView, y, paddingLeft, usableWidth, Gravity.END))
                // Attribution
                y += MarginViewGroup.layoutTop(attributionView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Excerpt
                MarginViewGroup.layoutTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Image
                val imageY = y + MarginViewGroup.layoutTop(imageView, y, paddingLeft, usableWidth, Gravity.END)
                // Image Attribution caption
                MarginViewGroup.layoutTop(imageAttributionTextView, imageY, paddingLeft, usableWidth, Gravity.END)
            }
            // Image and caption come first across the width, then the header row, attribution and
            // excerpt, each starting where the previous one ended.
            ImageLayout.IMAGE_TOP -> {
                // Image
                var y = paddingTop
                y += MarginViewGroup.layoutTop(imageView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // ImageAttribution
                y += MarginViewGroup.layoutTop(imageAttributionTextView, y, paddingLeft, usableWidth, Gravity.END)
                // Header
                y += Math.max(
                        MarginViewGroup.layoutTop(titleTextView, y, paddingLeft, usableWidth, Gravity.START),
                        MarginViewGroup.layoutTop(buttonsContainerView, y, paddingLeft, usableWidth, Gravity.END))
                // Attribution
                y += MarginViewGroup.layoutTop(attributionView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Excerpt
                MarginViewGroup.layoutTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
            }
            // The image is placed at 0,0 at its measured size, ignoring padding; the other
            // children are positioned relative to its bottom edge.
            ImageLayout.FULL_BLEED, ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                when (imageLayout) {
                    // Attribution and buttons are bottom-aligned to the image's bottom, and the
                    // title sits just above the taller of the two, so all three overlay the image.
                    // Caption and then excerpt follow below the image.
                    ImageLayout.FULL_BLEED -> {
                        // Attribution and buttons
                        val dy = Math.max(
                                MarginViewGroup.layoutBottom(attributionView, imageHeight, paddingLeft, usableWidth, Gravity.START),
                                MarginViewGroup.layoutBottom(buttonsContainerView, imageHeight, paddingLeft, usableWidth, Gravity.END))
                        // Title
                        MarginViewGroup.layoutBottom(titleTextView, imageHeight - dy, paddingLeft, usableWidth, Gravity.START)
                        // Image caption
                        val y = imageHeight + MarginViewGroup.layoutTop(imageAttributionTextView, imageHeight, paddingLeft, usableWidth, Gravity.END)
                        // Excerpt
                        MarginViewGroup.layoutTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                    }
                    // Only the buttons overlay the image bottom. Title and attribution stack below
                    // the image on the start side, while caption and excerpt stack below it on the
                    // end side, both starting from imageHeight.
                    ImageLayout.FULL_BLEED_ONE_UP -> {
                        // Buttons
                        MarginViewGroup.layoutBottom(buttonsContainerView, imageHeight, paddingLeft, usableWidth, Gravity.END)
                        // Title
                        var y = imageHeight + MarginViewGroup.layoutTop(titleTextView, imageHeight, paddingLeft, usableWidth, Gravity.START)
                        // Attribution
                        MarginViewGroup.layoutTop(attributionView, y, paddingLeft, usableWidth, Gravity.START)
                        // Image caption
                        y = imageHeight + MarginViewGroup.layoutTop(imageAttributionTextView, imageHeight, paddingLeft, usableWidth, Gravity.END)
                        // Excerpt
                        MarginViewGroup.layoutTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.END)
                    }
                    else -> {
                    }
                }
            }
            // Same header-row stacking as IMAGE_RIGHT, without an image or caption.
            ImageLayout.NO_IMAGE -> {
                // Title
                var h = paddingTop
                h += Math.max(
                        MarginViewGroup.layoutTop(titleTextView, h, paddingLeft, usableWidth, Gravity.START),
                        MarginViewGroup.layoutTop(buttonsContainerView, h, paddingLeft, usableWidth, Gravity.END))
                // Attribution
                h += MarginViewGroup.layoutTop(attributionView, h, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Excerpt
                MarginViewGroup.layoutTop(excerptTextView, h, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
            }
        }
    }

    /**
     * Always reports the full spec sizes, so the card fills what the parent offers. If those sizes
     * leave no usable area, the NO_IMAGE arrangement is chosen.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = MeasureSpec.getSize(heightMeasureSpec)
        val usableWidth = totalWidth - paddingLeft - paddingRight
        val usableHeight = totalHeight - paddingTop - paddingBottom
        // Converted to dp so the size thresholds below are density independent.
        val widthDP = usableWidth / resources.displayMetrics.density
        val heightDP = usableHeight / resources.displayMetrics.density
        val titleCharCount = titleTextView.text.length
        // Example: 600dp by 400dp with a 40-character title gives the large size; 280dp wide gives
        // small; 600dp with an 80-character title falls to normal. A height of exactly 271dp
        // avoids small but fails the large test.
        val titleTextResource =
                if (widthDP < 300 || heightDP < 271 || titleCharCount > 100) {
                    R.dimen.section_post_title_small_tablet
                } else if (widthDP > 500 && heightDP > 271 && titleCharCount < 60) {
                    R.dimen.section_post_title_large
                } else {
                    R.dimen.section_post_title_normal_tablet
                }
        // The dimension is already in pixels, so the text size is set in px units to avoid scaling
        // it twice.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextResource).toFloat())
        val image = getItem().getAvailableImage()
        val imageLayout = when {
            // A missing image, or one with a non-positive original width or height, forces
            // NO_IMAGE, which also keeps the ratio divisions below from dividing by zero.
            usableWidth <= 0 || usableHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0 -> ImageLayout.NO_IMAGE
            mustFullBleed -> {
                if (oneUp) {
                    ImageLayout.FULL_BLEED_ONE_UP
                } else {
                    ImageLayout.FULL_BLEED
                }
            }
            else -> {
                val imageWidth = image.original_width
                val imageHeight = image.original_height
                // True when the card is over twice as wide, in ratio terms, as the image. Example:
                // 1600x600 usable (2.67) with an 800x800 image (1.0) gives 2.67, which is over 2.
                val isLandscapePhone = run {
                    val aspectRatio = usableWidth.toFloat() / usableHeight
                    val imageAspectRatio = imageWidth.toFloat() / imageHeight
                    aspectRatio / imageAspectRatio > 2
                }
                // Scales the image to the full usable width and checks the height left over.
                // Example: 1000x1600 px at density 2 with a 1200x600 image scales to 500 px,
                // leaving 550dp; it is landscape and wider than a third of 1000, so the result is
                // true.
                val canImageFitAbove = run {
                    val remainingSpaceDp = (usableHeight - imageHeight * usableWidth / imageWidth.toFloat()) / resources.displayMetrics.density
                    remainingSpaceDp > 240 && imageWidth > imageHeight && imageWidth > usableWidth / 3f
                }
                when {
                    canImageFitAbove -> ImageLayout.IMAGE_TOP
                    isLandscapePhone -> ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                    else -> ImageLayout.IMAGE_RIGHT
                }
            }
        }
        this.imageLayout = imageLayout
        // Branches set different margins, so they are cleared on every pass; otherwise margins
        // from an earlier arrangement would carry into the next one.
        getMarginParams(titleTextView).setMargins(0, 0, 0, 0)
        getMarginParams(excerptTextView).setMargins(0, 0, 0, 0)
        getMarginParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        when (imageLayout) {
            // The darkening foreground and the true first flag for both chameleon buttons match
            // FULL_BLEED, since here the buttons are drawn over the image.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, true, false)
                ShareUtil.setChameleonChecked(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(buttonsContainerView).setMarginsRelative(0, gap, gap, 0)

                // Buttons are measured against the full specs; they overlay the image and take no
                // space from the text.
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The image and its caption get at most half of the width left after one gap.
                val textAndImageWidthSpec = MeasureSpec.makeMeasureSpec((usableWidth - gap) / 2, MeasureSpec.AT_MOST)
                val textAndImageHeightSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST)
                // First measure the image caption without constraining its width to the image
                MarginViewGroup.measureChild(imageAttributionTextView, textAndImageWidthSpec, textAndImageHeightSpec)
                MarginViewGroup.measureWithMargins(imageView, textAndImageWidthSpec, 0, textAndImageHeightSpec, MarginViewGroup.getChildHeight(imageAttributionTextView))
                // Make the caption only as wide as the image below it
                val finalImageWidth = MarginViewGroup.getChildWidth(imageView)
                // Measured a second time, now at most as wide as the measured image.
                MarginViewGroup.measureChild(imageAttributionTextView, MeasureSpec.makeMeasureSpec(finalImageWidth, MeasureSpec.AT_MOST), textAndImageHeightSpec)

                // Measure without constraining usable height
                val headerHeight = finalImageWidth + gap
                // finalImageWidth + gap is passed as width used, so each text child gets the width
                // left beside the image. Height used grows by attribution, then title, stacking
                // them.
                measureChildWithMargins(attributionView, widthMeasureSpec, headerHeight, heightMeasureSpec, 0)
                measureChildWithMargins(titleTextView, widthMeasureSpec, headerHeight, heightMeasureSpec, MarginViewGroup.getChildHeight(attributionView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, headerHeight, heightMeasureSpec, MarginViewGroup.getChildHeight(attributionView) + MarginViewGroup.getChildHeight(titleTextView))
            }
            // Buttons, attribution and title are measured first because their combined height
            // decides how tall the image may be.
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, false, false)
                ShareUtil.setChameleonChecked(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(buttonsContainerView).setMarginsRelative(gap, 0, 0, 0)

                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                // Title width excludes the buttons' width, since they share the header row.
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginViewGroup.getChildWidth(buttonsContainerView), heightMeasureSpec, MarginViewGroup.getChildHeight(attributionView))
                // Text height is the attribution height plus the taller of buttons and title.
                val textHeight = MarginViewGroup.getChildHeight(attributionView) + Math.max(MarginViewGroup.getChildHeight(buttonsContainerView), MarginViewGroup.getChildHeight(titleTextView))

                // The image box starts as half the width after a gap and the height under the
                // text, and is then shrunk on one axis to match the image's ratio.
                var imageContainerWidth = (usableWidth - gap) / 2
                var imageContainerHeight = usableHeight - textHeight
                // Example: box 495x600 (ratio 0.825) with an image ratio of 1.5 keeps the width
                // and sets the height to 495/1.5 = 330.
                if (image!!.aspectRatio() >= imageContainerWidth.toFloat() / imageContainerHeight.toFloat()) {
                    imageContainerHeight = (imageContainerWidth / image.aspectRatio()).toInt()
                } else {
                    imageContainerWidth = (imageContainerHeight * image.aspectRatio()).toInt()
                    // Example: with a 600 px tall box and an image ratio of 0.5, the width becomes
                    // 300 and the image stays; below 120 px both image and caption are hidden, and
                    // only bind makes them visible again.
                    if (imageContainerWidth < 120) {
                        // Don't show the image if it can't take up a decent amount of horizontal space
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                // The image is forced to the computed box size exactly.
                MarginViewGroup.measureChild(imageView, MeasureSpec.makeMeasureSpec(imageContainerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageContainerHeight, MeasureSpec.EXACTLY))

                // Measure image attribution and excerpt
                val imageWidth = MarginViewGroup.getChildWidth(imageView)
                val imageHeight = MarginViewGroup.getChildHeight(imageView)
                // Caption no wider than the image, with the text and image heights counted as
                // already used.
                MarginViewGroup.measureWithMargins(imageAttributionTextView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST), textHeight + imageHeight)

                // Excerpt between the header and image-attribution avoiding the image
                excerptTextView.setTextLayout(FLStaticTextView.Alignment.TOP_RIGHT, usableWidth - (gap + imageWidth), imageHeight + MarginViewGroup.getChildHeight(imageAttributionTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, textHeight)
            }
            // Title and buttons get a top gap here to separate the header row from the caption
            // above it.
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, false, false)
                ShareUtil.setChameleonChecked(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(buttonsContainerView).setMarginsRelative(gap, gap, 0, 0)

                // Image
                val heightLimit = usableHeight * 3 / 5
                MarginViewGroup.measureChild(imageView, MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightLimit, MeasureSpec.AT_MOST))

                // Measure without constraining usable height
                measureChildWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                // h tracks height already used, passed to each later child so the stack does not
                // exceed the spec.
                var h = MarginViewGroup.getChildHeight(imageView) + MarginViewGroup.getChildHeight(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, h)
                h += MarginViewGroup.getChildHeight(attributionView)

                // Header
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginViewGroup.getChildWidth(buttonsContainerView), heightMeasureSpec, h)
                h += Math.max(MarginViewGroup.getChildHeight(buttonsContainerView), MarginViewGroup.getChildHeight(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, h)
            }
            // Text is drawn over the darkened image, so the attribution is inverted and the title
            // uses the inverted color.
            ImageLayout.FULL_BLEED -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(true)
                ShareUtil.setChameleonChecked(flipButton, true, false)
                ShareUtil.setChameleonChecked(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).setMarginsRelative(gap, 0, 0, gap)

                // Image
                MarginViewGroup.measureChild(imageView, MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight * 4 / 5, MeasureSpec.AT_MOST))
                measureChildWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val h = MarginViewGroup.getChildHeight(imageView) + MarginViewGroup.getChildHeight(imageAttributionTextView)

                // Excerpt
                MarginViewGroup.measureWithMargins(excerptTextView, MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST), h + paddingBottom)

                // Header
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Attribution shares its row with the buttons, so their width is counted as used.
                measureChildWithMargins(attributionView, widthMeasureSpec, MarginViewGroup.getChildWidth(buttonsContainerView), heightMeasureSpec, 0)
                measureChildWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            // Title and attribution go in a start column below the image, and caption and excerpt
            // in an end column, each half the usable width.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, true, false)
                ShareUtil.setChameleonChecked(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).bottomMargin = gap

                // Header
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Example: usable 1000 with a gap of 20 gives columns of 490 px each.
                val halfWidth = (usableWidth - gap) / 2
                val halfWidthSpec = MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.EXACTLY)
                var h = 0
                MarginViewGroup.measureChild(attributionView, halfWidthSpec, heightMeasureSpec)
                h += MarginViewGroup.getChildHeight(attributionView)
                MarginViewGroup.measureWithMargins(titleTextView, halfWidthSpec, 0, heightMeasureSpec, h)
                h += MarginViewGroup.getChildHeight(titleTextView)

                // Image
                MarginViewGroup.measureWithMargins(imageView, MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), 0, heightMeasureSpec, h)
                // Whatever height the image leaves, minus bottom padding, is the cap for the
                // caption and excerpt column.
                val heightLimit = totalHeight - MarginViewGroup.getChildHeight(imageView) - paddingBottom
                val heightLimitSpec = MeasureSpec.makeMeasureSpec(heightLimit, MeasureSpec.AT_MOST)
                MarginViewGroup.measureChild(imageAttributionTextView, halfWidthSpec, heightLimitSpec)
                MarginViewGroup.measureWithMargins(excerptTextView, halfWidthSpec, 0, heightLimitSpec, MarginViewGroup.getChildHeight(imageAttributionTextView))
            }
            // The image view is not measured or given a foreground here; its visibility comes from
            // bind.
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, false, false)
                ShareUtil.setChameleonChecked(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                // Buttons share the header row with the title, separated by a start gap.
                getMarginParams(buttonsContainerView).setMarginsRelative(gap, 0, 0, 0)
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginViewGroup.getChildWidth(buttonsContainerView), heightMeasureSpec, 0)
                measureChildWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                // Excerpt height budget removes the header row and the attribution.
                val h = Math.max(MarginViewGroup.getChildHeight(buttonsContainerView), MarginViewGroup.getChildHeight(titleTextView)) + MarginViewGroup.getChildHeight(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, h)
            }
        }
        setMeasuredDimension(totalWidth, totalHeight)
    }

    /**
     * Reports only the mustFullBleed flag, not the arrangement onMeasure chose.
     */
    fun isFullBleed() = mustFullBleed
    /**
     * No index is ever reported as enabled.
     */
    fun isIndexEnabled(index: Int) = false
    /**
     * Only index 0 maps to a view, the flip button; any other index gives null.
     */
    fun getViewAt(index: Int): View? = when (index) {
        0 -> flipButton
        else -> null
    }

    override fun getView() = this
    override fun getItem() = feedItem

    /**
     * If either argument is null the call changes nothing, so the view keeps its previous content
     * and any earlier feedItem.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section != null && item != null) {
            feedItem = item
            // The item's language sets the direction of the whole card and of the title and
            // excerpt, which flips START and END in the layout passes.
            val textDirection = ShareUtil.getLayoutDirection(item.language)
            layoutDirection = textDirection
            titleTextView.layoutDirection = textDirection
            excerptTextView.layoutDirection = textDirection
            AppUtils.setTextOrHide(titleTextView, item.strippedTitle)
            // Falls back to the primary item's plain text when there is no stripped excerpt; the
            // excerpt is hidden when both are blank.
            var excerpt = item.getStrippedExcerptText() ?: item.getPrimaryItem().plainText
            if (!excerpt.isNullOrBlank()) {
                val followerCount = FollowerCountFormatter.getSubtitle(context, section, item, 0, false, true, true)
                if (!followerCount.isNullOrBlank()) {
                    // Example: subtitle "S" and excerpt "E" become "S • E"; a blank subtitle
                    // leaves the excerpt unchanged.
                    excerpt = "$followerCount \u2022 $excerpt"
                }
                excerptTextView.setText(excerpt, item.language)
                excerptTextView.visibility = VISIBLE
            } else {
                excerptTextView.visibility = GONE
            }

            val image = item.getAvailableImage()
            if (image != null) {
                // Up to four croppable images are shown; if there are none, the single available
                // image is used so the media group is never given an empty list.
                var images = item.getCroppableImages(4)
                if (images.isEmpty()) {
                    images = listOf(image)
                }
                imageView.setImages(images, clickListener, longClickListener)
                imageView.visibility = VISIBLE
                // The caption is upper-cased and hidden when the attribution is null.
                val attribution = item.imageAttribution?.uppercase()
                AppUtils.setTextOrHide(imageAttributionTextView, attribution)
            } else {
                imageView.visibility = GONE
                imageAttributionTextView.visibility = GONE
            }

            attributionView.bind(section, item)
            // The flip button shows only when the item allows link sharing.
            flipButton.visibility = if (item.canShareLink) VISIBLE else GONE
            // The listener is replaced on every bind and captures this call's item and section, so
            // the menu always acts on the latest bound post.
            overflowButton.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    FeedItemMenus.showOverflowMenu(ActivityUtils.getActivity(this@PostTabletItemView), overflowButton, item, section)
                }
            })
        }
    }

    /**
     * The cast fails with ClassCastException if a child's layout params are not margin params.
     */
    private fun getMarginParams(v: View) = v.layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Only index 0 reaches a view, so any other index is ignored.
     */
    fun setChildClickListener(index: Int, onClickListener: OnClickListener) {
        getViewAt(index)?.setOnClickListener(onClickListener)
    }

    /**
     * Chosen once per measure pass and then followed by onLayout; each value has a matching branch
     * in both passes.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
    }
}
