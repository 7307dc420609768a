package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FlipUIPresenter
import flipboard.gui.ToastHelper
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Flips a shared link ([Intent.EXTRA_TEXT]) into one of the user's magazines, with an optional comment.
 */
class ShareActivity : FlipboardActivity() {

    override fun getScreenName(): String = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(content)
        content.addView(TextView(this).apply { text = url })
        val user = FlipboardManager.instance.user
        if (url.isNullOrEmpty() || !user.isLoggedIn) {
            content.addView(TextView(this).apply {
                setText(if (url.isNullOrEmpty()) R.string.share_nothing_to_flip else R.string.share_no_magazines)
            })
            return
        }
        val commentView = EditText(this).apply { setHint(R.string.share_comment_hint) }
        content.addView(commentView)
        content.addView(TextView(this).apply { setText(R.string.share_flip_into) })
        // the first commit's flip sheet lists the magazines (and groups) to flip into
        val presenter = FlipUIPresenter(this, intent.getStringExtra("extra_origin_section_id")) { magazine ->
            flip(url, magazine.magazineTarget, magazine.title, commentView.text.toString())
        }
        content.addView(presenter.contentView)
    }

    private fun flip(url: String, magazineTarget: String, title: String?, comment: String) {
        FlipboardManager.instance.flapNetwork.flipUrl(url, listOf(magazineTarget), comment.ifEmpty { null })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    ToastHelper.show(this, getString(R.string.share_flipped_into_format, title))
                    finish()
                } else {
                    ToastHelper.showError(this, response.errormessage ?: getString(R.string.share_flip_failed))
                }
            }, { ToastHelper.showError(this, getString(R.string.share_flip_failed)) })
    }
}
