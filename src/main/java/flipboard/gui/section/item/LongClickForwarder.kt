package flipboard.gui.section.item

import android.view.View

/**
 * Forward events to be handled by the card view.
 *
 * @param card Reference to the card view.
 */
internal class LongClickForwarder(private val card: PostTabletItemView) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return card.performLongClick()
    }
}
