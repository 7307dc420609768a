/*
 * Carries optional text and section links; both stay null until assigned.
 */
package flipboard.model

import common.model.BaseModel

class Note : BaseModel() {
    var sectionLinks: List<FeedSectionLink>? = null
    var text: String? = null
}
