/*
 * Holds a non-null list of TopicGroup entries.
 */
package flipboard.model.flapresponse

import core.json.Base

class CustomizeBoardResponse(
		val groups: List<TopicGroup>
) : Base()
