/*
 * Holds one content guide entry as read-only fields on a Base subclass, and every field except the
 * followers count may be null.
 */
package flipboard.model.flapresponse

import flipboard.model.Image

import core.json.Base

class ContentGuideItem(
        val type: String?,
        val service: String?,
        val title: String?,
        val remoteid: String?,
        val image: Image?,
        val authorImage: Image?,
        val description: String?,
        val followers: Int,
        val feedType: String?
): Base()
