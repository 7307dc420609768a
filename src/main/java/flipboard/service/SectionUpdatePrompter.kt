package flipboard.service

import android.widget.Toast
import app.resources.R

/** Tells the user that a feed they opened came back empty (home carousel pages show their own empty state). */
object SectionUpdatePrompter {
    fun prompt(service: String?, remoteId: String, isCarousel: Boolean) {
        if (isCarousel) return
        val context = FlipboardManager.instance.appContext
        Toast.makeText(context, R.string.section_empty_message, Toast.LENGTH_SHORT).show()
    }
}
