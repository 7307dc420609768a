/*
 * A titled group of TopicInfo subsections, empty when none are given.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import core.json.Base

class TopicGroup(
		val title: String?,
		val subsections: List<TopicInfo> = listOf()
): Base()
