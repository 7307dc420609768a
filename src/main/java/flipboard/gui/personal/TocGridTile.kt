package flipboard.gui.personal

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import app.toolbox.rx.ResultObserver
import app.toolbox.rx.RxTransformer
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.ViewBindings
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import flipboard.util.FeedItemUtil
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

/**
 * A single section's tile on a grid of table of contents icons.
 */
class TocGridTile(context: Context) : ConstraintLayout(context) {
    private val titleTextView: TextView by ViewBindings.bindView(this, ResourceIds.toc_grid_tile_title)
    val imageView: FLMediaView by ViewBindings.bindView(this, ResourceIds.toc_grid_tile_image)
    private val subtitleTextView: TextView by ViewBindings.bindView(this, ResourceIds.toc_grid_tile_subtitle)
    private val gradientOverlayView: View by ViewBindings.bindView(this, ResourceIds.toc_grid_tile_gradient_overlay)
    private val iconView: ImageView by ViewBindings.bindView(this, ResourceIds.toc_grid_tile_icon)
    private val spinnerView: ProgressBar by ViewBindings.bindView(this, ResourceIds.toc_grid_tile_spinner)

    private val hoverViewsStub: ViewStub by ViewBindings.bindView(
        this,
        ResourceIds.toc_grid_tile_hover_views_stub
    )
    private var hoverHolder: HoverViews? = null

    var placeholderResId: Int = 0

    var section: Section? = null
        set(value) {
            field = value
            if (value != null) {
                bindSection(value)
                setSpinnerVisible(value.isInProgress)
            }
        }

