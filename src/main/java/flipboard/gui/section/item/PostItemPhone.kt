package flipboard.gui.section.item

/** A phone post item; a page gives its side images (layout [CommonLayout.IMAGE_RIGHT]) one common width. */
interface PostItemPhone {
    var commonImageWidth: Int
    val layout: CommonLayout

    enum class CommonLayout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }
}
