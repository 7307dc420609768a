/*
 * Holds a non-null list of ContentGuideGroup entries.
 */
package flipboard.model.flapresponse

import core.json.Base

class ContentGuideResponse(
        val groups: List<ContentGuideGroup>
): Base()
