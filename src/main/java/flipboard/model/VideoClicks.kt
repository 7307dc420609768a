/*
 * Holds one ClickThrough string and a nullable list of ClickTracking strings.
 */
package flipboard.model

import core.json.Base

class VideoClicks(
	val ClickThrough: String?,
	val ClickTracking: List<String>?

): Base()
