/*
 * Builds a horizontal, padded row with a fixed number of inflated topic tag views separated by
 * fixed-width spacers. All children are created in the constructor, and callers get the views and
 * the width left for them through the public properties.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import app.resources.DimenRes
import app.resources.LayoutRes
import app.util.ScreenUtil
import flipboard.gui.TopicTagView
import java.util.ArrayList

@SuppressLint("ViewConstructor")
class TopicTagRow(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    private val horizontalPadding: Int
    private val itemSpacing: Int
    val topicTagViews: List<TopicTagView>
    val totalAvailableWidthForTopicTagViews: Int

    init {
        horizontalPadding = context.resources.getDimensionPixelSize(DimenRes.spacing_16)
        itemSpacing = context.resources.getDimensionPixelSize(DimenRes.spacing_10)
        // A count of zero fails here rather than yielding an empty row.
        require(maxTopicsPerRow >= 1) { "maxTopicsPerRow must be >= 1" }
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val topicTagViews: MutableList<TopicTagView> = ArrayList()
        for (i in 0 until maxTopicsPerRow) {
            topicTagViews.add(inflateTopicTagView(this))
        }
        this.topicTagViews = topicTagViews
        for (i in 0 until maxTopicsPerRow) {
            // Spacers go only between views, so n views get n-1 spacers, matching the width
            // formula below.
            if (i > 0) {
                val space = Space(context)
                addView(space, itemSpacing, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(this.topicTagViews[i])
        }
        // For example, with a 1080px screen, 40px padding per side, 25px spacing and 3 topics:
        // 1080-80-50 = 950px.
        totalAvailableWidthForTopicTagViews = ScreenUtil.getScreenWidth() - paddingLeft - paddingRight - (maxTopicsPerRow - 1) * itemSpacing
    }

    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView {
        val inflater = LayoutInflater.from(parent.context)
        // Inflated unattached so the loop can add it itself, in order after its spacer.
        return inflater.inflate(LayoutRes.topic_picker_topic_row, parent, false) as TopicTagView
    }
}
