package flipboard.gui.section.item

import android.view.View

/**
 * Forwards view clicks to the card view.
 *
 * @param card The card view to send the click to.
 */
internal class ClickForwarder (private val card: PostTabletItemView) : View.OnClickListener {

    override fun onClick(v: View) {
        card.performClick()
    }
}
