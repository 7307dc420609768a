/*
 * Controls a failure panel: show() fills the title and subtitle with one of two message pairs and
 * makes the view visible, while hide() sets it to GONE. The pair is chosen by whether the user is
 * logged in. The action button's click listener is installed once, at construction, wrapping the
 * callback in ClickHandler.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import app.core.R
import flipboard.gui.ViewBindings
import flipboard.service.FlipboardManager

internal class LoadingFailedViewHolder(private val itemView: View, onActionClick: (View) -> Unit) {
    /**
     * Strings resolved through ViewBindings.bindString from the item view's resources.
     */
    private val offlineMessage by ViewBindings.bindString(itemView, R.string.fl_account_login_failed_offline_message)
    private val checkInternetMessage by ViewBindings.bindString(itemView, R.string.audio_error_message_check_internet_connection)
    private val uploadFailedMessage by ViewBindings.bindString(itemView, R.string.compose_upload_failed_title)
    private val tryAgainLaterMessage by ViewBindings.bindString(itemView, R.string.please_try_again_later)

    private val titleView = itemView.findViewById<TextView>(R.id.loading_failed_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.loading_failed_subtitle)
    private val actionButton = itemView.findViewById<View>(R.id.loading_failed_action_button).apply {
        setOnClickListener(ClickHandler(onActionClick))
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun show() {
        // Logged-in users see the upload-failed and try-again-later texts; others see the offline
        // and check-internet texts.
        if (FlipboardManager.instance.user.isLoggedIn) {
            titleView.text = getUploadFailedText()
            subtitleView.text = getTryAgainLaterText()
        } else {
            titleView.text = getOfflineText()
            subtitleView.text = getCheckInternetText()
        }

        itemView.visibility = View.VISIBLE
    }

    private fun getTryAgainLaterText() = tryAgainLaterMessage

    private fun getUploadFailedText() = uploadFailedMessage

    private fun getCheckInternetText() = checkInternetMessage

    private fun getOfflineText() = offlineMessage

}
