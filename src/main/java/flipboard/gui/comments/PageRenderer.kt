package flipboard.gui.comments

import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem

/** The comment thread's screen as its rows see it: the comment box, and replying to a comment. */
interface PageRenderer {
    val commentaryInput: FLMentionEditText?

    fun reply(item: FeedItem, comment: Commentary)
}