    init {
        LayoutInflater.from(context).inflate(LayoutRes.toc_grid_tile, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        section?.let { section ->
            // Watch for changes in item updates of the section.
            AppUtils.applySchedulers(section.itemEventBus.events())
                .doOnNext(SectionEventObserver(section, this))
                .let { ActivityUtils.bindTo(it, this) }
                .subscribe(DisposableSubscriber())
            setSpinnerVisible(false)

            bindSection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hide the hover views immediately without animation.
        hoverHolder?.hide()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        val section = section
        if (hovered) {
            if (section != null) {
                // Only show the hover view while no subtitle is shown.
                if (subtitleTextView.visibility != View.VISIBLE) {
                    val holder = hoverHolder ?: HoverViews(hoverViewsStub.inflate()).also {
                        hoverHolder = it
                    }
                    section.itemsObservable
                        .compose(RxTransformer())
                        .map(TitleExtractor)
                        .filter(NonBlankFilter)
                        .take(holder.titleViews.size.toLong()) // At most one title per title view.
                        .toList() // Wrap titles back into a single list for consumption.
                        .doOnSuccess(
                            Consumer { titles ->
                                // The subtitle may have become visible, or the tile may have been
                                // unhovered or rebound to another section in the meantime.
                                if (subtitleTextView.visibility == View.VISIBLE) {
                                    holder.hide()
                                } else if (isHovered && section == this.section) {
                                    val backgroundColor = section.tocItem
                                        ?.getAvailableImage()?.dominantColors?.getOrNull(0)
                                        ?.let {
                                            // Cap each channel of the dominant color and make it semi-transparent.
                                            val red = (it shr 16) and 0xFF
                                            val green = (it shr 8) and 0xFF
                                            val blue = it and 0xFF
                                            Color.argb(150, red.coerceAtMost(128), green.coerceAtMost(128), blue.coerceAtMost(128))
                                        }
                                        ?: AppUtils.getColor(context, ColorRes.translucent_black_60)
                                    holder.showTitles(titles, backgroundColor)
                                }
                            }
                        )
                        .subscribe(ResultObserver())
                }
            }
        } else {
            hoverHolder?.fadeOut()
        }
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                true
            }
            else -> super.onHoverEvent(event)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        val heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    private fun setSpinnerVisible(visible: Boolean) {
        spinnerView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun bindSection(section: Section) {
        imageView.clear()
        val remoteId = section.remoteId
        val title = section.displayTitle
        var displayTitle = if (section.isTopicFeed) {
            title?.let { TextFormatting.formatTopicTitle(it) }
        } else {
            title
        }
        titleTextView.text = displayTitle

        if (FeedItemUtil.isTvSection(section)) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(AppUtils.getDrawableCompat(context, DrawableRes.ic_bottom_nav_flipboard_tv))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        if (FlipboardManager.instance.isAccountService(remoteId) && !FlipboardManager.instance.user.hasAccount(remoteId)) {
            // Show the "Sign in..." text for services that haven't been signed in.
            gradientOverlayView.visibility = View.VISIBLE

            val service = FlipboardManager.instance.getConfigService(section.remoteId)
            val backgroundColor = service.tocServiceTileColor?.let {
                Color.parseColor("#$it")
            } ?: AppUtils.getColor(context, ColorRes.no_content_tile_background)
            setBackgroundColor(backgroundColor)

            subtitleTextView.text = service.tocSignInText()
                ?: context.getString(StringResources.toc_sign_in_button_description)
            subtitleTextView.visibility = View.VISIBLE
            return
        }

        gradientOverlayView.visibility = View.INVISIBLE
        background = null

        // Reset the subtitle text and default to be invisible.
        subtitleTextView.text = null
        subtitleTextView.visibility = View.GONE

        // Show the section icon as backup for the image loading below.
        val iconDrawable = AppUtils.getDrawableCompat(context, placeholderResId)

        val item = section.tocItem
        imageView.setDrawable(iconDrawable)
        // Use the briefing cover image from the section's meta when applicable.
        val coverImageUrl = section.meta.briefingSectionImageUrl
        if (FlipboardManager.instance.user.isFirstRun && coverImageUrl != null) {
            ImageLoader.with(context).load(coverImageUrl)
                .placeholder(iconDrawable)
                .into(imageView)
                .let { ActivityUtils.bindTo(it, this) }
                .doOnNext(Consumer { gradientOverlayView.visibility = View.VISIBLE }) // Only show gradient when an image can be shown.
                .subscribe(DisposableSubscriber())
        } else if (item != null) {
            val image = item.getAvailableImage()
            if (image != null) {
                // Show the cover image.
                ImageLoader.with(context).load(image)
                    .placeholder(iconDrawable)
                    .into(imageView)
                    .let { ActivityUtils.bindTo(it, this) }
                    .doOnNext(Consumer { gradientOverlayView.visibility = View.VISIBLE }) // Only show gradient when an image can be shown.
                    .subscribe(DisposableSubscriber())
            } else {
                // No cover image. Show the formatted item text instead.
                subtitleTextView.text = FollowerCountFormatter.format(item)
                subtitleTextView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles events fired by a specific section of this grid tile.
     */
    private class SectionEventObserver(
        private val section: Section,
        private val tile: TocGridTile
    ) : Consumer<Section.FetchEvent> {
        override fun accept(event: Section.FetchEvent) {
            when (event) {
                is Section.FetchEvent.FetchReset -> tile.setSpinnerVisible(true)
                is Section.FetchEvent.FetchEnded,
                is Section.FetchEvent.FetchError,
                -> {
                    tile.setSpinnerVisible(false)
                    // Rebind the section to get the updated tocItem and trigger cover image loads.
                    tile.bindSection(section)
                }
                else -> return
            }
        }
    }

    private object TitleExtractor : Function<FeedItem, String> {
        override fun apply(t: FeedItem): String {
            var item = t
            val items = item.items
            if (item.isGroup && items != null) {
                // Look the first object in groups.
                item = items.getOrNull(0) ?: item
            }

            return FollowerCountFormatter.format(item) ?: ""
        }
    }

    private object NonBlankFilter : Predicate<String> {
        override fun test(t: String) = t.isNotBlank()
    }

    /**
     * Holder class for hover views.
     */
    private class HoverViews(private val hoverView: View) {
        val titleViews = arrayOf(
            hoverView.findViewById<FLStaticTextView>(ResourceIds.toc_grid_tile_hover_title_1),
            hoverView.findViewById<FLStaticTextView>(ResourceIds.toc_grid_tile_hover_title_2),
            hoverView.findViewById<FLStaticTextView>(ResourceIds.toc_grid_tile_hover_title_3)
        )

        /**
         * Show within the first 3 arguments to the corresponding title views, and clean up
         * unused title views if the size of the list is smaller than 3.
         */
        fun showTitles(titles: List<String>, backgroundColor: Int) {
            val size = titles.size

            titleViews.forEachIndexed { index, titleView ->
                if (index < size) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = titles[index]
                } else {
                    titleView.visibility = View.GONE
                }
            }

            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(backgroundColor)
            hoverView.animate()
                .alpha(1f)
                .setDuration(200)
                .withLayer()
                .start()
        }

        /**
         * Hide the hover view immediately without any animation.
         */
        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }

        /**
         * Fade out the hover view with animation.
         */
        fun fadeOut() {
            hoverView.animate()
                .alpha(0f)
                .setDuration(200)
                .withLayer()
                .start()
        }
    }
}
