package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.MultiAutoCompleteTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.gui.comments.CommentsAdapter
import flipboard.gui.comments.PageRenderer
import flipboard.gui.comments.ReplyTarget
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** An item's comment thread, in the rows of flipboard/gui/comments, with the box to add a comment. */
class CommentsActivity : FlipboardActivity(), PageRenderer, ReplyTarget {
    private lateinit var adapter: CommentsAdapter
    private lateinit var item: FeedItem
    private var target: FeedItem? = null

    override lateinit var input: MultiAutoCompleteTextView

    override val commentaryInput: FLMentionEditText?
        get() = input as FLMentionEditText

    override fun getScreenName(): String = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = FlipboardManager.instance.user.getSection(intent.getStringExtra("sid"))
        val found = section?.findItem(intent.getStringExtra(EXTRA_ITEM_ID))
        if (section == null || found == null) {
            finish()
            return
        }
        item = found
        setContentView(R.layout.comments_activity)
        input = findViewById(R.id.comments_input)
        val list = findViewById<RecyclerView>(R.id.comments_list)
        list.layoutManager = LinearLayoutManager(this)
        adapter = CommentsAdapter(this, section, item, list, this, this)
        list.adapter = adapter
        findViewById<android.view.View>(R.id.comments_send).setOnClickListener { send() }
        if (intent.getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)) input.requestFocus()
        FlipboardManager.instance.flapClient.fetchCommentary(FlipboardManager.instance.user, listOfNotNull(item.itemActivityId), object : FlapClient.CommentaryCallback {
            override fun onSuccess(result: CommentaryResult) {
                val activity = result.items?.firstOrNull() ?: return
                runOnUiThread {
                    item.commentary = activity
                    adapter.setComments(activity.commentary.orEmpty().filter { it.type == Commentary.TYPE_COMMENT })
                }
            }

            override fun onError(message: String) {
                runOnUiThread { dialogHelper.showError(message) }
            }
        })
    }

    /** Sends what the box holds as a comment on the item (an empty box sends nothing), then shows it in the thread. */
    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val oid = (target ?: item).itemActivityId
        FlipboardManager.instance.flapNetwork.reply(oid, text).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val comment = response.result
                if (response.success && comment != null) {
                    input.text.clear()
                    target = null
                    adapter.addComment(comment)
                } else {
                    dialogHelper.showError(response.errormessage ?: getString(R.string.please_try_again_later))
                }
            }, { dialogHelper.showError(getString(R.string.please_try_again_later)) })
    }

    override fun reply(item: FeedItem, comment: Commentary) {
        target = item
    }

    override fun setTarget(item: FeedItem?) {
        target = item
    }

    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_SHOW_KEYBOARD = "extra_show_keyboard"

        /** The comments on [item] of [section] ([showKeyboard]: ready to write one). */
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String, showKeyboard: Boolean): Intent =
            Intent(context, CommentsActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, item.id)
                .putExtra("sid", section.remoteId)
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard)
    }
}
