/*
 * Holds TocSection results, an empty list when none are supplied.
 */
package flipboard.model

import common.model.BaseModel

class BoardsResponse(
    val results: List<TocSection> = emptyList()
) : BaseModel()
