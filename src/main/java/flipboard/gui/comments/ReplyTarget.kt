package flipboard.gui.comments

import android.widget.MultiAutoCompleteTextView
import flipboard.model.FeedItem

/** What a new comment answers (the item), and the box it is written in. */
interface ReplyTarget {
    fun setTarget(item: FeedItem?)

    val input: MultiAutoCompleteTextView
}
