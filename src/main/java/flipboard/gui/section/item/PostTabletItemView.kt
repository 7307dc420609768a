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
import flipboard.gui.MarginViewGroup.LayoutHelper
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.setMarginsRelative
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.util.ShareUtil
import app.DimensionUtil
import app.R

/**
 * Post item for tablet version of app.
 */
class PostTabletItemView(context: Context) : MarginViewGroup(context), ItemContainer {
    private val excerptTextView by ViewBindings.bindView<FLStaticTextView>(this, R.id.item_post_tablet_excerpt)
    private val imageView by ViewBindings.bindView<FLMediaViewGroup>(this, R.id.item_post_tablet_image)
    private val imageAttributionTextView by ViewBindings.bindView<TextView>(this, R.id.item_post_tablet_image_attribution)
    private val titleTextView by ViewBindings.bindView<TextView>(this, R.id.item_post_tablet_title)
    private val buttonsContainerView by ViewBindings.bindView<ViewGroup>(this, R.id.item_post_tablet_buttons_container)
    private val flipButton by ViewBindings.bindView<FLChameleonImageView>(this, R.id.item_post_tablet_flip_button)
    private val overflowButton by ViewBindings.bindView<FLChameleonImageView>(this, R.id.item_post_tablet_overflow_button)
    private val attributionView by ViewBindings.bindView<AttributionTablet>(this, R.id.item_post_tablet_attribution)

    private val gap by ViewBindings.bindDimen(this, R.dimen.item_space_mini)
    private val colorTitle by ViewBindings.bindColor(this, R.color.black)
    private val colorTitleInverted by ViewBindings.bindColor(this, R.color.white)

