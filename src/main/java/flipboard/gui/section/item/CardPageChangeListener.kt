/*
 * Keeps a looping card pager wrapped around: once scrolling settles on the padding page at either
 * end, it jumps without animation to the matching real card and records that position.
 */
package flipboard.gui.section.item

import androidx.viewpager.widget.ViewPager

class CardPageChangeListener internal constructor(private val pager: CardPager) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val pagePosition: Int
            // Example with cardCount 5: the real cards are 1 to 3, so settling on 0 jumps to 3 and
            // settling on 4 jumps to 1.
            val lastCardPosition = pager.cardCount - 2
            if (pager.currentItem == 0) {
                pager.setCurrentItem(lastCardPosition, false)
                pagePosition = lastCardPosition
            } else if (pager.currentItem > lastCardPosition) {
                pager.setCurrentItem(1, false)
                pagePosition = 1
            } else {
                pagePosition = pager.currentItem
            }

            pager.currentPosition = pagePosition
        }
    }
}
