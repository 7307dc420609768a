package flipboard.gui.firstrun

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.resources.ResourceIds
import flipboard.app.R
import flipboard.model.FirstRunSection
import flipboard.util.ImageLoader

/**
 * The first-launch category picker: one tile per category, in equal columns. A tile's tag is its
 * [FirstRunSection]; a selected tile shows its overlay.
 */
class SelectCategoriesGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private val columns = resources.getInteger(R.integer.first_run_categories_columns)
    private val spacing = resources.getDimensionPixelSize(R.dimen.first_run_tile_spacing)

    fun addSection(section: FirstRunSection, selected: Boolean, onClickListener: View.OnClickListener) {
        val tile = LayoutInflater.from(context).inflate(R.layout.first_run_category_tile, this, false)
        tile.findViewById<TextView>(ResourceIds.first_run_tile_title).text = section.title
        if (section.imageURL != null) {
            ImageLoader.with(context).load(section.imageURL).centerCrop().into(tile.findViewById<ImageView>(ResourceIds.first_run_tile_image))
        }
        tile.tag = section
        tile.isSelected = selected
        tile.setOnClickListener(onClickListener)
        addView(tile)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val tileWidth = (width - paddingLeft - paddingRight - spacing * (columns - 1)) / columns
        val tileHeight = tileWidth * 2 / 3
        val exactWidth = MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY)
        val exactHeight = MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(exactWidth, exactHeight)
        }
        val rows = (childCount + columns - 1) / columns
        val height = paddingTop + paddingBottom + rows * tileHeight + (rows - 1).coerceAtLeast(0) * spacing
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val left = paddingLeft + (i % columns) * (child.measuredWidth + spacing)
            val top = paddingTop + (i / columns) * (child.measuredHeight + spacing)
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }
}
