/*
 * Renders one feed post as a card with a title, excerpt, topic tag, publisher line, image or
 * inline video and bottom controls, choosing one of four arrangements to fit the space it is
 * given. bind fills the children from a FeedItem and Section and decides whether video or image is
 * shown. onMeasure then picks the layout once, through LayoutChooser, hides what does not fit and
 * sizes the rest. onLayout places the children with the same per-layout order. bind must run
 * before the first measure, because onMeasure and the layout setter read feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.R
import app.util.AppUtils
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SimilarArticles
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.VideoTypeResolver
import flipboard.util.activity

private typealias Layout2 = PostItemPhone.CommonLayout

/**
 * Child views are found by id in item_post_phone, which init inflates into this group, so the
 * bound properties are only valid after inflation.
 */
class PostItemView(context: Context) : MarginViewGroup(context), ItemContainer, CarouselPage, PostItemPhone {
    private val topicTagView: TopicTagView by bindView(this, R.id.item_post_topic_tag)
    private val titleView: FLStaticTextView by bindView(this, R.id.item_post_title)
    private val excerptView: FLStaticTextView by bindView(this, R.id.item_post_excerpt)
    private val publisherAttributionView: AttributionPublisher by bindView(this, R.id.item_post_publisher)
    private val imageView: FLMediaViewGroup by bindView(this, R.id.item_post_image)
    private val imageAttributionView: TextView by bindView(this, R.id.item_post_image_attribution)
    private val videoView: FLFlippableVideoView by bindView(this, R.id.item_post_video)
    private val videoIconView: ImageView by bindView(this, R.id.item_post_video_indicator)
    private val itemActionBar: ItemActionBar by bindView(this, R.id.item_post_item_action_bar)
    private val smallAttributionView: AttributionSmall by bindView(this, R.id.item_post_attribution_small)
    private val itemSpace by bindDimen(R.dimen.item_space)
    /**
     * The same two listener instances are passed to every image set in loadImages, so image taps
     * and long presses are routed through this view.
     */
    private val clickListener: OnClickListener = ClickForwardListener(this)
    private val longClickListener: OnLongClickListener = ForwardLongClickListener(this)

    /**
     * The getter returns true only when both this flag and the global autoplay setting are on, so
     * callers may set it freely and the effective value still follows the setting.
     */
    var allowAutoPlay: Boolean = false
        get() = field && VideoTypeResolver.isAutoplayEnabled()
    private lateinit var feedItem: FeedItem
    /**
     * Set to true only by the layout setter and never cleared in this class, so once a layout is
     * assigned or chosen, later measures and binds reuse it instead of calling LayoutChooser
     * again.
     */
    private var layoutSet: Boolean = false
    override var layout: Layout2 = Layout2.NO_IMAGE
        set(value) {
            field = value
            layoutSet = true
            // Full bleed puts text over the image, so the media gets a darkening foreground and
            // the text controls switch to their inverted look.
            val hasFullBleed = value == Layout2.FULL_BLEED
            if (hasFullBleed) {
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }

            excerptView.visibility = if (hasFullBleed) GONE else VISIBLE
            // Only controls that onMeasure left visible are restyled, since hidden ones get no
            // draw.
            if (smallAttributionView.visibility != GONE) {
                smallAttributionView.setInverted(hasFullBleed)
            }
            if (itemActionBar.visibility != GONE) {
                itemActionBar.setInverted(hasFullBleed)
            }
            if (publisherAttributionView.visibility != GONE) {
                publisherAttributionView.setInverted(hasFullBleed)
            }

            val textColor = if (hasFullBleed) {
                R.color.white
            } else {
                R.color.black
            }
            titleView.setTextColor(AppUtils.getColor(context, textColor))
            // With logging on, a title whose item has a more-stories section link with a non-blank
            // remote id is shown in brand red, overriding the black or white chosen above.
            if (SimilarArticles.loggingEnabled) {
                val sectionLink = feedItem.moreStoriesUserSectionLink
                if (sectionLink != null && !sectionLink.remoteid.isNullOrBlank()) {
                    titleView.setTextColor(AppUtils.getColor(context, R.color.brand_red))
                }
            }
            // Only IMAGE_RIGHT wraps the excerpt around the image, so every other layout resets
            // the text layout to plain flow.
            if (value != Layout2.IMAGE_RIGHT) {
                excerptView.setTextLayout(null, 0, 0)
            }
            imageOrVideoView.visibility = if (value == Layout2.NO_IMAGE) GONE else VISIBLE
            requestLayout()
        }
    private var bleedOffset: Int = 0
    var mustFullBleed: Boolean = false
        set(mustFullBleed) {
            field = mustFullBleed
        }
    /**
     * Full bleed always starts at the top edge, whatever offset setBleedOffset supplied; the other
     * layouts shift their content down by bleedOffset.
     */
    private val fullBleedOffset: Int
        get() = if (layout == Layout2.FULL_BLEED) 0 else bleedOffset
    var canFullBleed: Boolean = false
        set(canFullBleed) {
            field = canFullBleed
        }
    private var isGalleryPost: Boolean = false
    private var layoutDirection: Int = 0

