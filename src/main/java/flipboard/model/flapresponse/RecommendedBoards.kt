/*
 * Holds three nullable TopicInfo lists. isValid is true once AppUtils.isNotEmpty accepts any list,
 * checking them in declared order and stopping at the first match.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import core.json.Base
import app.util.AppUtils

class RecommendedBoards(val recommendedResults: List<TopicInfo>?,
						val editorialResults: List<TopicInfo>?,
						val boards: List<TopicInfo>?
): Base() {
	fun isValid(): Boolean = AppUtils.isNotEmpty(recommendedResults) || AppUtils.isNotEmpty(editorialResults)
			|| AppUtils.isNotEmpty(boards)
}
