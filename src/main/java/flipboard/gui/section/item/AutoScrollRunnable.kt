package flipboard.gui.section.item

/** Moves [pager] on to its next card, then comes back for the one after. */
internal class AutoScrollRunnable(private val pager: CardPager) : Runnable {
    override fun run() {
        pager.setCurrentItem(pager.currentItem + 1, true)
        pager.postDelayed(this, 5000)
    }
}
