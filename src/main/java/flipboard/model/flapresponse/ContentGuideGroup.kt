/*
 * A titled group of ContentGuideItem sections, empty by default, with an optional groupid.
 */
package flipboard.model.flapresponse

import core.json.Base

class ContentGuideGroup(
        val title: String?,
        val sections: List<ContentGuideItem> = ArrayList(),
        val groupid: String?
): Base()
