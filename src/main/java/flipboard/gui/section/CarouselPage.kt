package flipboard.gui.section

/** An item view that plays or animates only while its page of a carousel is the one shown. */
interface CarouselPage {
    fun setCarouselPageActive(isActive: Boolean)
}
