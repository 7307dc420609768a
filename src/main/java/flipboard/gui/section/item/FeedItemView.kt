package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/** Page [index] of an item drawn from its overlays: texts and images placed by insets (fractions of the page). */
class FeedItemView(context: Context) : FrameLayout(context), CarouselPage {
    var index = 0
    private var topOffset = 0
    private var pageHeight = 0

    /** Leaves [headerHeight] pixels at the top and lays the overlays out over the [height] below. */
    fun setLayoutMetrics(headerHeight: Int, height: Int) {
        topOffset = headerHeight
        pageHeight = height
        requestLayout()
    }

    fun bind(section: Section, item: FeedItem) {
        removeAllViews()
        for (overlay in item.overlayCustomizations.orEmpty().filter { it.targetMultipageIndex == index }) {
            val view: View = if (overlay.image != null) {
                FLMediaView(context).also { ImageLoader.with(context).load(overlay.image).into(it) }
            } else {
                TextView(context).apply {
                    text = overlay.text
                    if (overlay.fontSize > 0) setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay.fontSize.toFloat())
                    typeface = FlipboardManager.instance.getTypeface(overlay.fontWeight ?: "normal")
                }
            }
            overlay.clickOutURL?.let { url -> view.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            view.tag = overlay
            addView(view)
        }
    }

    override fun setCarouselPageActive(isActive: Boolean) {
        for (i in 0 until childCount) (getChildAt(i) as? FLMediaView)?.setActive(isActive)
    }

    private fun box(overlay: OverlayCustomizations, width: Int, height: Int) = intArrayOf(
        (overlay.leftInset * width).toInt(), topOffset + (overlay.topInset * height).toInt(),
        width - (overlay.rightInset * width).toInt(), topOffset + height - (overlay.bottomInset * height).toInt())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val contentHeight = if (pageHeight > 0) pageHeight else height - topOffset
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val overlay = child.tag as OverlayCustomizations
            val (l, t, r, b) = box(overlay, width, contentHeight).toList()
            var maxWidth = (r - l).coerceAtLeast(0)
            var maxHeight = (b - t).coerceAtLeast(0)
            if (overlay.image != null) {
                if (overlay.imageMaxWidth > 0) maxWidth = minOf(maxWidth, (overlay.imageMaxWidth * width).toInt())
                if (overlay.imageMaxHeight > 0) maxHeight = minOf(maxHeight, (overlay.imageMaxHeight * contentHeight).toInt())
                val aspect = overlay.image.aspectRatio()
                if (aspect > 0) maxHeight = minOf(maxHeight, (maxWidth / aspect).toInt())
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY))
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentHeight = if (pageHeight > 0) pageHeight else bottom - top - topOffset
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val overlay = child.tag as OverlayCustomizations
            val (l, t, r, b) = box(overlay, right - left, contentHeight).toList()
            val x = when (overlay.horizontalAlignment) {
                "right" -> r - child.measuredWidth
                "center" -> (l + r - child.measuredWidth) / 2
                else -> l
            }
            val y = when (overlay.verticalAlignment) {
                "bottom" -> b - child.measuredHeight
                "center" -> (t + b - child.measuredHeight) / 2
                else -> t
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }
}
