/*
 * Draws a horizontal strip of page titles that follows a ViewPager, where each title is plain
 * text, an image, or an image with text. As the pager moves, the strip scrolls, resizes its
 * underline and recolours the titles. setElements builds the title views from an Elements source,
 * and setPager registers a PageChangeListener whose callbacks feed updateStrip. A tap on a title
 * goes back through TitleClickListener and sets the pager's current item. applyPageOffset is a
 * separate transform driven from outside that fades the background and shrinks or slides the
 * strip; setPager must run before setElements, which reads the pager's current item.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.AppUtils
import app.toolbox.ObjectPool
import app.util.ScreenUtil
import app.util.rx.ObserverAdapter
import flipboard.gui.FLMediaView
import flipboard.gui.ViewBindings
import flipboard.model.Image
import flipboard.service.AppPrefs
import flipboard.service.ConfigSettings
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader

class SlidingTitleLayout : FrameLayout {
    private val borderInside: Int
    private val itemSpacing: Int
    private val container: ViewGroup
    private val backgroundView: View
    // Recycles text title items between calls to setElements
    private val itemPool = ObjectPool<Class<*>>(1, 10)
    /**
     * Kept in the same order as the container's children, so index i is both page i and child i.
     */
    private val items = ArrayList<TitleItem>()
    private lateinit var viewPager: ViewPager
    private val pageListener = PageChangeListener()
    private val scrollView: View
    private val bottomLine: View
    private val underline: View
    /**
     * Height used to size image titles; their width is derived from it and the image's aspect
     * ratio.
     */
    private val imageHeightDelegate = ViewBindings.bindDimen(this, DimenRes.home_carousel_sliding_image_height)
    private val imageHeight: Int by imageHeightDelegate

    private val clickListener = TitleClickListener()
    /**
     * currentPage and pageOffset hold the last arguments to updateStrip, and the next three hold
     * the last arguments to applyPageOffset, so onLayout can replay both once child positions and
     * widths are valid.
     */
    private var currentPage: Int = 0
    private var pageOffset: Float = 0f
    private var scrollOffset: Float = 0f
    private var scaleTarget: Float = 0f
    private var translationFactor: Float = 0f
    /**
     * stepWidth is itemWidth plus itemSpacing and is reset to 0 by setElements until the next
     * layout measures a child again; applyPageOffset slides the underline by it.
     */
    private var stepWidth: Float = 0f
    private var itemWidth: Float = 0f
    private var elements: Elements = EmptyElements()

    /**
     * Inflates the strip layout into this frame and looks up its child views; the three
     * constructors repeat the same steps, so a change to one has to be copied to the others.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(LayoutRes.sliding_title_strip, this)
        val res = resources
        itemSpacing = res.getDimensionPixelSize(DimenRes.item_space_more)
        borderInside = res.getDimensionPixelSize(DimenRes.home_carousel_scrolling_item_border_inside)
        backgroundView = findViewById(ResourceIds.sliding_title_strip_background)
        scrollView = findViewById(ResourceIds.sliding_title_strip_scroll_view)
        container = findViewById(ResourceIds.sliding_title_strip_container)
        bottomLine = findViewById(ResourceIds.sliding_title_strip_bottom_line)
        underline = findViewById(ResourceIds.sliding_title_strip_underline)
        // The underline drawable comes from the user preference, which falls back to the config
        // default when the preference is unset.
        underline.setBackgroundResource(
            if (AppPrefs.prefs.getBoolean("pref_key_enable_rainbow_underline_in_home", ConfigSettings.instance.EnableRainbowUnderlineInHome))
                DrawableRes.rainbow_underline
            else
                ColorRes.brand_red
        )
        // The underline starts at borderInside, the same left margin the first title gets, and
        // pivotX 0 makes scaleX stretch it rightwards from that edge.
        var lp = underline.layoutParams as MarginLayoutParams
        lp.marginStart = borderInside
        underline.layoutParams = lp
        underline.pivotX = 0f
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(LayoutRes.sliding_title_strip, this)
        val res = resources
        itemSpacing = res.getDimensionPixelSize(DimenRes.item_space_more)
        borderInside = res.getDimensionPixelSize(DimenRes.home_carousel_scrolling_item_border_inside)
        backgroundView = findViewById(ResourceIds.sliding_title_strip_background)
        scrollView = findViewById(ResourceIds.sliding_title_strip_scroll_view)
        container = findViewById(ResourceIds.sliding_title_strip_container)
        bottomLine = findViewById(ResourceIds.sliding_title_strip_bottom_line)
        underline = findViewById(ResourceIds.sliding_title_strip_underline)
        underline.setBackgroundResource(
            if (AppPrefs.prefs.getBoolean("pref_key_enable_rainbow_underline_in_home", ConfigSettings.instance.EnableRainbowUnderlineInHome))
                DrawableRes.rainbow_underline
            else
                ColorRes.brand_red
        )
        var lp = underline.layoutParams as MarginLayoutParams
        lp.marginStart = borderInside
        underline.layoutParams = lp
        underline.pivotX = 0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(LayoutRes.sliding_title_strip, this)
        val res = resources
        itemSpacing = res.getDimensionPixelSize(DimenRes.item_space_more)
        borderInside = res.getDimensionPixelSize(DimenRes.home_carousel_scrolling_item_border_inside)
        backgroundView = findViewById(ResourceIds.sliding_title_strip_background)
        scrollView = findViewById(ResourceIds.sliding_title_strip_scroll_view)
        container = findViewById(ResourceIds.sliding_title_strip_container)
        bottomLine = findViewById(ResourceIds.sliding_title_strip_bottom_line)
        underline = findViewById(ResourceIds.sliding_title_strip_underline)
        underline.setBackgroundResource(
            if (AppPrefs.prefs.getBoolean("pref_key_enable_rainbow_underline_in_home", ConfigSettings.instance.EnableRainbowUnderlineInHome))
                DrawableRes.rainbow_underline
            else
                ColorRes.brand_red
        )
        var lp = underline.layoutParams as MarginLayoutParams
        lp.marginStart = borderInside
        underline.layoutParams = lp
        underline.pivotX = 0f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // viewPager is lateinit, so this check avoids reading it when the view is attached before
        // setPager; offset 0 snaps the strip to the current page.
        if (::viewPager.isInitialized) {
            updateStrip(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The width comes from the child at childCount - 2; with fewer than two children
        // getChildAt returns null and itemWidth and stepWidth keep their previous values.
        val lastChild = container.getChildAt(container.childCount - 2)
        if (lastChild != null) {
            itemWidth = lastChild.width.toFloat()
            stepWidth = itemWidth + itemSpacing
        }
        // Item lefts and widths can change on every layout, so the stored scroll state and page
        // offset are applied again here.
        updateStrip(currentPage, pageOffset)
        applyPageOffset(scrollOffset, scaleTarget, translationFactor)
    }

    fun setElements(elements: Elements) {
        // Old views are dropped and text items go back to the pool before rebuilding, and items is
        // cleared so its indices line up with the new elements.
        container.removeAllViews()
        for (item in items) {
            if (item is TextItem) {
                itemPool.release(item.javaClass, item)
            }
        }
        items.clear()
        stepWidth = 0f
        val currentItem = viewPager.currentItem
        // Width given to fixed-width text titles, for example a 1080 px screen with a 48 px
        // borderInside gives 1032.
        val maxWidth = ScreenUtil.getScreenWidth() - borderInside
        val count = elements.getCount2()

        for (i in 0 until count) {
            val title: CharSequence = elements.getPageTitle(i)
            val image: Image? = elements.getImage(i)
            val fallbackImage: Image? = elements.getFallbackImage(i)
            val item: TitleItem
            val width: Int
            if (image != null) {
                // For example, a 40 px imageHeight and an aspect ratio of 2.5 give a width of 100
                // px, with the fraction truncated.
                width = (imageHeight.toFloat() * image.aspectRatio()).toInt()
                val imageItem = ImageTextItem(context, container, clickListener)
                item = imageItem
                imageItem.bind(title, image)
            } else if (fallbackImage != null) {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                val imageItem = CompositeItem(context, container, clickListener)
                item = imageItem
                imageItem.bind(title, fallbackImage)
            } else {
                // Reuses a pooled TextItem when one is available and otherwise inflates a new one.
                var textItem: TextItem? = itemPool.acquire(TextItem::class.java, TextItem::class.java)
                if (textItem == null) {
                    textItem = TextItem(context, container, clickListener)
                }
                item = textItem
                textItem.setTitle(title)
                val textView = textItem.getTextView()
                var widthMeasure = FLTextUtil.measureTextWidth(textView, title)
                // A fixed-width title stretches to maxWidth only when its measured text fits
                // within it; a longer title wraps its content.
                if (widthMeasure <= maxWidth && elements.isFixedWidth(i)) {
                    width = maxWidth
                } else {
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

            val view = item.getView()
            var lp = view.layoutParams as MarginLayoutParams
            lp.width = width
            // The first title is inset by borderInside and each title except the last gets
            // itemSpacing on its right, so spacing appears only between titles.
            lp.leftMargin = if (i == 0) borderInside else 0
            lp.rightMargin = if (i == count - 1) 0 else itemSpacing
            view.layoutParams = lp

            // Starts with the pager's current page fully active and every other title inactive,
            // before any scroll callback arrives.
            item.setFraction(if (i == currentItem) 1f else 0f)
            container.addView(item.getView())
            items.add(item)
        }

        // Stored after the views are built; updateStrip and the underline sizing query
        // isFixedWidth and isSeparator from it.
        this.elements = elements
    }

    /**
     * Moves the listener from the old pager to the new one so that only one pager drives the
     * strip.
     */
    fun setPager(pager: ViewPager) {
        if (::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageListener)
        }
        pager.addOnPageChangeListener(pageListener)
        viewPager = pager
    }

    /**
     * Records position and offset even when it returns early, so onLayout can replay them after
     * the children exist. The scroll target and the underline width are both blended between the
     * current title and the next one by offset. For example, a blended width of 250 with an
     * underline measured at 100 gives scaleX 2.5.
     */
    private fun updateStrip(position: Int, offset: Float) {
        currentPage = position
        pageOffset = offset
        val childCount = container.childCount
        if (childCount == 0 || position < 0 || position >= childCount) {
            return
        }
        val item = container.getChildAt(position)
        var currentScale: Float
        var scrollX: Int = item.left - borderInside
        val nextPosition = position + 1
        if (nextPosition < childCount) {
            val nextItem = container.getChildAt(nextPosition)
            // When the next title is fixed width, the underline keeps itemWidth instead of
            // blending toward the wide fixed title.
            currentScale = if (elements.isFixedWidth(nextPosition)) {
                itemWidth
            } else {
                AppUtils.interpolate(offset, item.width.toFloat(), nextItem.width.toFloat())
            }
            scrollX = AppUtils.interpolate(offset, scrollX.toFloat(), (nextItem.left - borderInside).toFloat()).toInt()
        } else {
            // The last title has no neighbour to blend toward, so it uses itemWidth.
            currentScale = itemWidth
        }
        scrollView.scrollTo(scrollX, 0)
        val underlineWidth = underline.measuredWidth
        // Before the underline is measured its width is 0, and scale 1 avoids dividing by zero.
        underline.scaleX = if (underlineWidth == 0) 1f else currentScale / underlineWidth

        // The current title gets 1 - offset, the next gets offset, and all others get 0;
        // separators always stay at 0. For example, position 2 with offset 0.3 gives title 2 0.7
        // and title 3 0.3.
        for ((index, item) in items.withIndex()) {
            var itemOffset = 0f
            if (!elements.isSeparator(index)) {
                if (index == position) {
                    itemOffset = 1f - offset
                } else if (index == nextPosition) {
                    itemOffset = offset
                }
            }
            item.setFraction(itemOffset)
        }
    }

    /**
     * Offsets of 0 or below restore the full strip and shift it by -offset times its width, so
     * -0.2 on a 1000 px view moves it 200 px right. Offsets in (0, 1] shrink, slide and fade it.
     * Offsets above 1 change nothing.
     */
    fun applyPageOffset(offset: Float, scale: Float, translation: Float) {
        scrollOffset = offset
        scaleTarget = scale
        translationFactor = translation
        if (offset <= 0f) {
            backgroundView.alpha = 1f
            bottomLine.alpha = 1f

            scrollView.scaleX = 1f
            scrollView.scaleY = 1f
            scrollView.translationX = -offset * scrollView.width
            scrollView.setVisibility(View.VISIBLE)

            underline.translationX = 0f

        } else if (0f < offset && offset <= 1f) {
            // Background and bottom line fade from 1 at offset 0 to 0 at offset 0.5, so 0.25 gives
            // 0.5. Above 0.5 their alpha is not set here and keeps the last value applied.
            if (offset <= 0.5f) {
                val alpha = (0.5f - offset) / 0.5f
                backgroundView.alpha = alpha
                bottomLine.alpha = alpha
            }

            val newscale = AppUtils.interpolate(offset, 1f, scale)
            // Pivot at the left edge makes the strip shrink toward its start.
            scrollView.pivotX = 0f
            scrollView.scaleX = newscale
            scrollView.scaleY = newscale
            scrollView.translationX = translation * offset
            // The strip is hidden once the offset reaches 0.999.
            scrollView.visibility = if (offset >= 0.999f) View.INVISIBLE else View.VISIBLE

            // The underline slides left by one whole title step as the offset reaches 1.
            underline.translationX = -offset * stepWidth
        }
    }

    /**
     * onPageScrolled drives continuous updates. onPageSelected acts only while the pager is idle,
     * because during a drag or settle the scroll callbacks already move the strip.
     */
    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        private var mScrollState = 0
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val childCount = container.childCount
            if (childCount == 0 || position < 0 || position >= childCount) {
                return
            }
            updateStrip(position, positionOffset)
        }

        override fun onPageSelected(position: Int) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateStrip(position, 0f)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            mScrollState = state;
        }
    }

    /**
     * Finds the tapped view's index among the container children and selects that page; the
     * pager's scroll callbacks then move the strip.
     */
    private inner class TitleClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val container = this@SlidingTitleLayout.container
            val childCount = container.childCount
            for (i in 0 until childCount) {
                val child = container.getChildAt(i)
                if (view == child) {
                    if (viewPager.currentItem != i) {
                        viewPager.currentItem = i
                    }
                    break
                }
            }
        }
    }

    /**
     * Inflated without attaching to the parent, so setElements can set layout params before adding
     * the view itself; every title shares the one click listener.
     */
    private abstract class TitleItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener, layoutResId: Int) {
        private val itemView: View
        fun getView(): View = itemView

        init {
            itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false)
            itemView.setOnClickListener(onTitleClickListener)
        }

        abstract fun setFraction(fraction: Float)
    }

    private class TextItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) :
        TitleItem(context, parent, onTitleClickListener, LayoutRes.sliding_title) {
        private val textView: TextView = getView().findViewById(ResourceIds.sliding_title_text_view)
        private val activeColor: Int = AppUtils.getColor(context, ColorRes.black)
        private val inactiveColor: Int = AppUtils.getColor(context, ColorRes.gray_light)

        fun setTitle(title: CharSequence) {
            textView.text = title
        }

        fun getTextView(): TextView = textView

        /**
         * Fractions of exactly 0 or 1 use the fixed colours; values in between blend from inactive
         * to active.
         */
        override fun setFraction(fraction: Float) {
            val color = when (fraction) {
                0f -> inactiveColor
                1f -> activeColor
                else -> ScreenUtil.interpolateColor(inactiveColor, activeColor, fraction)
            }
            textView.setTextColor(color)
        }
    }

    private class ImageTextItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) :
        TitleItem(context, parent, onTitleClickListener, LayoutRes.sliding_image) {
        private val titleView: TextView = getView().findViewById(ResourceIds.sliding_image_text_view)
        private val imageView: FLMediaView = getView().findViewById<FLMediaView>(ResourceIds.sliding_image_image_view).apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        private val activeColor: Int = AppUtils.getColor(context, ColorRes.black)
        private val inactiveColor: Int = AppUtils.getColor(context, ColorRes.gray_light)

        fun bind(title: CharSequence, image: Image) {
            // doOnNext hides the title each time the loader emits, so the image takes the text's
            // place once it loads.
            AppUtils.setTextOrHide(titleView, title)

            val context = getView().context
            ImageLoader.with(context).load(image.getImage()).show(imageView)
                .doOnNext {
                    titleView.visibility = View.GONE
                }.subscribe(ObserverAdapter())
        }

        override fun setFraction(fraction: Float) {
            val color = when (fraction) {
                0f -> inactiveColor
                1f -> activeColor
                else -> ScreenUtil.interpolateColor(inactiveColor, activeColor, fraction)
            }
            titleView.setTextColor(color)

            // Image alpha runs from 0.25 when inactive to 1 when active; a fraction of 0.5 gives
            // 0.625.
            imageView.getOrCreateImageView().alpha = fraction * 0.75f + 0.25f
        }
    }


    private class CompositeItem(context: Context, parent: ViewGroup, onTitleClickListener: View.OnClickListener) :
        TitleItem(context, parent, onTitleClickListener, LayoutRes.sliding_composite_image_text) {
        private val textView: TextView = getView().findViewById(ResourceIds.sliding_composite_text_view)
        private val imageView: FLMediaView = getView().findViewById<FLMediaView>(ResourceIds.sliding_composite_image_view)
                .apply {
                    setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
        private val activeColor: Int = AppUtils.getColor(context, ColorRes.black)
        private val inactiveColor: Int = AppUtils.getColor(context, ColorRes.gray_light)

        fun bind(title: CharSequence, image: Image) {
            // Unlike ImageTextItem, the text stays visible after the image loads, and the medium
            // URL is used.
            textView.text = title

            val context = getView().context
            ImageLoader.with(context).load(image.mediumURL).show(imageView).subscribe(ObserverAdapter())
        }

        override fun setFraction(fraction: Float) {
            val color = when (fraction) {
                0f -> inactiveColor
                1f -> activeColor
                else -> ScreenUtil.interpolateColor(inactiveColor, activeColor, fraction)
            }
            textView.setTextColor(color)

            imageView.getOrCreateImageView().alpha = fraction * 0.75f + 0.25f
        }
    }

    /**
     * Supplies the titles, with each index matching a pager page and a container child. An image
     * takes priority over a fallback image, and with neither the title is plain text.
     */
    interface Elements {
        fun getCount2(): Int

        fun isFixedWidth(index: Int): Boolean

        fun getImage(index: Int): Image?

        fun getFallbackImage(index: Int): Image?

        fun getPageTitle(index: Int): CharSequence

        fun isSeparator(index: Int): Boolean
    }

    /**
     * Default source before setElements runs, so updateStrip can query elements without a null
     * check.
     */
    class EmptyElements : Elements {
        override fun getCount2(): Int = 0
        override fun isFixedWidth(index: Int): Boolean = false
        override fun getImage(index: Int): Image? = null
        override fun getFallbackImage(index: Int): Image? = null
        override fun getPageTitle(index: Int): CharSequence = ""
        override fun isSeparator(index: Int): Boolean = false
    }
}
