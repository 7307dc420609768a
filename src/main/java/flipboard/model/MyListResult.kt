/*
 * Holds a list of feed sections that starts as an empty list rather than null.
 */
package flipboard.model

import common.model.BaseModel

class MyListResult : BaseModel() {
    var items: List<FeedSection> = listOf()
}