    /**
     * When nonzero, this forces the media width in IMAGE_RIGHT. Each IMAGE_RIGHT measure writes
     * the measured media width back here, so later measures reuse that width.
     */
    override var commonImageWidth: Int = 0
    private val imageOrVideoView: View
        get() = if (videoView.visibility == VISIBLE) {
            videoView
        } else {
            imageView
        }
    override fun getView(): PostItemView = this
    override fun getItem(): FeedItem = this.feedItem

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * Hides the play indicator when it would cover more than 80% of the media in either axis. For
     * example, with 200x150 media an icon 170 wide exceeds 160 and is hidden. It compares measured
     * sizes, so both views must be measured first.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == GONE) return
        val imageOrVideoViewMeasuredWidth = this.imageOrVideoView.measuredWidth
        val imageOrVideoViewMeasuredHeight = this.imageOrVideoView.measuredHeight
        val videoIconViewMeasuredWidth = videoIconView.measuredWidth
        val videoIconViewMeasuredHeight = videoIconView.measuredHeight
        if (videoIconViewMeasuredWidth > 0.8f * imageOrVideoViewMeasuredWidth || videoIconViewMeasuredHeight > 0.8f * imageOrVideoViewMeasuredHeight) {
            videoIconView.visibility = GONE
        }
    }

    init {
        inflate(context, R.layout.item_post_phone, this)
    }

    /**
     * A gallery post passes 4 to getCroppableImages, while other posts use the single available
     * image. An empty result leaves imageView untouched.
     */
    private fun loadImages() {
        val images = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            listOfNotNull(feedItem.getAvailableImage())
        }
        if (images.isNotEmpty()) {
            imageView.setImages(images, clickListener, longClickListener)
        }
    }

    /**
     * Null section or item makes the call a no-op, leaving feedItem as it was. bleedOffset is
     * reset to 0 on each bind, so an offset must be reapplied after rebinding.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section == null || item == null) return

        feedItem = item
        bleedOffset = 0

        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                SocialActions.openComments(item, section, activity(), "layout_button", false)
            }
        })
        itemActionBar.bind(section, item)
        publisherAttributionView.bind(section, item)

        // Text direction follows the item's language, and onLayout and onMeasure read the stored
        // value to put the side image on the left for RTL.
        layoutDirection = ShareUtil.getLayoutDirection(item.language)
        imageAttributionView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection

        val title = item.strippedTitle
        if (!title.isNullOrBlank()) {
            titleView.setText(title, item.language)
            titleView.visibility = VISIBLE
        } else {
            titleView.visibility = GONE
        }

        // Section items show their description, while other items show the stripped excerpt. A
        // null or blank result hides the excerpt.
        val description = if (item.isSection) {
            item.description
        } else {
            item.getStrippedExcerptText()
        }

        if (!description.isNullOrBlank()) {
            excerptView.setText(description, item.language)
            excerptView.visibility = VISIBLE
        } else {
            excerptView.visibility = GONE
        }

        val topicSectionLink = item.topicSectionLink
        // The tag is shown only when the topic link has a non-blank title, which also means the
        // link itself is non-null.
        if (!topicSectionLink?.title.isNullOrBlank()) {
            topicSectionLink?.let {
                topicTagView.bind(section, item, it)
            }
            topicTagView.visibility = VISIBLE
        } else {
            topicTagView.visibility = GONE
        }

        topicTagView.isSelected = true

        // Inline video replaces the image only when an H.264 item exists and autoplay is
        // effectively allowed. Otherwise the image path runs, and with no image the image and its
        // attribution are both hidden.
        val videoItem: FeedItem? = item.inlineH264VideoItem
        if (videoItem != null && allowAutoPlay) {
            imageView.visibility = GONE
            videoView.visibility = VISIBLE

            // The clip URL is preferred, and h264URL is used only when videoClipURL is null.
            videoView.setVideoUrl(videoItem.videoClipURL ?: videoItem.h264URL)
            // A zero video dimension falls back to the original size of the item's image. If there
            // is no image either, no size is set.
            if (videoItem.width == 0 || videoItem.height == 0) {
                item.getAvailableImage()?.let {
                    videoView.setVideoSize(it.original_width, it.original_height)
                }
            } else {
                videoView.setVideoSize(videoItem.width, videoItem.height)
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = GONE
            if (item.getAvailableImage() != null) {
                imageView.visibility = VISIBLE
                AppUtils.setTextOrHide(imageAttributionView, item.imageAttribution?.uppercase())
                loadImages()
            } else {
                imageView.visibility = GONE
                imageAttributionView.visibility = GONE
            }
        }

        // The indicator is shown for either H.264 or YouTube video, even when the image path was
        // taken above. The listener receives both the autoplay video item, which may be null, and
        // the video item for the indicator.
        val inlineH264OrYoutubeVideoItem = item.inlineH264OrYoutubeVideoItem
        if (inlineH264OrYoutubeVideoItem != null) {
            videoIconView.visibility = VISIBLE
            videoIconView.setOnClickListener(VideoClickListener(this, item, section, videoItem, inlineH264OrYoutubeVideoItem))
        } else {
            videoIconView.visibility = GONE
            videoIconView.setOnClickListener(null)
        }
    }

    /**
     * Positions follow the layout chosen in onMeasure. remainingHeight starts as the view height
     * minus the values layoutBottom returns for the two bottom controls, so text in full bleed and
     * the side image in IMAGE_RIGHT stop above them.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val bleedOffset = fullBleedOffset
        val width = right - left
        val height = bottom - top
        val minimumItemHeight = height
        // Reserve bottom area for bottom-aligned attribution/actions
        var remainingHeight = ((height - layoutBottom(smallAttributionView, minimumItemHeight, 0, width, Gravity.CENTER)
                - layoutBottom(itemActionBar, minimumItemHeight, 0, width, Gravity.CENTER)))
        when (layout) {
            Layout2.FULL_BLEED -> {
                // Image fills the whole view
                layoutCentered(imageOrVideoView, 0, bleedOffset, width, height)
                // The play indicator is centered on the media bounds just assigned, so it must
                // follow the media placement. The same holds in the other image layouts.
                layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // Draw text bottom-aligned
                remainingHeight = remainingHeight - layoutBottom(publisherAttributionView, remainingHeight, 0, width, Gravity.START)
                remainingHeight = remainingHeight - layoutBottom(titleView, remainingHeight, 0, width, Gravity.START)
                layoutBottom(topicTagView, remainingHeight, 0, width, Gravity.START)
                // Image attribution at the bottom end
                layoutBottom(imageAttributionView, minimumItemHeight, 0, width, Gravity.END)
            }

            Layout2.IMAGE_TOP -> {
                // Center image
                var y = bleedOffset
                // y advances past the media, so the topic tag below is bottom-aligned to the
                // media's lower edge and sits over the image, while the rest stacks downward under
                // it.
                y += layoutTop(imageOrVideoView, y, 0, width, Gravity.CENTER)
                layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // Left align text and controls
                layoutBottom(topicTagView, y, 0, width, Gravity.START)
                y += layoutTop(imageAttributionView, y, 0, width, Gravity.END)
                y += layoutTop(titleView, y, 0, width, Gravity.START)
                y += layoutTop(publisherAttributionView, y, 0, width, Gravity.START)
                layoutTop(excerptView, y, 0, width, Gravity.START)
            }

            Layout2.IMAGE_RIGHT -> {
                // Left align text and controls
                var y = bleedOffset
                y += layoutTop(topicTagView, y, 0, width, Gravity.START)
                y += layoutTop(titleView, y, 0, width, Gravity.START)
                // Align image and caption to the left or right based on RTL/LTR
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // Align image and caption to left
                    layoutLeft(imageOrVideoView, 0, y, remainingHeight, Gravity.TOP)
                } else {
                    // Align image and caption to right
                    layoutRight(imageOrVideoView, width, y, remainingHeight, Gravity.TOP)
                }
                layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The caption sits under the media, at the media's height plus y and aligned to
                // the end edge.
                layoutTop(imageAttributionView, getChildHeight(imageOrVideoView) + y, 0, width, Gravity.END)
                y += layoutTop(publisherAttributionView, y, 0, width, Gravity.START)
                layoutTop(excerptView, y, 0, width, Gravity.START)
            }

            Layout2.NO_IMAGE -> {
                // Left align text and controls
                var y = bleedOffset
                y += layoutTop(topicTagView, y, 0, width, Gravity.START)
                y += layoutTop(titleView, y, 0, width, Gravity.START)
                y += layoutTop(publisherAttributionView, y, 0, width, Gravity.START)
                layoutTop(excerptView, y, 0, width, Gravity.START)
            }
        }
    }

    /**
     * The view always takes the full size from the specs. Bottom controls are measured first, then
     * the layout is chosen if not yet set, then each layout measures its children in top-to-bottom
     * order while tracking usedHeight and dropping children that do not fit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(maxWidth, maxHeight)

        val context = activity()
        val resources = context.resources
        val density = resources.displayMetrics.density
        val maxDpWidth = maxWidth / density
        val maxDpHeight = maxHeight / density

        val bleedOffset = fullBleedOffset
        val imageBottomMargin = (100f * density).toInt()

        val titleLength = titleView.text.length
        val image = feedItem.getAvailableImage()
        val imageWidth = image?.original_width ?: 0
        val imageHeight = image?.original_height ?: 0

        // The casts assume these children carry margin layout params. The margins set below feed
        // into measureChildWithMargins and the layout calls.
        val imageViewLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val topicTagViewLayoutParams = topicTagView.layoutParams as ViewGroup.MarginLayoutParams

        // Measure bottom-aligned controls first
        val isLarge = !(maxDpHeight <= 180 || maxDpWidth <= 220)
        // Even a large cell drops the action bar when the item has action-bar attribution and the
        // height is at most 200dp. The publisher line is shown only together with the action bar
        // and only when it has text.
        val needActionBar = isLarge && !(item.hasItemActionBarAttribution() && maxDpHeight <= 200)
        itemActionBar.visibility = if (needActionBar) VISIBLE else GONE
        smallAttributionView.visibility = if (!needActionBar && smallAttributionView.hasAttribution()) VISIBLE else GONE
        publisherAttributionView.visibility = if (needActionBar && publisherAttributionView.text.isNotEmpty()) VISIBLE else GONE
        measureChildWithMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // Height already taken by the offset and the bottom-aligned controls
        var usedHeight = bleedOffset + (getChildHeight(itemActionBar) + getChildHeight(smallAttributionView))

        if (!layoutSet) {
            // A gallery needs 200dp of free space after the bottom controls and a 100dp margin. At
            // density 2 with maxHeight 900, usedHeight 150 and margin 200, 550px remain against
            // the required 400, so the gallery stays. Otherwise the post falls back to a single
            // image before the layout is chosen.
            if (isGalleryPost) {
                val emptySpaceBelow = (200 * density).toInt()
                val emptySpaceRemaining = maxHeight - usedHeight - imageBottomMargin
                if (emptySpaceRemaining < emptySpaceBelow) {
                    setIsGalleryPost(false)
                    loadImages()
                }
            }
            // Choose layout based on image metadata
            layout = LayoutChooser.chooseLayout(maxWidth, maxHeight - usedHeight, maxHeight, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        when (layout) {
            Layout2.FULL_BLEED -> {
                topicTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getChildHeight(topicTagView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += getChildHeight(publisherAttributionView)

                // Full bleed gives the media the whole view with no margins. The title is sized
                // against the space left after the tag and publisher, and the image attribution is
                // measured freely, since onLayout pins it to the bottom end.
                imageViewLayoutParams.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )
                hideOversizedVideoIcon()

                fitTitleText(maxDpWidth, maxDpHeight, maxWidth, titleLength, maxHeight - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                measureChildWithMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }

            Layout2.IMAGE_TOP -> {
                topicTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getChildHeight(imageAttributionView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += getChildHeight(publisherAttributionView)
                imageViewLayoutParams.setMargins(0, 0, 0, 0)

                // A gallery keeps imageBottomMargin free under its images. The AT_MOST spec lets
                // the media come out shorter than the space offered.
                val availableHeight = maxHeight - usedHeight
                val imageViewHeight = if (isGalleryPost) {
                    availableHeight - imageBottomMargin
                } else {
                    availableHeight
                }
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageViewHeight, MeasureSpec.AT_MOST))
                hideOversizedVideoIcon()
                usedHeight += getChildHeight(imageOrVideoView)
                fitTitleText(maxDpWidth, maxDpHeight, maxWidth, titleLength, maxHeight - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                // When the title gets no room, the publisher line is dropped and its height
                // returned, and the title is measured again with that space.
                if (titleView.measuredHeight == 0) {
                    usedHeight -= getChildHeight(publisherAttributionView)
                    publisherAttributionView.visibility = GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                }
                usedHeight += getChildHeight(titleView)

                val leftOverHeight = maxHeight - usedHeight
                // The excerpt is kept only if strictly more than minLines lines fit. For example,
                // with lineHeight 40 and minLines 2, leftOverHeight must exceed 80.
                val hasEnoughSpaceForExcerpt = leftOverHeight > excerptView.lineHeight * excerptView.minLines
                if (hasEnoughSpaceForExcerpt) {
                    excerptView.setTextLayout(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                } else {
                    excerptView.visibility = GONE
                }
            }

            Layout2.IMAGE_RIGHT -> {
                topicTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                usedHeight += getChildHeight(topicTagView)

                fitTitleText(maxDpWidth, maxDpHeight, maxWidth, titleLength, maxHeight - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)

                usedHeight += getChildHeight(titleView)

                // Right align image container, reserve space for small caption (no bleed under caption)
                if (layoutDirection == 1) {
                    // Align image and caption to left
                    imageViewLayoutParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    // Align image and caption to right
                    imageViewLayoutParams.setMargins(0, itemSpace, itemSpace, 0)
                }
                var imageViewHeight = maxHeight - usedHeight - imageViewLayoutParams.topMargin - imageViewLayoutParams.bottomMargin
                // The media starts at half of the width left after margins, and is narrowed when
                // that width at the image's aspect ratio would be taller than the space. For
                // example, with (720-16)/2=352 and a square image, the height would be 352; if
                // only 300 is available, the width drops to 300.
                var imageViewWidth = (maxWidth - imageViewLayoutParams.leftMargin - imageViewLayoutParams.rightMargin) / 2

                // If the width would cause the image to stick out of bounds, calculate the image width based on image height.
                if (imageViewWidth * imageHeight / imageWidth > imageViewHeight) {
                    imageViewWidth = imageWidth * imageViewHeight / imageHeight
                }
                if (commonImageWidth != 0) {
                    imageViewWidth = commonImageWidth
                }

                val leftWidth: Int
                // Media 100px wide or less is hidden along with its caption, and the text then
                // uses the full width. Otherwise the caption is measured at the media width and
                // its height is taken from the media's height bound.
                if (imageViewWidth > 100) {
                    measureChildWithMargins(
                        imageAttributionView,
                        MeasureSpec.makeMeasureSpec(imageViewWidth, MeasureSpec.AT_MOST),
                        0, heightMeasureSpec, usedHeight
                    )
                    imageViewHeight -= getChildHeight(imageAttributionView)
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(imageViewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageViewHeight, MeasureSpec.AT_MOST)
                    )
                    hideOversizedVideoIcon()
                    leftWidth = getChildWidth(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = GONE
                    imageAttributionView.visibility = GONE
                    leftWidth = 0
                }

                // The publisher line is narrowed by the media width, since it sits beside the
                // image.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, leftWidth, heightMeasureSpec, usedHeight)
                usedHeight += getChildHeight(publisherAttributionView)

                val leftOverHeight = maxHeight - usedHeight
                val hasEnoughSpaceForExcerpt = leftOverHeight > excerptView.lineHeight * excerptView.minLines
                if (hasEnoughSpaceForExcerpt) {
                    val excerptY = usedHeight
                    // The excerpt starts beside the media and flows under it. extraHeight is the
                    // part of the media and caption column not already covered by the publisher
                    // line, and the reduced width applies within that height.
                    val extraHeight = getChildHeight(imageOrVideoView) +
                            getChildHeight(imageAttributionView) -
                            getChildHeight(publisherAttributionView)

                    val layoutParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
                    excerptView.setTextLayout(FLStaticTextView.Alignment.TOP_RIGHT, maxWidth - leftWidth - layoutParams.leftMargin - layoutParams.rightMargin, extraHeight)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, excerptY)
                } else {
                    excerptView.visibility = GONE
                }
            }

            Layout2.NO_IMAGE -> {
                // Without an image the play indicator is always hidden, and the tag is measured
                // last so it can be dropped first.
                videoIconView.visibility = GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += getChildHeight(publisherAttributionView)

                fitTitleText(maxDpWidth, maxDpHeight, maxWidth, titleLength, maxHeight - usedHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)

                usedHeight += getChildHeight(titleView)

                topicTagViewLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val topicTagViewHeight = getChildHeight(topicTagView)

                usedHeight += topicTagViewHeight
                // If the tag pushes the total past the view height, it is hidden and its height
                // given back.
                if (usedHeight > maxHeight) {
                    topicTagView.visibility = GONE
                    usedHeight -= topicTagViewHeight
                }

                val leftOverHeight = maxHeight - usedHeight

                if (leftOverHeight > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setTextLayout(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                } else {
                    // When the excerpt does not fit, it can still be kept by giving up a visible
                    // tag, provided the space left plus the tag's height exceeds minLines lines.
                    // Otherwise the excerpt is hidden and the tag kept.
                    val topicTagViewSpace = excerptView.lineHeight * excerptView.minLines
                    if (topicTagView.visibility == VISIBLE && leftOverHeight + topicTagViewHeight > topicTagViewSpace) {
                        topicTagView.visibility = GONE
                        excerptView.setTextLayout(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    } else {
                        excerptView.visibility = GONE
                    }
                }
            }
        }
    }

    /**
     * Always returns true. The offset applies to every layout except full bleed, and bind resets
     * it to 0.
     */
    fun setBleedOffset(offset: Int): Boolean {
        this.bleedOffset = offset
        return true
    }

    fun isFullBleed(): Boolean = layout == Layout2.FULL_BLEED

    fun setActionClickListener(index: Int, listener: OnClickListener?) {
        // Only index 0 is wired, on both the action bar and the small attribution, since either
        // may be the visible one. Other indexes are ignored.
        if (index == 0) {
            itemActionBar.getActionView(index)?.setOnClickListener(listener)
            smallAttributionView.getActionView(index)?.setOnClickListener(listener)
        }
    }

    /**
     * Attempts to fit title text within boundaries.
     * @param maxDpWidth: Width in DP.
     * @param maxDpHeight: Available height in DP.
     * @param maxWidth: Max width for title text in pixels.
     * @param titleLength: Length of title.
     * @param availableSpace: Available height in pixels for title text.
     */
    private fun fitTitleText(maxDpWidth: Float, maxDpHeight: Float, maxWidth: Int, titleLength: Int, availableSpace: Int) {
        // The starting size depends on the cell: at least 230dp wide and 130dp tall gives
        // small_phone below 370dp height, and normal_phone at 370dp or more. Smaller cells get
        // tiny directly.
        var textSize = when {
            maxDpWidth >= 230 && maxDpHeight >= 130 -> {
                if (maxDpHeight < 370) {
                    R.dimen.section_post_title_small_phone
                } else {
                    R.dimen.section_post_title_normal_phone
                }
            }
            else -> R.dimen.section_post_title_tiny
        }

        var titleSize = activity().resources.getDimensionPixelSize(textSize)
        val layoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        val maxTitleWidth = maxWidth - layoutParams.leftMargin - layoutParams.rightMargin

        // The size steps down one level at a time, normal to small to tiny, until fitsWithinLines
        // accepts it. Tiny is applied even if it still does not fit, so the loop always ends. For
        // example, a 360x300dp cell starts at small_phone and can only fall to tiny.
        while (textSize != R.dimen.section_post_title_tiny
                && !FLTextUtil.fitsWithinLines(1.8, maxTitleWidth, availableSpace, titleLength, titleView.maxLines, titleSize, titleView.lineSpacing)) {
            when (textSize) {
                R.dimen.section_post_title_normal_phone -> textSize = R.dimen.section_post_title_small_phone
                R.dimen.section_post_title_small_phone -> textSize = R.dimen.section_post_title_tiny
            }
            titleSize = activity().resources.getDimensionPixelSize(textSize)
        }
        titleView.setTextSizeInPx(0, activity().resources.getDimensionPixelSize(textSize))
    }

    /**
     * Video is driven only when it is the shown media and autoplay is effectively on, so
     * activating the page plays it and deactivating pauses it. A visible image view is told
     * separately.
     */
    override fun setCarouselPageActive(isActive: Boolean) {
        if (videoView.visibility == VISIBLE && allowAutoPlay) {
            videoView.setPageActive(isActive)
            videoView.setAutoPlay(isActive)
            if (isActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        if (imageView.visibility == VISIBLE) {
            imageView.setActive(isActive)
        }
    }


    companion object LayoutChooser {
        /**
         * Decides the layout from the space and image metadata, checked in order: null item gives
         * NO_IMAGE, then gallery gives IMAGE_TOP, forced bleed gives FULL_BLEED, and a missing
         * image, an area under 21000 square dp or a zero image dimension give NO_IMAGE. Width and
         * remainingSpace are converted to dp using the app's display density.
         */
        fun chooseLayout(maxWidth: Int, remainingSpace: Int, maxHeight: Int, item: FeedItem?,
                         mustFullBleed: Boolean, canFullBleed: Boolean, isGalleryPost: Boolean): Layout2 {
            if (item == null) return Layout2.NO_IMAGE

            val density = FlipboardManager.instance.resources.displayMetrics.density
            val maxDpWidth = (maxWidth / density).toInt()
            val maxDpHeight = (remainingSpace / density).toInt()
            if (isGalleryPost) {
                return Layout2.IMAGE_TOP
            }
            if (mustFullBleed) {
                return Layout2.FULL_BLEED
            }
            val image = item.getAvailableImage() ?: return Layout2.NO_IMAGE

            if (maxWidth == 0 || remainingSpace == 0 || maxDpWidth * maxDpHeight < 21000) {
                // The image will be too small
                return Layout2.NO_IMAGE
            }
            val imageWidth = image.original_width
            val imageHeight = image.original_height
            if (imageWidth == 0 || imageHeight == 0) {
                return Layout2.NO_IMAGE
            }

            // Decide full bleed vs. side image
            val aspectRatio = imageWidth / imageHeight.toFloat()
            val maxDpFullHeight = (maxHeight / density).toInt()
            val imageHeightInPx = imageHeight / imageWidth.toFloat() * maxWidth
            val imageDpHeight = imageHeightInPx / density
            // Compares the image's original width with the cell's dp width divided by 1.3. In the
            // worked case, 1200 > 276.9, so the image counts as wide.
            val isWideImage = imageWidth > maxDpWidth / 1.3
            // Full bleed also requires permission, a scaled height above 70% of the full height, a
            // wide image, and either a non-graphic image or an inline H.264 video.
            val needFullBleed = canFullBleed && imageDpHeight / maxDpFullHeight > 0.7 && isWideImage
                    && (!image.isGraphic() || item.inlineH264VideoItem != null)
            if (needFullBleed) {
                return Layout2.FULL_BLEED
            }
            val remainingHeight = ((remainingSpace - imageHeightInPx) / density).toInt()
            var bottomMargin = 0
            val title = item.strippedTitle
            if (title != null) {
                // The title reserves 40dp below the image when longer than 3 characters, and 80dp
                // when longer than 30. In the worked case, a 20-character title needs 40, and 60 >
                // 40 with a landscape wide image yields IMAGE_TOP.
                bottomMargin = if (title.length > 3) 40 else bottomMargin
                bottomMargin = if (title.length > 30) bottomMargin + 40 else bottomMargin
            }
            // Use image on top format iff image is horizontal and wide,
            // and there is enough empty space below for the title.
            if (remainingHeight > bottomMargin && imageWidth > imageHeight && isWideImage) {
                return Layout2.IMAGE_TOP
            }
            // A side image needs at least 180dp of height and more than half the cell's
            // width-to-height ratio in aspect. For example, a square image in a 360x300dp cell
            // gives 1*300/360≈0.83, so the result is IMAGE_RIGHT.
            return if (maxDpHeight < 180 || aspectRatio * maxDpHeight / maxDpWidth.toFloat() <= 0.5f) {
                // No image if there will be not enough room for a side image
                Layout2.NO_IMAGE
            } else Layout2.IMAGE_RIGHT
        }
    }

}