    private val clickListener = ClickForwarder(this)
    private val longClickListener = LongClickForwarder(this)
    var mustFullBleed = false // Forces the full-bleed image layouts
    var oneUp = false
    private lateinit var feedItem: FeedItem
    private var imageLayout = ImageLayout.NO_IMAGE

    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        clipToPadding = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val usableWidth = right - left - paddingRight
        val usableHeight = bottom - top - paddingBottom
        when (imageLayout) {
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // Title
                var y = paddingTop
                y += LayoutHelper.layoutFromTop(titleTextView, y, paddingLeft, usableWidth, Gravity.START)
                // Attribution
                y += LayoutHelper.layoutFromTop(attributionView, y, paddingLeft, usableWidth, Gravity.START)
                // Excerpt
                LayoutHelper.layoutFromTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.START)
                // Image
                LayoutHelper.layoutFromTop(imageView, paddingTop, paddingLeft, usableWidth, Gravity.END)
                // ImageAttribution
                LayoutHelper.layoutFromBottom(imageAttributionTextView, usableHeight, paddingLeft, usableWidth, Gravity.END)
                // Buttons
                LayoutHelper.layoutFromTop(buttonsContainerView, paddingTop, paddingLeft, usableWidth, Gravity.END)
            }
            ImageLayout.IMAGE_RIGHT -> {
                // Header
                var y = paddingTop
                y += Math.max(
                        LayoutHelper.layoutFromTop(titleTextView, y, paddingLeft, usableWidth, Gravity.START),
                        LayoutHelper.layoutFromTop(buttonsContainerView, y, paddingLeft, usableWidth, Gravity.END))
                // Attribution
                y += LayoutHelper.layoutFromTop(attributionView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Excerpt
                LayoutHelper.layoutFromTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Image
                val imageY = y + LayoutHelper.layoutFromTop(imageView, y, paddingLeft, usableWidth, Gravity.END)
                // Image Attribution caption
                LayoutHelper.layoutFromTop(imageAttributionTextView, imageY, paddingLeft, usableWidth, Gravity.END)
            }
            ImageLayout.IMAGE_TOP -> {
                // Image
                var y = paddingTop
                y += LayoutHelper.layoutFromTop(imageView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // ImageAttribution
                y += LayoutHelper.layoutFromTop(imageAttributionTextView, y, paddingLeft, usableWidth, Gravity.END)
                // Header
                y += Math.max(
                        LayoutHelper.layoutFromTop(titleTextView, y, paddingLeft, usableWidth, Gravity.START),
                        LayoutHelper.layoutFromTop(buttonsContainerView, y, paddingLeft, usableWidth, Gravity.END))
                // Attribution
                y += LayoutHelper.layoutFromTop(attributionView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Excerpt
                LayoutHelper.layoutFromTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.FULL_BLEED, ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                when (imageLayout) {
                    ImageLayout.FULL_BLEED -> {
                        // Attribution and buttons
                        val dy = Math.max(
                                LayoutHelper.layoutFromBottom(attributionView, imageHeight, paddingLeft, usableWidth, Gravity.START),
                                LayoutHelper.layoutFromBottom(buttonsContainerView, imageHeight, paddingLeft, usableWidth, Gravity.END))
                        // Title
                        LayoutHelper.layoutFromBottom(titleTextView, imageHeight - dy, paddingLeft, usableWidth, Gravity.START)
                        // Image caption
                        val y = imageHeight + LayoutHelper.layoutFromTop(imageAttributionTextView, imageHeight, paddingLeft, usableWidth, Gravity.END)
                        // Excerpt
                        LayoutHelper.layoutFromTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                    }
                    ImageLayout.FULL_BLEED_ONE_UP -> {
                        // Buttons
                        LayoutHelper.layoutFromBottom(buttonsContainerView, imageHeight, paddingLeft, usableWidth, Gravity.END)
                        // Title
                        var y = imageHeight + LayoutHelper.layoutFromTop(titleTextView, imageHeight, paddingLeft, usableWidth, Gravity.START)
                        // Attribution
                        LayoutHelper.layoutFromTop(attributionView, y, paddingLeft, usableWidth, Gravity.START)
                        // Image caption
                        y = imageHeight + LayoutHelper.layoutFromTop(imageAttributionTextView, imageHeight, paddingLeft, usableWidth, Gravity.END)
                        // Excerpt
                        LayoutHelper.layoutFromTop(excerptTextView, y, paddingLeft, usableWidth, Gravity.END)
                    }
                    else -> {
                    }
                }
            }
            ImageLayout.NO_IMAGE -> {
                // Title
                var h = paddingTop
                h += Math.max(
                        LayoutHelper.layoutFromTop(titleTextView, h, paddingLeft, usableWidth, Gravity.START),
                        LayoutHelper.layoutFromTop(buttonsContainerView, h, paddingLeft, usableWidth, Gravity.END))
                // Attribution
                h += LayoutHelper.layoutFromTop(attributionView, h, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
                // Excerpt
                LayoutHelper.layoutFromTop(excerptTextView, h, paddingLeft, usableWidth, Gravity.CENTER_HORIZONTAL)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = MeasureSpec.getSize(heightMeasureSpec)
        val usableWidth = totalWidth - paddingLeft - paddingRight
        val usableHeight = totalHeight - paddingTop - paddingBottom
        val widthDP = usableWidth / resources.displayMetrics.density
        val heightDP = usableHeight / resources.displayMetrics.density
        val titleCharCount = titleTextView.text.length
        val titleTextResource =
                if (widthDP < 300 || heightDP < 271 || titleCharCount > 100) {
                    R.dimen.section_post_title_small_tablet
                } else if (widthDP > 500 && heightDP > 271 && titleCharCount < 60) {
                    R.dimen.section_post_title_large
                } else {
                    R.dimen.section_post_title_normal_tablet
                }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextResource).toFloat())
        val image = getItem().availableImage
        val imageLayout = when {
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
                val isLandscapePhone = run {
                    val aspectRatio = usableWidth.toFloat() / usableHeight
                    val imageAspectRatio = imageWidth.toFloat() / imageHeight
                    aspectRatio / imageAspectRatio > 2
                }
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
        getMarginParams(titleTextView).setMargins(0, 0, 0, 0)
        getMarginParams(excerptTextView).setMargins(0, 0, 0, 0)
        getMarginParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        when (imageLayout) {
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, true, false)
                ShareUtil.setChameleonChecked(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)
                setMarginsRelative(getMarginParams(buttonsContainerView), 0, gap, gap, 0)

                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val textAndImageWidthSpec = MeasureSpec.makeMeasureSpec((usableWidth - gap) / 2, MeasureSpec.AT_MOST)
                val textAndImageHeightSpec = MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST)
                // First measure the image caption without constraining its width to the image
                LayoutHelper.measure(imageAttributionTextView, textAndImageWidthSpec, textAndImageHeightSpec)
                LayoutHelper.measureWithUsed(imageView, textAndImageWidthSpec, 0, textAndImageHeightSpec, LayoutHelper.heightWithMargins(imageAttributionTextView))
                // Make the caption only as wide as the image below it
                val finalImageWidth = LayoutHelper.widthWithMargins(imageView)
                LayoutHelper.measure(imageAttributionTextView, MeasureSpec.makeMeasureSpec(finalImageWidth, MeasureSpec.AT_MOST), textAndImageHeightSpec)

                // Measure without constraining usable height
                val headerHeight = finalImageWidth + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, headerHeight, heightMeasureSpec, 0)
                measureChildWithMargins(titleTextView, widthMeasureSpec, headerHeight, heightMeasureSpec, LayoutHelper.heightWithMargins(attributionView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, headerHeight, heightMeasureSpec, LayoutHelper.heightWithMargins(attributionView) + LayoutHelper.heightWithMargins(titleTextView))
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, false, false)
                ShareUtil.setChameleonChecked(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                setMarginsRelative(getMarginParams(buttonsContainerView), gap, 0, 0, 0)

                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, LayoutHelper.widthWithMargins(buttonsContainerView), heightMeasureSpec, LayoutHelper.heightWithMargins(attributionView))
                val textHeight = LayoutHelper.heightWithMargins(attributionView) + Math.max(LayoutHelper.heightWithMargins(buttonsContainerView), LayoutHelper.heightWithMargins(titleTextView))

                var imageContainerWidth = (usableWidth - gap) / 2
                var imageContainerHeight = usableHeight - textHeight
                if (image!!.aspectRatio() >= imageContainerWidth.toFloat() / imageContainerHeight.toFloat()) {
                    imageContainerHeight = (imageContainerWidth / image.aspectRatio()).toInt()
                } else {
                    imageContainerWidth = (imageContainerHeight * image.aspectRatio()).toInt()
                    if (imageContainerWidth < 120) {
                        // Don't show the image if it can't take up a decent amount of horizontal space
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                LayoutHelper.measure(imageView, MeasureSpec.makeMeasureSpec(imageContainerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageContainerHeight, MeasureSpec.EXACTLY))

                // Measure image attribution and excerpt
                val imageWidth = LayoutHelper.widthWithMargins(imageView)
                val imageHeight = LayoutHelper.heightWithMargins(imageView)
                LayoutHelper.measureWithUsed(imageAttributionTextView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST), textHeight + imageHeight)

                // Excerpt between the header and image-attribution avoiding the image
                excerptTextView.setExcludedArea(FLStaticTextView.Corner.TOP_RIGHT, usableWidth - (gap + imageWidth), imageHeight + LayoutHelper.heightWithMargins(imageAttributionTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, textHeight)
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, false, false)
                ShareUtil.setChameleonChecked(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                getMarginParams(titleTextView).topMargin = gap
                setMarginsRelative(getMarginParams(buttonsContainerView), gap, gap, 0, 0)

                // Image
                val heightLimit = usableHeight * 3 / 5
                LayoutHelper.measure(imageView, MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightLimit, MeasureSpec.AT_MOST))

                // Measure without constraining usable height
                measureWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var h = LayoutHelper.heightWithMargins(imageView) + LayoutHelper.heightWithMargins(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, h)
                h += LayoutHelper.heightWithMargins(attributionView)

                // Header
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, LayoutHelper.widthWithMargins(buttonsContainerView), heightMeasureSpec, h)
                h += Math.max(LayoutHelper.heightWithMargins(buttonsContainerView), LayoutHelper.heightWithMargins(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, h)
            }
            ImageLayout.FULL_BLEED -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(true)
                ShareUtil.setChameleonChecked(flipButton, true, false)
                ShareUtil.setChameleonChecked(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                getMarginParams(excerptTextView).topMargin = gap
                setMarginsRelative(getMarginParams(buttonsContainerView), gap, 0, 0, gap)

                // Image
                LayoutHelper.measure(imageView, MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight * 4 / 5, MeasureSpec.AT_MOST))
                measureWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val h = LayoutHelper.heightWithMargins(imageView) + LayoutHelper.heightWithMargins(imageAttributionTextView)

                // Excerpt
                LayoutHelper.measureWithUsed(excerptTextView, MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), 0, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST), h + paddingBottom)

                // Header
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, LayoutHelper.widthWithMargins(buttonsContainerView), heightMeasureSpec, 0)
                measureWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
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
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                val halfWidth = (usableWidth - gap) / 2
                val halfWidthSpec = MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.EXACTLY)
                var h = 0
                LayoutHelper.measure(attributionView, halfWidthSpec, heightMeasureSpec)
                h += LayoutHelper.heightWithMargins(attributionView)
                LayoutHelper.measureWithUsed(titleTextView, halfWidthSpec, 0, heightMeasureSpec, h)
                h += LayoutHelper.heightWithMargins(titleTextView)

                // Image
                LayoutHelper.measureWithUsed(imageView, MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), 0, heightMeasureSpec, h)
                val heightLimit = totalHeight - LayoutHelper.heightWithMargins(imageView) - paddingBottom
                val heightLimitSpec = MeasureSpec.makeMeasureSpec(heightLimit, MeasureSpec.AT_MOST)
                LayoutHelper.measure(imageAttributionTextView, halfWidthSpec, heightLimitSpec)
                LayoutHelper.measureWithUsed(excerptTextView, halfWidthSpec, 0, heightLimitSpec, LayoutHelper.heightWithMargins(imageAttributionTextView))
            }
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                ShareUtil.setChameleonChecked(flipButton, false, false)
                ShareUtil.setChameleonChecked(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                setMarginsRelative(getMarginParams(buttonsContainerView), gap, 0, 0, 0)
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, LayoutHelper.widthWithMargins(buttonsContainerView), heightMeasureSpec, 0)
                measureWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                val h = Math.max(LayoutHelper.heightWithMargins(buttonsContainerView), LayoutHelper.heightWithMargins(titleTextView)) + LayoutHelper.heightWithMargins(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, h)
            }
        }
        setMeasuredDimension(totalWidth, totalHeight)
    }

    override fun isFullBleed() = mustFullBleed
    override fun isIndexEnabled(index: Int) = false
    fun getViewAt(index: Int): View? = when (index) {
        0 -> flipButton
        else -> null
    }

    override fun getView() = this
    override fun getItem() = feedItem

    override fun bind(section: Section?, item: FeedItem?) {
        if (section != null && item != null) {
            feedItem = item
            val textDirection = ShareUtil.getTextDirection(item.language)
            layoutDirection = textDirection
            titleTextView.layoutDirection = textDirection
            excerptTextView.layoutDirection = textDirection
            DimensionUtil.AppUtils.setText(titleTextView, item.getStrippedTitle())
            var excerpt = item.getStrippedExcerptText() ?: item.primaryItem.getPlainText()
            if (!excerpt.isNullOrBlank()) {
                val followerCount = FollowerCountFormatter.format(section, item)
                if (!followerCount.isNullOrBlank()) {
                    excerpt = "$followerCount \u2022 $excerpt"
                }
                excerptTextView.setText(excerpt, item.language)
                excerptTextView.visibility = VISIBLE
            } else {
                excerptTextView.visibility = GONE
            }

            val image = item.availableImage
            if (image != null) {
                var images = item.getCroppableImages(4)
                if (images.isEmpty()) {
                    images = listOf(image)
                }
                imageView.setImages(images, clickListener, longClickListener)
                imageView.visibility = VISIBLE
                val attribution = item.imageAttribution?.toUpperCase()
                DimensionUtil.AppUtils.setText(imageAttributionTextView, attribution)
            } else {
                imageView.visibility = GONE
                imageAttributionTextView.visibility = GONE
            }

            attributionView.bind(section, item)
            flipButton.visibility = if (item.canShareLink) VISIBLE else GONE
            overflowButton.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    FeedItemMenus.showOverflowMenu(ActivityUtils.getActivity(this@PostTabletItemView), overflowButton, item, section)
                }
            })
        }
    }

    private fun getMarginParams(v: View) = v.layoutParams as ViewGroup.MarginLayoutParams

    override fun setChildClickListener(index: Int, onClickListener: OnClickListener) {
        getViewAt(index)?.setOnClickListener(onClickListener)
    }

    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
    }
}
