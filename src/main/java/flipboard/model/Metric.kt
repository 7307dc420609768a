/*
 * Describes one count by a type string, an optional display name, a raw integer and its text
 * value.
 */
package flipboard.model

import common.model.BaseModel

class Metric @JvmOverloads constructor(val type: String, val displayName: String? = null, val raw: Int = 0, val value: String = "0") : BaseModel() {
    companion object {
        const val TYPE_FAVORITE = "favorite"

        const val TYPE_FOLLOWERS = "follower"

        const val TYPE_FOLLOWING = "follow"

        const val TYPE_ARTICLES = "articles"

        const val TYPE_MAGAZINE_COUNT = "magazineCount"

        const val TYPE_GROUPS_COUNT = "groupCount"

        const val TYPE_STORYBOARD_COUNT = "packageCount"

        const val TYPE_CONTRIBUTORS = "contributors"

        const val TYPE_PLACEHOLDER = "placeholder"
    }
}
