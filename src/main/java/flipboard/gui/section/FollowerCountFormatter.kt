package flipboard.gui.section

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat
import flipboard.app.R

object FollowerCountFormatter {

    /** Shows the "you agree to the Terms of Use and Privacy Policy" line, with working links, in [textView]. */
    @JvmStatic
    fun setupTermsText(textView: TextView, navFrom: String) {
        val context = textView.context
        val html = context.getString(R.string.first_run_terms_format, context.getString(R.string.terms_of_use_url), context.getString(R.string.privacy_policy_url))
        textView.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
