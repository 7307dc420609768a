/*
 * Maps a topic info to its remoteid, as a plain Kotlin function.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

internal object TopicIdExtractor : (TopicInfo) -> String {
    override fun invoke(it: TopicInfo): String = it.remoteid
}
