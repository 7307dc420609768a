package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The comments on an item, oldest first, with a box to add one. */
class CommentsActivity : FlipboardActivity() {
    private lateinit var comments: LinearLayout

    override fun getScreenName(): String = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oid = intent.getStringExtra(EXTRA_ITEM_ID)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(content) })
        content.addView(TextView(this).apply { text = intent.getStringExtra(EXTRA_ITEM_TITLE) })
        comments = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(comments)
        val input = EditText(this).apply { setHint(R.string.add_a_comment) }
        content.addView(input)
        content.addView(Button(this).apply {
            setText(R.string.send_button)
            setOnClickListener {
                val text = input.text.toString().trim()
                if (text.isEmpty()) return@setOnClickListener
                FlipboardManager.instance.flapNetwork.reply(oid, text).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        val comment = response.result
                        if (response.success && comment != null) {
                            input.text.clear()
                            addComment(comment)
                        } else {
                            dialogHelper.showError(response.errormessage ?: getString(R.string.please_try_again_later))
                        }
                    }, { dialogHelper.showError(getString(R.string.please_try_again_later)) })
            }
        })
        if (intent.getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)) input.requestFocus()
        FlipboardManager.instance.flapClient.fetchCommentary(FlipboardManager.instance.user, listOfNotNull(oid), object : FlapClient.CommentaryCallback {
            override fun onSuccess(result: CommentaryResult) {
                val all = result.items?.firstOrNull()?.commentary.orEmpty().filter { it.type == Commentary.TYPE_COMMENT }
                runOnUiThread {
                    if (all.isEmpty()) comments.addView(TextView(this@CommentsActivity).apply { setText(R.string.no_comments_yet) })
                    all.forEach { addComment(it) }
                }
            }

            override fun onError(message: String) {
                runOnUiThread { dialogHelper.showError(message) }
            }
        })
    }

    private fun addComment(comment: Commentary) {
        comments.addView(TextView(this).apply { text = "${comment.authorDisplayName.orEmpty()}: ${comment.text.orEmpty()}" })
    }

    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_ITEM_TITLE = "extra_item_title"
        private const val EXTRA_SHOW_KEYBOARD = "extra_show_keyboard"

        /** The comments on [item] of [section] ([showKeyboard]: ready to write one). */
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String, showKeyboard: Boolean): Intent =
            Intent(context, CommentsActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, item.itemActivityId)
                .putExtra(EXTRA_ITEM_TITLE, item.title)
                .putExtra("sid", section.remoteId)
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard)
    }
}
