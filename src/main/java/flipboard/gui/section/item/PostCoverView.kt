/*
 * Renders a feed item as a cover card with a title, an excerpt, an image or inline autoplay video,
 * a video indicator icon, a small attribution and a section actions button. bind fills in the
 * content and wires the click handlers for one section/item pair. Each measure pass picks a layout
 * mode from the offered width, restyles the children through setLayout and then measures them.
 * onLayout positions the children for that same mode. setLayout reads the item when
 * SimilarArticles.loggingEnabled is set, so bind is expected to run before the first measure.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.DimensionUtil
import flipboard.gui.ActionPopupMenu
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.board.BoardActions
import flipboard.gui.board.showEditMenu
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.SimilarArticles
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtils
import flipboard.util.VideoTypeResolver
import flipboard.util.SocialActions

class PostCoverView(context: Context) : MarginViewGroup(context), SectionItemView {
    /**
     * Overwritten by setLayout on every onMeasure and read later by onLayout, so measure and
     * layout always agree on the mode.
     */
    private var layoutMode = LayoutMode.IMAGE_TOP

    /**
     * Each delegate looks up its child by id among the children that init inflates, so none of
     * these views may be read before that inflation.
     */
    private val titleViewDelegate = ViewBindings.bindView<TextView>(this, ResourceIds.item_post_cover_title)
    private val titleView: TextView by titleViewDelegate

    private val excerptViewDelegate = ViewBindings.bindView<FLStaticTextView>(this, ResourceIds.item_post_cover_excerpt)
    private val excerptView: FLStaticTextView by excerptViewDelegate

    private val imageViewDelegate = ViewBindings.bindView<FLMediaViewGroup>(this, ResourceIds.item_post_cover_image)
    /**
     * Sits in the same slot as videoView; bind makes at most one of the two visible.
     */
    private val imageView by imageViewDelegate
    private val videoViewDelegate = ViewBindings.bindView<FLFlippableVideoView>(this, ResourceIds.item_post_cover_video)
    private val videoView: FLFlippableVideoView by videoViewDelegate
    private val videoIconViewDelegate = ViewBindings.bindView<ImageView>(this, ResourceIds.item_post_cover_video_indicator)
    private val videoIconView: ImageView by videoIconViewDelegate

    private val smallAttributionViewDelegate = ViewBindings.bindView<AttributionSmall>(this, ResourceIds.item_post_cover_attribution_small)
    private val smallAttributionView: AttributionSmall by smallAttributionViewDelegate

    private val sectionActionsButtonDelegate = ViewBindings.bindView<ImageView>(this, ResourceIds.item_post_cover_section_actions)
    private val sectionActionsButton: ImageView by sectionActionsButtonDelegate

    /**
     * Stays null until a bind with non-null arguments; setLayout reads it to decide whether the
     * actions button shows.
     */
    private var section: Section? = null
    /**
     * lateinit, so getItem throws if it is called before a successful bind.
     */
    private lateinit var item: FeedItem
    /**
     * When true, bind asks the item for up to 4 croppable images instead of the single available
     * image.
     */
    private var useCroppableImages = false
    /**
     * The stored flag is ANDed with the global autoplay setting, so setting it to true has no
     * effect while autoplay is disabled.
     */
    var allowAutoPlay: Boolean = false
        get() = (field
                && VideoTypeResolver.isAutoplayEnabled())

    /**
     * Used as the left, top and right margin of the media in IMAGE_TOP mode.
     */
    private val margin:
            Int by ViewBindings.bindDimen(this, DimenRes.item_space)

    /**
     * Both forwarders are handed to imageView.setImages together with the images.
     */
    private val clickForwarder = ViewClickForwarder(this)
    private val longClickForwarder = ViewLongClickForwarder(this)

    enum class LayoutMode {
        IMAGE_TOP,
        FULL_BLEED
    }

    init {
        // Adds the layout's children directly to this view group, which the id-based delegates
        // above rely on.
        View.inflate(getContext(), LayoutRes.item_post_cover_phone, this)
    }

    /**
     * Relies on measured sizes, so it must run after both the icon and the media are measured. For
     * example, with 200 px wide media the limit is 160 px, so a 170 px wide icon is hidden. It
     * only ever hides the icon; bind is what shows it again.
     */
    private fun hideVideoIconIfLarge() {
        if (videoIconView.getVisibility() == View.GONE) {
            //nothing to do
            return
        }
        val viewWidth = imageOrVideoView().getMeasuredWidth()
        val viewHeight = imageOrVideoView().getMeasuredHeight()

        val iconWidth = videoIconView.getMeasuredWidth()
        val iconHeight = videoIconView.getMeasuredHeight()


        val widthTooLarge = iconWidth > viewWidth * 0.80f
        val heightTooLarge = iconHeight > viewHeight * 0.80f

        if (widthTooLarge || heightTooLarge) {
            videoIconView.setVisibility(View.GONE)
        }
    }

    private fun imageOrVideoView(): View {
        // Falls back to imageView whenever the video is not visible, even if imageView is GONE
        // too.
        return if (videoView.getVisibility() == View.VISIBLE) videoView else imageView
    }

    /**
     * Runs on every measure, so each style property for the mode is set explicitly in both
     * branches rather than only on change.
     */
    private fun setLayout(mode: LayoutMode) {
        this.layoutMode = mode

        val fullBleed = mode == LayoutMode.FULL_BLEED
        // The attribution switches to its inverted style only in full-bleed mode and only while it
        // is showing.
        if (this.smallAttributionView.getVisibility() != View.GONE) {
            this.smallAttributionView.setInverted(fullBleed)
        }
        // The cast relies on the media child carrying margin layout params.
        val params = imageOrVideoView().getLayoutParams() as ViewGroup.MarginLayoutParams
        if (fullBleed) {
            // With no visible media there is nothing to darken, so the card gets a solid brand
            // color instead.
            if (imageOrVideoView().getVisibility() == View.GONE) {
                // no media shown: fill the background with the brand color
                this.setBackgroundColor(AppUtils.getColor(this.getContext(), ColorRes.brand_red_dark))
            } else {
                this.setBackground(null)
                // Darkening foregrounds on the media keep the white full-bleed title readable.
                this.imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(getResources(), ColorRes.image_foreground_darkening, null))
                this.videoView.setForeground(ResourcesCompat.getDrawable(getResources(), ColorRes.image_foreground_darkening_medium, null))
            }
            // Zero margins let the media reach every edge of the card.
            params.setMargins(0, 0, 0, 0)
        } else {
            this.setBackground(null)
            // The bottom margin stays 0 so the media sits directly above the text below it.
            params.setMargins(margin, margin, margin, 0)
        }

        val m = this.section
        // Visible only in full-bleed mode with a bound section that is a board, a dynamic feed or
        // one of the user's own magazines; otherwise GONE.
        sectionActionsButton.setVisibility(if (!(fullBleed && m != null && (m.isBoard || m.meta.dynamicFeed || FlipboardManager.instance.user.isOwnMagazine(m)))) View.GONE else View.VISIBLE)

        //Set title color
        titleView.setTextColor(AppUtils.getColor(getContext(), if (fullBleed) ColorRes.white else ColorRes.black))
        // When logging is on, a non-blank remoteid on the more-stories link makes the title brand
        // red, overriding the white or black chosen just above.
        if (SimilarArticles.loggingEnabled) {
            val s1 = this.item.moreStoriesUserSectionLink?.remoteid
            if (s1 != null && !s1.isBlank()) {
                titleView.setTextColor(AppUtils.getColor(getContext(), ColorRes.brand_red))
            }
        }

        titleView.setTypeface(if (fullBleed) FlipboardManager.instance.getTypeface("bold") else FlipboardManager.instance.defaultTypeface)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources()
                        .getDimensionPixelSize(if (fullBleed)
                            DimenRes.section_post_title_small_phone
                        else
                            DimenRes.section_post_cover_title_narrow)
                        .toFloat())

        // In IMAGE_TOP mode, onMeasure changes the excerpt's visibility again after this call.
        excerptView.setVisibility(if (fullBleed) View.GONE else View.VISIBLE)
    }

    /**
     * A null section or item returns early and leaves the previously bound content in place.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section == null || item == null)
            return

        this.section = section
        this.item = item

        this.smallAttributionView.bind(section, item)
        this.smallAttributionView.setVisibility(if (this.smallAttributionView.hasAttribution()) View.VISIBLE else View.GONE)
        // Tapping the attribution opens the item's comments.
        this.smallAttributionView.setOnClickListener {
            SocialActions.openComments(item, section, ActivityUtils.getActivity(this@PostCoverView), "layout_button", false)
        }

        val strippedTitle = item.strippedTitle
        if (strippedTitle != null && !strippedTitle.isBlank()) {
            titleView.setText(strippedTitle)
            // Storyboard items get their own typeface here, but setLayout assigns a typeface again
            // on every measure.
            if (item.isStoryboardSection()) {
                titleView.setTypeface(FlipboardManager.instance.storyboardTypeface)
            }
            titleView.setVisibility(View.VISIBLE)
        } else {
            titleView.setVisibility(View.GONE)
        }

        val strippedExcerptText = item.getStrippedExcerptText()
        if (strippedExcerptText != null && !strippedExcerptText.isBlank()) {
            excerptView.setText(strippedExcerptText, item.language)
            excerptView.setVisibility(View.VISIBLE)
        } else {
            excerptView.setVisibility(View.GONE)
        }

        val h264Item = item.inlineH264VideoItem

        // The inline video is used only when the item has an H.264 video and autoplay is allowed;
        // otherwise the still image path below runs.
        if (h264Item != null && allowAutoPlay) {
                this.imageView.setVisibility(View.GONE)
                this.videoView.setVisibility(View.VISIBLE)

                val videoClipUrl = h264Item.videoClipURL
                // A short clip URL is preferred over the full H.264 URL.
                videoView.setVideoUrl(videoClipUrl ?: h264Item.h264URL)

                // The video's own size is used only when both dimensions are non-zero; otherwise
                // the image's original size is used, and if there is no image no size is set.
                if (h264Item.width != 0 && h264Item.height != 0) {
                    this.videoView.setVideoSize(h264Item.width, h264Item.height)
                } else {
                    // fall back to the image's original dimensions
                    val largestImage = item.getAvailableImage()
                    if (largestImage != null) {
                        this.videoView.setVideoSize(largestImage.original_width, largestImage.original_height)
                    }

                }
                this.videoView.setAutoPlay(allowAutoPlay)
        } else {
            this.videoView.setVisibility(View.GONE)

            val image = item.getAvailableImage()
            if (image != null) {
                this.imageView.setVisibility(View.VISIBLE)
                // With croppable images the item may return none, in which case the empty check
                // below skips setImages.
                val images = if (useCroppableImages) item.getCroppableImages(4) else listOf(image)

                if (!images.isEmpty()) {
                    this.imageView.setImages(images, this.clickForwarder, this.longClickForwarder)
                }
            } else {
                this.imageView.setVisibility(View.GONE)
            }
        }

        // The indicator appears for any H.264 or YouTube video, including one that is already
        // autoplaying inline.
        val youtubeItem = item.inlineH264OrYoutubeVideoItem

        if (youtubeItem != null) {
            this.videoIconView.setVisibility(View.VISIBLE)
            this.videoIconView.setOnClickListener(VideoIconClickListener(this@PostCoverView, item, section, h264Item, youtubeItem))
        } else {
            this.videoIconView.setVisibility(View.GONE)
            this.videoIconView.setOnClickListener(null)
        }

        // Boards that have a root get the bordered smart icon; all other sections get the opt-out
        // icon.
        this.sectionActionsButton.setImageResource(if (section.isBoard && !section.isBoardWithoutRoot) DrawableRes.ic_smart_with_border else DrawableRes.ic_optout)
        // The branches are tested in order, so a section matching several flags takes the first
        // match; a section that matches none does nothing on tap.
        this.sectionActionsButton.setOnClickListener { v ->
            if (section.meta.dynamicFeed) {
                val popup = ActionPopupMenu(this@PostCoverView.getContext(), v)
                // In a dynamic feed the menu's only entry is to permanently hide the carousel.
                popup.addItem(StringResources.hide_permanently) {
                    FavoritesManager.optOutCarousel(section)
                }
                popup.show()
            } else if (section.isMagazine) {
                val activity = ActivityUtils.getActivity(this@PostCoverView)
                val magazine = FlipboardManager.instance.user.getMagazineByTarget(section.meta.magazineTarget)
                showEditMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            } else if (section.isBoardWithoutRoot) {
                BoardActions.showEditMenu(ActivityUtils.getActivity(this@PostCoverView), section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isBoard) {
                BoardActions.showBoardSheet(ActivityUtils.getActivity(this@PostCoverView), section, UsageEvent.MethodEventData.cover, "home_carousel")
            }
        }
    }

    override fun getItem(): FeedItem? {
        return this.item
    }

    /**
     * Because findViewForImage returns null in this class, the listener is not attached here.
     */
    fun setClickListenerAt(numImage: Int, listener: View.OnClickListener) {
        val view = findViewForImage(numImage)
        view?.setOnClickListener(listener)
    }

    open fun findViewForImage(numImage: Int): View? {
        return null
    }

    override fun getView() = this

    fun isInlineEnabled(): Boolean {
        return false
    }

    fun isSelectable(position: Int): Boolean {
        return false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = getPaddingLeft()
        val paddingTop = getPaddingTop()

        val width = right - left
        val height = bottom - top

        var attributionHeight = paddingTop
        // The media is laid out at the top, and top becomes paddingTop plus the value that
        // layoutTop returns, which is where IMAGE_TOP text starts.
        val top = paddingTop + MarginViewGroup.layoutTop(imageOrVideoView(), attributionHeight, paddingLeft, width, 3)
        // The icon is centered on the media's final bounds, so the media has to be laid out first.
        MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView().getLeft(), imageOrVideoView().getTop(), imageOrVideoView().getRight(), imageOrVideoView().getBottom())
        // The attribution is pinned to the bottom; the value returned here replaces
        // attributionHeight.
        attributionHeight = MarginViewGroup.layoutBottom(smallAttributionView, height, paddingLeft, width, 3)

        when (layoutMode) {
            PostCoverView.LayoutMode.FULL_BLEED -> {
                MarginViewGroup.layoutRight(sectionActionsButton, width, paddingTop, height, Gravity.TOP)
                // In full-bleed mode the title is laid out from height minus attributionHeight, so
                // it sits over the media just above the attribution.
                MarginViewGroup.layoutBottom(titleView, height - attributionHeight, paddingLeft, width, 3)
            }
            else -> {
                MarginViewGroup.layoutTop(titleView, top, paddingLeft, width, 3)
                // The excerpt starts at the title's bottom edge.
                MarginViewGroup.layoutTop(excerptView, titleView.getBottom(), paddingLeft, width, 3)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The card always takes the full size offered by both specs, whatever the mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        val hw = DimensionUtil.getScreenWidth()
        // Example: on a 1080 px wide screen the limit is 540 px, so a 600 px offer gives
        // FULL_BLEED and a 500 px offer gives IMAGE_TOP.
        val fullBleed = (View.MeasureSpec.getSize(widthMeasureSpec) > hw / 2)
        setLayout(if (fullBleed) LayoutMode.FULL_BLEED else LayoutMode.IMAGE_TOP)

        // The icon and the attribution are measured first, because hideVideoIconIfLarge and the
        // height budgets below depend on them.
        measureChildWithMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val attributionHeight = MarginViewGroup.getChildHeight(smallAttributionView)
        when (layoutMode) {
            PostCoverView.LayoutMode.FULL_BLEED -> {
                measureChildWithMargins(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)
                // In full-bleed mode the media gets the whole area with no height used up, and the
                // title overlays it.
                measureChildWithMargins(imageOrVideoView(), widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideVideoIconIfLarge()
                // The attribution's height is passed as used height, so the title is measured to
                // fit above it.
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)

            }
            else -> {
                if (imageOrVideoView().getVisibility() == View.VISIBLE) {
                    // Next to visible media the title is capped at 2 lines to leave room for the
                    // image.
                    titleView.setMaxLines(2)
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                    val titleHeight = attributionHeight + MarginViewGroup.getChildHeight(titleView)
                    // The media gets whatever height the attribution and the title leave over.
                    measureChildWithMargins(imageOrVideoView(), widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
                    hideVideoIconIfLarge()
                    // The excerpt is dropped whenever media is shown, and onLayout then places it
                    // with no height.
                    excerptView.setVisibility(View.GONE)
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                    val titleHeight = attributionHeight + MarginViewGroup.getChildHeight(titleView)
                    // With no media the excerpt is shown again and measured into the space below
                    // the title and the attribution.
                    excerptView.setVisibility(View.VISIBLE)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
                }
            }
        }
    }
}
