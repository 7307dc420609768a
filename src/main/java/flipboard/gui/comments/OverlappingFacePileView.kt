package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import core.util.ObservableDelegate
import app.resources.DimenRes
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.section.FollowerCountFormatter
import kotlin.math.min

/**
 * This is the facepile, used to display an overlapping series of users.
 * It can show as many members as it can horizontally fit (up to 20), overlapping them by a fixed amount.
 * The more members it has, the wider it will look.
 */
class OverlappingFacePileView : MarginViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** The size of each avatar (width and height, in pixels) */
    var avatarSize: Int by ObservableDelegate { resources.getDimensionPixelSize(DimenRes.facepile_avatar_size) }

    /** The amount of overlap between adjacent avatars (in pixels) */
    private var avatarOverlap: Int by ObservableDelegate { resources.getDimensionPixelSize(DimenRes.facepile_overlap) }

    private val borderThicknessPx: Int by bindDimen(DimenRes.facepile_border_thickness)
    private var facePileBorderColor = Color.WHITE
    private var facePileList = emptyList<Face>()
    private val avatarViewList = ArrayList<FLMediaView>()

    private val avatarSpacing
        get() = avatarSize - avatarOverlap

    /** A helper class to describe a displayName and avatar url. */
    class Face(val displayName: String, val avatarUrl: String?)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        val top = paddingTop
        val availableFullRectHeight = b - t - paddingBottom // the value of bottom in "full rect" coordinates

        for (i in 0 until avatarViewList.size) {
            val child = avatarViewList[i]
            if (child.visibility != GONE) {
                // Each visible child starts avatarSpacing after the previous one, so it covers the
                // last avatarOverlap pixels of it; later children draw on top.
                MarginViewGroup.layoutRight(child, left + child.measuredWidth, top, availableFullRectHeight, Gravity.CENTER)
                left += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalAvailableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // With n faces the width is avatarSize + avatarSpacing * (n - 1), which equals
        // avatarOverlap + avatarSpacing * n. So n = (width - overlap) / spacing; e.g. 100px, size
        // 30, overlap 10 gives 90 / 20 = 4 faces, using 90px.
        val totalAvailableWidthExcludingOverlap = (totalAvailableWidth.coerceAtLeast(0) - avatarOverlap)
        val overlappingFacesCount = totalAvailableWidthExcludingOverlap / avatarSpacing

        // Loop through the avatars and hide any which are going to be clipped - then recalculate the remaining avatar # to display
        for (i in 0 until avatarViewList.size) {
            val avatarView = avatarViewList[i]
            // Hiding here is one-way; only setFacePileList makes a view VISIBLE again, so a later
            // wider measure does not bring it back.
            if (i >= overlappingFacesCount) {
                avatarView.visibility = GONE
            }
            if (avatarView.visibility != GONE) {
                measureChildWithMargins(avatarView, widthMeasureSpec, heightMeasureSpec)
            }
        }

        val avatarViewCount = avatarViewList.size
        val actualFacesCount = min(avatarViewCount, overlappingFacesCount)
        setMeasuredDimension(
                avatarSize + avatarSpacing * (actualFacesCount - 1) + paddingLeft + paddingRight,
                avatarSize + paddingTop + paddingBottom) // only need space for one avatar vertically
    }

    /**
     * The color is read only when avatars are bound, so call this before setFacePileList.
     */
    fun setFacePileBorderColor(color: Int) {
        facePileBorderColor = color
    }

    fun setFacePileList(list: List<Face>) {
        facePileList = list
        // At most 20 views are ever created. Surplus views are never removed; they are kept GONE
        // for reuse.
        val facesToDisplay = min(list.size, 20)

        // Add views we need to the avatarList
        repeat(facesToDisplay - avatarViewList.size) {
            val imageView = FLMediaView(context).apply {
                layoutParams = MarginLayoutParams(avatarSize, avatarSize)
            }
            avatarViewList.add(imageView)
            addView(imageView)
        }

        // Bind our avatar
        avatarViewList.forEachIndexed { i, imageView ->
            if (i < facesToDisplay) {
                // Must be reset, since onMeasure or an earlier shorter list may have left it GONE.
                imageView.visibility = VISIBLE
                val face = facePileList[i]
                FollowerCountFormatter.loadAvatar(context, face.displayName,
                        face.avatarUrl, imageView, avatarSize,
                        borderThicknessPx, facePileBorderColor)
            } else {
                imageView.visibility = GONE
            }
        }
        requestLayout() // Give the layout a kick to get the new avatars rendered
    }
}
