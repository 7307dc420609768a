package flipboard.model

import common.model.BaseModel

/** How the server customizes an item: a title, text and layout hints of its own, or a video URL. */
class Customizer : BaseModel() {
    var url: String? = null
    var customizations: Customizations? = null
}

/** The customized title, text and layout hints of an item. */
class Customizations : BaseModel() {
    var title: String? = null
    var text: String? = null
    var itemRenderHints: CustomizationsRenderHints? = null
    /** A storyboard that doesn't hint, with an arrow, that it has more pages to the side. */
    var storyboardArrowHintDisabled: Boolean? = null
}

/** The article behind an item, as the publisher's partner page has it. */
class Article : BaseModel() {
    var url: String? = null
    var partnerID: String? = null
}

/** A width and height in pixels (of an ad slot, a video …). */
class Dimensions(val width: Int = 0, val height: Int = 0) : BaseModel()
