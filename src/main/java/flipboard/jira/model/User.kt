/*
 * A user from search; avatarUrls is keyed by size strings such as 48x48 and defaults to empty.
 */
package flipboard.jira.model

import app.json.JsonModel

class User(val accountId: String, val displayName: String, val avatarUrls: Map<String, String> = emptyMap()): JsonModel() {

    companion object {

        const val AVATAR_SIZE_PX = 48

        const val AVATAR_URL_KEY_48x48 = "48x48"

    }

}
