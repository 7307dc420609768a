/*
 * Draws a circular badge: a disc filled with the badge type's color, ringed by a white stroke,
 * with the type's icon drawn on top by the image view. The fill color and the icon are set only by
 * setAttribution, which takes both from the chosen BadgeType.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.util.AppUtils

class AttributionBadgeView : AppCompatImageView {
    /**
     * Pairs each badge icon with its fill color; TWEET is the only type that does not use
     * brand_red.
     */
    enum class BadgeType(val iconResId: Int, val colorResId: Int) {
        ADD(DrawableRes.ic_badge_add, ColorRes.brand_red),
        COMMENT(DrawableRes.ic_comment_badge, ColorRes.brand_red),
        LIKE(DrawableRes.ic_badge_like, ColorRes.brand_red),
        TWEET(DrawableRes.ic_badge_twitter, ColorRes.twitter_blue)
    }

    private val fillPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val strokePaint: Paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(DimenRes.facepile_border_thickness).toFloat()
        isAntiAlias = true
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        // Filled circle with a white border, drawn beneath the badge icon
        val cx = width / 2f
        val cy = height / 2f
        // Subtracting the stroke width keeps the stroke, which is centered on the circle's edge,
        // inside the view: a 40x40 view with a 4px stroke gives radius 18, so the stroke's outer
        // edge reaches 20.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, strokePaint)
        // Calling super last draws the icon over the circle rather than under it.
        super.onDraw(canvas)
    }

    fun setAttribution(type: BadgeType) {
        setImageResource(type.iconResId)
        fillPaint.color = AppUtils.getColor(context, type.colorResId)
    }
}
