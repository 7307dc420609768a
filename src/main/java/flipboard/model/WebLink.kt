/*
 * Pairs a required title with a required url, both non-null strings.
 */
package flipboard.model

import core.json.Base

class WebLink(
        val title: String,
        val url: String
) : Base()
