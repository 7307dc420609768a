package flipboard.model

import common.model.BaseModel

/** How the server asks an item to be laid out. */
class CustomizationsRenderHints : BaseModel() {
    var style: String? = null
    var size: Size? = null
    var numbered: Boolean? = null
    var multipageSpan: Int? = null
    var autoplayWithoutSound: Boolean? = null
    var overlays: List<OverlayCustomizations>? = null
    var galleryLayout: List<GalleryCustomizations>? = null
    /** The footer of a gallery: its title, text, and the button that leads out (its text and URL). */
    var galleryTitle: String? = null
    var galleryDescription: String? = null
    var galleryClickOutButtonText: String? = null
    var galleryClickOutButtonURL: String? = null

    enum class Size {
        Small,
        Medium,
        Large
    }
}

/** Where one image of a gallery goes: its frame (x, y, width, height as fractions of the page). */
class GalleryCustomizations(val frame: List<Float>?) : BaseModel()
