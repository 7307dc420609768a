/*
 * Renders one native ad feed item by binding either a Facebook native ad, a Google unified native
 * ad or custom template ad, or a plain constructed ad into child views inflated from a layout.
 * setItem must run before the view is attached, because attachment reads the ad item. setItem
 * hides every optional child, reveals those that fit the ad type and records the media aspect
 * ratio. onMeasure sizes the media from that ratio and fits the excerpt into the leftover height,
 * and onLayout stacks the children and precomputes the end-state transforms. updateOffset applies
 * those transforms as drag progress moves from 0 to 1, while the page and visibility callbacks
 * start and pause video and log dwell time.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.resources.ThemeAttrs
import app.util.AppUtils
import app.util.setTextOrHide
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.AppUtils.interpolate
import app.util.normalize
import app.util.paging.FlipListener
import flipboard.gui.FLMediaView
import flipboard.gui.Floater
import flipboard.gui.IndexListener
import flipboard.gui.MarginViewGroup
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.ConfigSettings
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader
import flipboard.util.VisibilityTracker
import kotlin.math.roundToInt

/**
 * promotedTextFirst chooses between two arrangements: the sponsored label in a header row above
 * the media, or the label stacked under the advertiser name in the bottom row. A non-null
 * fixedHeight replaces the parent's height spec with an AT_MOST bound in onMeasure.
 */
