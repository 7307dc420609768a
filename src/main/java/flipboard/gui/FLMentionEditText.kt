package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.tokenautocomplete.TokenCompleteTextView

/** The comment box: text in which the people mentioned ("@name") are tokens. */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TokenCompleteTextView<String>(context, attrs) {

    override fun getViewForObject(name: String): View = TextView(context).apply { text = "@$name" }

    override fun defaultObject(completionText: String): String = completionText

    /** Starts a reply by mentioning the author ([displayName]) of the comment answered. */
    fun mentionCommentAuthor(userId: String?, displayName: String?) {
        if (!displayName.isNullOrBlank()) addObject(displayName, "@$displayName")
    }
}
