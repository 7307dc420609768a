package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R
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
        setContentView(ScrollView(this).apply { addView(content) })
        content.addView(TextView(this).apply { text = url })
        val user = FlipboardManager.instance.user
        val magazines = user.magazines.orEmpty()
        if (url.isNullOrEmpty() || !user.isLoggedIn || magazines.isEmpty()) {
            content.addView(TextView(this).apply {
                setText(if (url.isNullOrEmpty()) R.string.share_nothing_to_flip else R.string.share_no_magazines)
            })
            return
        }
        val commentView = EditText(this).apply { setHint(R.string.share_comment_hint) }
        content.addView(commentView)
        content.addView(TextView(this).apply { setText(R.string.share_flip_into) })
        for (magazine in magazines) {
            content.addView(Button(this).apply {
                text = magazine.title
                setOnClickListener { flip(url, magazine.magazineTarget, magazine.title, commentView.text.toString()) }
            })
        }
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