class FeedItemAdView(
        context: Context,
        layoutRes: Int,
        private val promotedTextFirst: Boolean,
        private val fixedHeight: Int?) : MarginViewGroup(context), FlipListener, VisibilityTracker.VisibilityListener {

    /**
     * This block must stay above the findViewById properties. Kotlin runs init blocks and property
     * initializers in declaration order, so moving it lower would make every lookup run before the
     * layout is inflated.
     */
    init {
        View.inflate(context, layoutRes, this)
        setBackgroundColor(AppUtils.getAttrColor(context, ThemeAttrs.backgroundDefault))
    }

    /**
     * Each property is declared non-null, so any layout passed as layoutRes must contain every one
     * of these ids or construction fails.
     */
    private val titleView: TextView = findViewById(ResourceIds.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById(ResourceIds.constructed_native_ad_promoted_text)
    private val ctaView: TextView = findViewById(ResourceIds.constructed_native_ad_call_to_action)
    private val imageView: FLMediaView = findViewById(ResourceIds.constructed_native_ad_image)
    private val excerptView: TextView = findViewById(ResourceIds.constructed_native_ad_excerpt)
    private val publisherView: TextView = findViewById(ResourceIds.constructed_native_ad_publisher)
    private val advertiserView: TextView = findViewById(ResourceIds.constructed_native_ad_advertiser)
    private val facebookMediaView: MediaView = findViewById(ResourceIds.constructed_native_ad_facebook_mediaview)
    private val dfpWrapper: View = findViewById(ResourceIds.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: com.google.android.gms.ads.formats.MediaView = findViewById(ResourceIds.constructed_native_ad_dfp_mediaview)
    private val choicesContainer: ViewGroup = findViewById(ResourceIds.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById(ResourceIds.constructed_native_ad_publisher_logo_container)
    private val publisherLogo: ImageView = findViewById(ResourceIds.constructed_native_ad_publisher_logo)
    private val playButton: ImageView = findViewById(ResourceIds.dfp_mediaview_play_button)
    private val muteButton: ImageView = findViewById(ResourceIds.dfp_mediaview_mute_button)
    /**
     * The dismiss view starts invisible and fully transparent, and updateOffset fades it in
     * through setViewAlpha once drag progress passes 0.9. A click reports the ad's position to
     * dismissListener, and it does nothing when there is no flintAd or no listener.
     */
    private val dismissView: View = findViewById<View>(ResourceIds.persistent_video_ad_dismiss).apply {
        visibility = View.INVISIBLE
        alpha = 0.0F
        setOnClickListener {
            val flintAd = adItem.flintAd
            if (flintAd != null) {
                val position = flintAd.position
                dismissListener?.onIndexChanged(position)
            }
        }
    }
    private val backgroundView: View = findViewById(ResourceIds.constructed_native_ad_background)
    /**
     * This is a floor on the media width-to-height ratio. setItem raises it to 1 only for
     * non-video custom template ads shown with a fixed height.
     */
    private var minAspectRatio = 0.0F
    /**
     * This is set only when Google media content has video. It makes the aspect-ratio getter fall
     * back to 1.77 instead of 1.91.
     */
    private var hasVideo = false
    /**
     * This icon is added to choicesContainer only for constructed ads that carry an
     * adChoicesImage. Its click goes to AdChoicesClickListener, which receives both the icon and
     * this view.
     */
    private val choicesIcon: ImageView = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(DimenRes.ad_choices_icon_width),
                resources.getDimensionPixelSize(DimenRes.ad_choices_icon_height))
        setOnClickListener(AdChoicesClickListener(this, this@FeedItemAdView))
    }
    /**
     * wrapInNativeAdView assigns this. asFloater then hands out the wrapper instead of this view.
     */
    private var nativeAdView: UnifiedNativeAdView? = null
    /**
     * Only the video lifecycle callbacks change this. The play button reads it to decide between
     * pause and play, and onPageLeave reads it to decide whether to resume later.
     */
    private var isPlaying = false
    private val spacing = resources.getDimensionPixelSize(DimenRes.spacing_16)
    private var dismissListener: IndexListener? = null
    /**
     * onMeasure computes this as the measured height minus half the media wrapper's measured
     * height. onLayout uses it as the header offset for the collapsed state, and the floater
     * exposes it.
     */
    private var collapseDistance = 0
    /**
     * Starts at 0, so a first updateOffset(0) call is skipped as unchanged.
     */
    private var lastPageOffset = 0.0F
    /**
     * These end-state transforms are recomputed on every layout. updateOffset scales them by drag
     * progress or switches them on past the halfway point.
     */
    private var imageTranslationY = 0.0F
    private var ctaTranslationY = 0.0F
    private var promotedTextTranslationX = 0.0F
    private var promotedTextTranslationY = 0.0F
    private var promotedTextScale = 1.0F
    private var ctaScale = 1.0F
    private var playButtonTranslationY = 0.0F
    /**
     * A value of 0 means the ratio is unknown, and the imageOrVideoAspectRatio getter then
     * substitutes a default.
     */
    private var aspectRatio = 1.91F
    /**
     * Keeps Facebook registration and unregistration paired, so each happens once per attach
     * cycle.
     */
    private var isRegistered = false

    /**
     * A natively constructed ad.
     */
    private lateinit var adItem: FeedItem
    /**
     * This is assigned only when the ad item has a refersTo item. onPageLeave and
     * onDfpTemplateClick read it, so they need that assignment to have happened.
     */
    private lateinit var contentItem: FeedItem

    /**
     * This tracker listens on this view. onFloaterStateChanged feeds it the user-visible state.
     */
    private val sessionHelper = VisibilityTracker(this)
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}
    /**
     * The constructor default is true, but create passes its own argument, which defaults to
     * false.
     */
    private var autoPlayEnabled = true
    /**
     * Starts true so the first bindAdTracking can auto-play. After that, only onPageLeave sets it
     * true again, and only if the video was playing.
     */
    var shouldResumeVideo = true

    companion object {
        /**
         * Creates a [FeedItemAdView] from a layout resource.
         * @param context A context for instantiating the `View` from the layout resource.
         * @param layoutRes Layout resource of the native ad item to inflate and bind.
         * @param promotedTextFirst Whether the promoted text should populate the top of the view.
         * @param autoPlayEnabled Whether the video should auto-play at the beginning of a session.
         * @param fixedHeight Height for cover aspect ration images
         */
        fun create(context: Context, layoutRes: Int = LayoutRes.constructed_native_ad_item,
                   promotedTextFirst: Boolean = false, autoPlayEnabled: Boolean = false,
                   fixedHeight: Int? = null): FeedItemAdView =
                FeedItemAdView(context, layoutRes, promotedTextFirst, fixedHeight).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    this.autoPlayEnabled = autoPlayEnabled
                }
    }

    /**
     * Registers the Facebook ad with this view, its media view, and the title and CTA as clickable
     * views. The flag is set even when the item has no Facebook ad, so non-Facebook items skip
     * this branch until the next detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isRegistered) {
            adItem.getFacebookNativeAd()?.registerViewForInteraction(this, facebookMediaView, listOf(titleView, ctaView))
            isRegistered = true
        }
    }

    /**
     * Unregisters before calling super and clears the flag, so the next attach registers again.
     */
    override fun onDetachedFromWindow() {
        if (isRegistered) {
            adItem.getFacebookNativeAd()?.unregisterView()
            isRegistered = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * The result is the width-to-height ratio used to size the media. A stored 0 becomes 1.77 with
     * video and 1.91 without, and the result is then raised to at least minAspectRatio. For
     * example, a ratio of 0.8 with a floor of 1 gives 1, so the media is never taller than square,
     * while a ratio of 2.0 stays 2.0.
     */
    private val imageOrVideoAspectRatio: Float
        get() {
            val minAspectRatio = minAspectRatio
            val aspectRatio = when {
                this.aspectRatio == 0.0F -> when {
                    hasVideo -> 1.77F
                    else -> 1.91F
                }
                else -> this.aspectRatio
            }
            return Math.max(minAspectRatio, aspectRatio)
        }

    /**
     * Returns the first visible view among the Facebook media view, the Google wrapper and the
     * image view. In the Google branch of setItem both the wrapper and the image view can be
     * visible, and the wrapper wins.
     */
    private val imageOrVideoView: View
        get() = when {
            facebookMediaView.visibility == View.VISIBLE -> facebookMediaView
            dfpWrapper.visibility == View.VISIBLE -> dfpWrapper
            else -> imageView
        }

    /**
     * Stacks the children from the top: background, optional promoted row, media, title, excerpt
     * and publisher. The bottom row is anchored to the bottom edge, and the dismissal targets are
     * computed from the final child bounds.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var y = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the mirrored horizontal layouts start from the right edge and advance leftward.
        val startPos = if (isRtl) right else left
        MarginViewGroup.layoutTop(backgroundView, y, left, right, Gravity.CENTER_HORIZONTAL)
        val params = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        if (promotedTextFirst) {
            val promotedTextHeight = MarginViewGroup.layoutTop(promotedTextView, y, left, right, Gravity.START)
            // The choices container shares the header row, starting just past the promoted text
            // and aligned to the end.
            MarginViewGroup.layoutTop(choicesContainer, y, left + promotedTextView.measuredWidth, right, Gravity.END)
            y += promotedTextHeight
        } else {
            // Without a header row, the choices container is placed at the media's top margin
            // without advancing y, so it sits over the media's top-end corner.
            MarginViewGroup.layoutTop(choicesContainer, y + params.topMargin, left, right, Gravity.END)
        }
        y += MarginViewGroup.layoutTop(imageOrVideoView, y, left, right, Gravity.CENTER_HORIZONTAL)
        // The play button sits at the media's bottom-start corner, and the mute button starts at
        // the play button's right edge.
        MarginViewGroup.layoutBottom(playButton, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        MarginViewGroup.layoutBottom(muteButton, imageOrVideoView.bottom, playButton.right, imageOrVideoView.right, Gravity.START)

        y += MarginViewGroup.layoutTop(titleView, y, left, right, Gravity.START)
        y += MarginViewGroup.layoutTop(excerptView, y, left, right, Gravity.START)
        // publisher does not advance y because the bottom row is positioned from the bottom edge
        // instead.
        MarginViewGroup.layoutTop(publisherView, y, left, right, Gravity.START)
        if (promotedTextFirst) {
            // The row top is the bottom edge minus the tallest of logo, advertiser and CTA, so all
            // three are centred in a row of that height.
            val topPos = bottom - Math.max(getChildHeight(publisherLogoContainer),
                    Math.max(getChildHeight(advertiserView),
                            getChildHeight(ctaView)))
            var x = startPos
            x += MarginViewGroup.layoutHorizontalMirrored(publisherLogoContainer, x, topPos, bottom, Gravity.CENTER_VERTICAL, isRtl)
            MarginViewGroup.layoutHorizontalMirrored(advertiserView, x, topPos, bottom, Gravity.CENTER_VERTICAL, isRtl)
            MarginViewGroup.layoutHorizontal(ctaView, if (isRtl) left else right, topPos, bottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            // In this mode the advertiser and promoted text stack in the middle column. For
            // example, a logo of 40, advertiser of 20, promoted text of 16 and CTA of 32 give a
            // fullHeight of 40 and a margin of (40 - 20 - 16) / 2 = 2. The advertiser's top then
            // sits at topPos + 2 and the promoted text's bottom at bottom - 2, centring the pair.
            val fullHeight = Math.max(getChildHeight(publisherLogoContainer),
                    Math.max(getChildHeight(advertiserView) + getChildHeight(promotedTextView),
                            getChildHeight(ctaView)))
            val topPos = bottom - fullHeight
            var x = startPos
            x += MarginViewGroup.layoutHorizontalMirrored(publisherLogoContainer, x, topPos, bottom, Gravity.CENTER_VERTICAL, isRtl)
            val margin = (fullHeight - getChildHeight(advertiserView) - getChildHeight(promotedTextView)) / 2
            MarginViewGroup.layoutHorizontalMirrored(advertiserView, x, topPos + margin, bottom, Gravity.TOP, isRtl)
            MarginViewGroup.layoutHorizontalMirrored(promotedTextView, x, topPos, bottom - margin, Gravity.BOTTOM, isRtl)
            MarginViewGroup.layoutHorizontal(ctaView, if (isRtl) left else right, topPos, bottom, Gravity.CENTER_VERTICAL, isRtl)
        }

        // Set variables for dismissal animations
        val headerOffset = collapseDistance
        // This header band is tall enough for either the promoted text or the dismiss view, so
        // both can be centred in the same band starting at headerOffset.
        val verticalSlop = Math.max(promotedTextView.height, dismissView.height)
        MarginViewGroup.layoutTop(dismissView, headerOffset + (verticalSlop - dismissView.height) / 2, left, right, Gravity.RIGHT)
        // At full drag this moves the wrapper's top to headerOffset. updateOffset multiplies it by
        // the drag progress.
        imageTranslationY = (headerOffset - dfpWrapper.top).toFloat()
        ctaTranslationY = (b - t - ctaView.bottom).toFloat()
        // This is the width left for the CTA beside the wrapper once updateOffset has scaled it to
        // 0.5 from its top-left pivot. For example, a view width of 1080, a wrapper of 1000 and
        // spacing of 48 give 1080 - 500 - 48 = 532, so a 600px CTA scales by about 0.887.
        val ctaMax = r - l - dfpWrapper.width * 0.5F - spacing
        ctaScale = if (ctaMax < ctaView.width) ctaMax / ctaView.width else 1.0F
        // The promoted text ends one spacing to the left of the dismiss view and is vertically
        // centred in the header band.
        promotedTextTranslationX = (dismissView.left - spacing - promotedTextView.right).toFloat()
        promotedTextTranslationY = (headerOffset + (verticalSlop - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        // This applies the same fitting as the CTA, between the half-size wrapper and the dismiss
        // view with spacing on both sides.
        val promotedTextMax = dismissView.left - spacing - dfpWrapper.width * 0.5F - spacing
        promotedTextScale = if (promotedTextMax < promotedTextView.width) promotedTextMax / promotedTextView.width else 1.0F
        // Follows the media's move, less half the wrapper height, so the buttons track the bottom
        // of the half-scaled wrapper.
        playButtonTranslationY = imageTranslationY - dfpWrapper.height * 0.5F
    }

    /**
     * Measures the fixed-size children first while y accumulates their heights. The media then
     * takes its ratio height capped by what is left, and the excerpt gets whole lines of the
     * remainder.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var effectiveHeightMeasureSpec = heightMeasureSpec
        if (fixedHeight != null) {
            // With a fixed height the mode is never UNSPECIFIED, so the media is always capped and
            // the excerpt is always truncated to whole lines.
            effectiveHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.AT_MOST)
        }
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(effectiveHeightMeasureSpec)
        val remainingWidth = widthSize - paddingLeft - paddingRight
        val remainingHeight = heightSize - paddingTop - paddingBottom
        var y = 0

        // Constrain the choices container pretty loosely
        measureChildWithMargins(choicesContainer, widthMeasureSpec, effectiveHeightMeasureSpec)

        // Video controls
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, effectiveHeightMeasureSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, effectiveHeightMeasureSpec, 0)
        // Passing y as heightUsed gives each later child only the height not yet consumed.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, effectiveHeightMeasureSpec, y)
        y += getChildHeight(titleView)
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, effectiveHeightMeasureSpec, y)
        measureChildWithMargins(ctaView, widthMeasureSpec, 0, effectiveHeightMeasureSpec, y)
        if (promotedTextFirst) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, effectiveHeightMeasureSpec, y)
            y += getChildHeight(promotedTextView)
            // The advertiser shares its row with the logo and CTA, so their widths are subtracted
            // from its available width.
            val sidesWidthUsed = getChildWidth(publisherLogoContainer) + getChildWidth(ctaView)
            measureChildWithMargins(advertiserView, widthMeasureSpec, sidesWidthUsed, effectiveHeightMeasureSpec, y)
            y += Math.max(getChildHeight(publisherLogoContainer), Math.max(getChildHeight(advertiserView), getChildHeight(ctaView)))
        } else {
            val sidesWidthUsed = getChildWidth(publisherLogoContainer) + getChildWidth(ctaView)
            measureChildWithMargins(advertiserView, widthMeasureSpec, sidesWidthUsed, effectiveHeightMeasureSpec, y)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, sidesWidthUsed, effectiveHeightMeasureSpec, y)
            y += Math.max(getChildHeight(publisherLogoContainer), Math.max(getChildHeight(advertiserView) + getChildHeight(promotedTextView), getChildHeight(ctaView)))
        }
        measureChildWithMargins(publisherView, widthMeasureSpec, 0, effectiveHeightMeasureSpec, y)
        y += getChildHeight(publisherView)
        // For example, a remainingWidth of 1000 and a ratio of 1.91 give 1000 / 1.91 = 523.56,
        // which rounds to 524.
        var imageHeight = (remainingWidth / imageOrVideoAspectRatio).roundToInt()
        if (View.MeasureSpec.getMode(effectiveHeightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            val imageParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
            // Subtracts the height already used by the other children and the media's own margins.
            val availableImageHeight = remainingHeight - y - imageParams.topMargin - imageParams.bottomMargin
            imageHeight = Math.min(availableImageHeight, imageHeight)
        }
        // The media is measured EXACTLY, so its size follows only from the width and ratio
        // computed here.
        imageOrVideoView.measure(View.MeasureSpec.makeMeasureSpec(remainingWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY))
        y += getChildHeight(imageOrVideoView)
        if (View.MeasureSpec.getMode(effectiveHeightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            // Just show excerpt.
            measureChildWithMargins(excerptView, widthMeasureSpec, effectiveHeightMeasureSpec)
            y += getChildHeight(excerptView)
        } else {
            // Truncate excerpt to nearest line if possible.
            val excerptParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            val availableExcerptHeight = remainingHeight - y - excerptParams.topMargin - excerptParams.bottomMargin
            // Integer division counts only full lines. For example, 130px left with a 48px line
            // height allows 2 lines, while anything under one line height hides the excerpt.
            val maxLines = availableExcerptHeight / excerptView.lineHeight
            if (maxLines < 1) {
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = maxLines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, effectiveHeightMeasureSpec, y)
                y += getChildHeight(excerptView)
            }
        }

        // Dismiss view
        measureChildWithMargins(dismissView, widthMeasureSpec, effectiveHeightMeasureSpec)

        // Finalize dimensions
        y += paddingTop + paddingBottom
        val measuredHeight = resolveSize(y, effectiveHeightMeasureSpec)

        // Set variables for dismissal animations
        collapseDistance = measuredHeight - (dfpWrapper.measuredHeight * 0.5F).toInt()
        // A top-left pivot makes the 0.5 scale in updateOffset shrink the wrapper toward its
        // top-left corner.
        dfpWrapper.pivotX = 0.0F
        dfpWrapper.pivotY = 0.0F
        // These pivots read width and height from the last layout pass. They fix the CTA's
        // bottom-right corner and the promoted text's right-centre point while scaling.
        ctaView.pivotX = ctaView.width.toFloat()
        ctaView.pivotY = ctaView.height.toFloat()
        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2.0F

        // Measure the background, which rests at the top of our view
        measureChildWithMargins(backgroundView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(widthSize, measuredHeight)
    }

    /**
     * Stores the ad, then binds only when it has a refersTo content item, so an item without one
     * leaves the children as they were. Every optional child is hidden first and then revealed per
     * ad type, so a reused view drops the previous ad's media and controls.
     */
    fun setItem(item: FeedItem) {
        this.adItem = item
        val content: FeedItem? = item.refersTo
        if (content != null) {
            contentItem = content
            // The when below checks Facebook first, so an item that has both kinds of ad is bound
            // as Facebook.
            val isFacebook = item.getFacebookNativeAd() != null
            val isDfp = item.getDfpUnifiedNativeAd() != null || contentItem.isDfpCustomTemplateAd()
            val advertiser = when {
                isFacebook || isDfp -> contentItem.authorDisplayName
                else -> FollowerCountFormatter.buildAttribution(context, null, contentItem,
                        getContext().getColorCompat(ColorRes.text_lightgray), true, false, true)
            }

            // Non-video custom template ads with a fixed height use at least a square aspect ratio
            if (contentItem.isDfpCustomTemplateAd() && fixedHeight != null) {
                // The floor applies only when flintAd exists and reports isDfpVideoAd as false. A
                // null value leaves it unchanged.
                item.flintAd?.isDfpVideoAd?.let { isVideoAd: Boolean ->
                    if (!isVideoAd) {
                        minAspectRatio = 1.0f
                    }
                }
            }

            titleView.apply { setTextOrHide(contentItem.strippedTitle) }
            // The excerpt falls back to the subtitle when there is no stripped excerpt text.
            excerptView.apply { setTextOrHide(contentItem.getStrippedExcerptText() ?: contentItem.subtitle) }
            ctaView.apply { setTextOrHide(contentItem.callToActionText) }
            promotedTextView.text = context.getString(
                    if (contentItem.isDfpCustomTemplateAd()) StringResources.sponsored_title else StringResources.advertisement_slug)
            // The image view is cleared as well as hidden, so a reused view cannot briefly show
            // the previous ad's image.
            imageView.apply {
                setScaleType(ImageView.ScaleType.FIT_CENTER)
                clear()
                visibility = View.GONE
            }
            facebookMediaView.visibility = View.GONE
            muteButton.visibility = View.GONE
            dfpWrapper.visibility = View.GONE
            publisherLogoContainer.visibility = View.GONE
            publisherView.visibility = View.GONE
            advertiserView.visibility = View.GONE
            // Removing all views first is needed because choicesIcon is reused across binds, and
            // adding a view that still has a parent throws.
            choicesContainer.removeAllViews()
            choicesContainer.visibility = View.GONE
            playButton.visibility = View.GONE
            backgroundView.visibility = View.GONE

            val image = if (isFacebook) {
                contentItem.image
            } else {
                contentItem.getAvailableImage()
            }
            when {
                isFacebook -> {
                    advertiserView.setTextOrHide(advertiser)
                    val adOptionsView = AdOptionsView(context, item.getFacebookNativeAd(), null)
                    choicesContainer.addView(adOptionsView)
                    choicesContainer.visibility = View.VISIBLE
                    facebookMediaView.visibility = View.VISIBLE
                    // With no image the ratio stays 0, and the getter later substitutes its
                    // default.
                    aspectRatio = if (image != null) image.aspectRatio() else 0.0F
                }
                isDfp -> {
                    advertiserView.setTextOrHide(advertiser)
                    val nativeAd = item.getDfpUnifiedNativeAd()
                    if (nativeAd != null) {
                        val mediaContent = nativeAd.mediaContent
                        // For video, the media content's own ratio is used first, then the image
                        // ratio, and otherwise 0.
                        if (mediaContent != null && mediaContent.hasVideoContent()) {
                            hasVideo = true
                            val videoController = mediaContent.videoController
                            bindVideoController(videoController)
                            dfpWrapper.visibility = View.VISIBLE
                            aspectRatio = when {
                                mediaContent.aspectRatio == 0.0F -> when {
                                    image != null -> image.aspectRatio()
                                    else -> 0.0F
                                }
                                else -> mediaContent.aspectRatio
                            }
                        } else {
                            // The wrapper is shown even without video, and the ratio is only
                            // replaced when an image exists.
                            dfpWrapper.visibility = View.VISIBLE
                            if (image != null) {
                                aspectRatio = image.aspectRatio()
                            }
                        }
                        val icon = nativeAd.icon
                        if (icon != null) {
                            val iconUri = icon.uri
                            if (iconUri != null) {
                                publisherLogoContainer.visibility = View.VISIBLE
                                ImageLoader.with(context)
                                        .load(iconUri.toString())
                                        .into(publisherLogo)
                            }
                        }
                    }
                    // Each template asset click goes through onDfpTemplateClick with that asset's
                    // name. A tap on the background counts as the headline.
                    val customTemplateAd = item.getDfpNativeCustomTemplateAd()
                    if (customTemplateAd != null) {
                        if (image != null) {
                            imageView.visibility = View.VISIBLE
                            ImageLoader.with(context)
                                    .placeholder(DrawableRes.light_gray_box)
                                    .load(image)
                                    .into(imageView)
                            aspectRatio = image.aspectRatio()
                            imageView.setOnClickListener { onDfpTemplateClick(customTemplateAd, "Image") }
                        }
                        contentItem.authorImage?.let {
                            ImageLoader.with(context)
                                    .load(it)
                                    .into(publisherLogo)
                            publisherLogoContainer.visibility = View.VISIBLE
                            publisherLogo.setOnClickListener { onDfpTemplateClick(customTemplateAd, "Logo") }
                        }
                        titleView.setOnClickListener { onDfpTemplateClick(customTemplateAd, "Headline") }
                        ctaView.setOnClickListener { onDfpTemplateClick(customTemplateAd, "CallToAction") }
                        excerptView.setOnClickListener { onDfpTemplateClick(customTemplateAd, "Body") }
                        advertiserView.setOnClickListener { onDfpTemplateClick(customTemplateAd, "Advertiser") }
                        backgroundView.setOnClickListener { onDfpTemplateClick(customTemplateAd, "Headline") }
                    }
                    // The whitespace background is shown unless the config flag disables it.
                    // wrapInNativeAdView reads the same flag to pick the headline view.
                    backgroundView.visibility = when {
                        ConfigSettings.instance.DisableWhitespaceTapsInDFPNativeAds -> View.GONE
                        else -> View.VISIBLE
                    }
                }
                else -> {
                    // For constructed ads the attribution goes into publisherView rather than
                    // advertiserView.
                    publisherView.setTextOrHide(advertiser)
                    if (image != null) {
                        imageView.visibility = View.VISIBLE
                        ImageLoader.with(context)
                                .placeholder(DrawableRes.light_gray_box)
                                .load(image)
                                .into(imageView)
                        aspectRatio = image.aspectRatio()
                    }
                    contentItem.adChoicesImage?.let {
                        choicesContainer.visibility = View.VISIBLE
                        choicesContainer.addView(choicesIcon)
                        ImageLoader.with(context)
                                .load(it)
                                .into(choicesIcon)
                    }
                }
            }
        }
    }

    /**
     * groupView is fixed when the object is created, so wrapInNativeAdView must be called first if
     * the wrapper is to be used. Drag progress is routed to updateOffset.
     */
    fun asFloater(): Floater<FeedItemAdView> {
        return object : Floater<FeedItemAdView> {
            private val groupView: ViewGroup = nativeAdView ?: this@FeedItemAdView
            override fun getView(): ViewGroup = groupView
            override fun setDragProgress(progress: Float): Unit = updateOffset(progress)
            override fun getCollapseDistance(): Int = this@FeedItemAdView.collapseDistance
            override fun setOnFloaterDismissListener(listener: IndexListener) {
                this@FeedItemAdView.dismissListener = listener
            }
        }
    }

    /**
     * Moves the padding and background from this view onto a new wrapper and registers the asset
     * views with it. The media and icon views are registered only if they are visible at call
     * time, so call this after setItem.
     */
    fun wrapInNativeAdView(): UnifiedNativeAdView {
        setBackgroundResource(0)
        return UnifiedNativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = context.resources.getDimensionPixelSize(DimenRes.spacing_16)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(AppUtils.getAttrColor(context, ThemeAttrs.backgroundDefault))
            addView(this@FeedItemAdView)

            // Register the asset views with the native ad view
            if (!ConfigSettings.instance.DisableWhitespaceTapsInDFPNativeAds) {
                headlineView = backgroundView

            } else {
                headlineView = titleView

            }
            callToActionView = ctaView
            bodyView = excerptView
            if (dfpWrapper.visibility == View.VISIBLE) {
                mediaView = dfpMediaView

            }
            advertiserView = this@FeedItemAdView.advertiserView
            if (publisherLogoContainer.visibility == View.VISIBLE) {
                iconView = publisherLogo

            }
        }.also { nativeAdView = it }
    }

    /**
     * Plays the video once per session when both flags allow. Clearing shouldResumeVideo stops
     * repeat calls from restarting playback until onPageLeave sets it again.
     */
    override fun bindAdTracking() {
        if (shouldResumeVideo && autoPlayEnabled) {
            adItem.getDfpMediaContent()?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /**
     * The app's own click handling runs first, and then the template ad's performClick is called
     * with the asset name.
     */
    private fun onDfpTemplateClick(ad: NativeCustomTemplateAd, assetName: String) {
        AdManager2.handleAdClick(ActivityUtils.getActivity(this), null, adItem.flintAd, contentItem.sourceURL)
        ad.performClick(assetName)
    }

    /**
     * Progress 0 is the expanded state and 1 the collapsed one. backgroundAlpha is fadeOut on 0 to
     * 0.1, fadeIn on 0.9 to 1, and otherwise 0. At 0.5, for example, the promoted text and CTA are
     * transparent, so their jump to the end-state transforms past 0.5 happens while they are
     * hidden.
     */
    private fun updateOffset(pageOffset: Float) {
        if (lastPageOffset == pageOffset) {
            return
        }
        lastPageOffset = pageOffset
        val imageScale = interpolate(pageOffset, 1.0F, 0.5F)
        // Clamping to 0.1 keeps the fade-out at its final value for every offset beyond 0.1.
        val alphaFadeOut = 1.0F - normalize(pageOffset.coerceAtMost(0.1F), 0.0F, 0.1F)
        val alphaFadeIn = normalize(pageOffset.coerceAtLeast(0.9F), 0.9F, 1.0F)
        val backgroundAlpha = when {
            pageOffset in 0.0F..0.1F -> alphaFadeOut
            pageOffset in 0.9F..1.0F -> alphaFadeIn
            else -> 0.0F
        }
        dfpWrapper.let {
            it.scaleX = imageScale
            it.scaleY = imageScale
            it.translationY = pageOffset * imageTranslationY
        }
        // setViewAlpha also switches these views to INVISIBLE at alpha 0, so faded views stop
        // drawing.
        setViewAlpha(titleView, alphaFadeOut)
        setViewAlpha(publisherView, alphaFadeOut)
        setViewAlpha(excerptView, alphaFadeOut)
        setViewAlpha(publisherLogoContainer, alphaFadeOut)
        setViewAlpha(advertiserView, alphaFadeOut)
        promotedTextView.let {
            it.translationX = if (pageOffset <= 0.5F) 0.0F else promotedTextTranslationX
            it.translationY = if (pageOffset <= 0.5F) 0.0F else promotedTextTranslationY
            it.scaleX = if (pageOffset <= 0.5F) 1.0F else promotedTextScale
            it.scaleY = if (pageOffset <= 0.5F) 1.0F else promotedTextScale
            it.alpha = backgroundAlpha
        }
        ctaView.let {
            if (it.visibility == View.GONE) {
                return@let
            }
            it.translationY = if (pageOffset <= 0.5F) 0.0F else ctaTranslationY
            // The CTA scale is applied at every offset, not only past the halfway point.
            it.scaleX = ctaScale
            it.scaleY = ctaScale
            it.alpha = backgroundAlpha
        }
        playButton.let {
            // Hidden controls are skipped so no transform is applied to views that setItem left
            // out.
            if (it.visibility == View.GONE) {
                return@let
            }
            it.translationY = playButtonTranslationY * pageOffset
        }
        muteButton.let {
            if (it.visibility == View.GONE) {
                return@let
            }
            it.translationY = playButtonTranslationY * pageOffset
        }
        // The dismiss view fades in only after 0.9, so it can be tapped only near the collapsed
        // state.
        setViewAlpha(dismissView, alphaFadeIn)
    }

    /**
     * The controls are shown only when the controller has video content, but the lifecycle
     * callbacks are always installed.
     */
    private fun bindVideoController(videoController: VideoController) {
        if (videoController.hasVideoContent()) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener {
                // The icon is chosen from the state before the toggle: if the video is muted now,
                // the icon becomes sound-on and the video is then unmuted.
                muteButton.setImageDrawable(context.getDrawableCompat(if (videoController.isMuted()) DrawableRes.ic_sound_on else DrawableRes.ic_sound_off))
                videoController.mute(!videoController.isMuted())
            }
            playButton.visibility = View.VISIBLE
            playButton.setOnClickListener {
                when {
                    isPlaying -> videoController.pause()
                    else -> videoController.play()
                }
            }
        }
        videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            // When the video ends, the ad's position is reported to dismissListener, the same as a
            // dismiss tap.
            override fun onVideoEnd() {
                isPlaying = false
                playButton.setImageDrawable(context.getDrawableCompat(DrawableRes.ic_play))
                val flintAd = adItem.flintAd
                if (flintAd != null) {
                    val position = flintAd.position
                    dismissListener?.onIndexChanged(position)
                }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                isPlaying = false
                playButton.setImageDrawable(context.getDrawableCompat(DrawableRes.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                isPlaying = true
                playButton.setImageDrawable(context.getDrawableCompat(DrawableRes.ic_pause))
                super.onVideoPlay()
            }

            // Unlike onVideoPlay, starting playback does not change the play button icon.
            override fun onVideoStart() {
                isPlaying = true
                super.onVideoStart()
            }
        })
    }

    /**
     * Passes visibility to the tracker and the owner's callback, then returns the state unchanged.
     */
    override fun onFloaterStateChanged(newState: Boolean): Boolean {
        sessionHelper.setUserVisible(newState)
        onPageOffsetChanged(newState)
        return newState
    }

    /**
     * Pauses auto-played video and sets shouldResumeVideo only if isPlaying was true, so the next
     * bindAdTracking resumes it. Dwell time is logged only when the content item has a viewed
     * metric.
     */
    override fun onPageLeave(dwellTimeMs: Long) {
        if (autoPlayEnabled) {
            adItem.getDfpMediaContent()?.videoController?.pause()
            if (isPlaying) {
                shouldResumeVideo = true
            }
        }
        contentItem.getAdMetricValues()?.viewed?.let { viewed ->
            AdManager2.logAdTiming(viewed, dwellTimeMs, null, null, false)
        }
        onSessionEnded()
    }

    /**
     * GONE views are left untouched, so fading can never reveal a child that setItem hid. Alpha 0
     * maps to INVISIBLE, which keeps the view's layout space but stops drawing it.
     */
    private fun setViewAlpha(view: View, alpha: Float) {
        if (view.visibility != View.GONE) {
            view.let {
                it.alpha = alpha
                it.visibility = when (alpha) {
                    0.0F -> View.INVISIBLE
                    else -> View.VISIBLE
                }
            }
        }
    }

}
