package flipboard.gui.section.header

import flipboard.service.FlipboardManager

/** The section header that asks the user to confirm their email address while a confirmation is pending. */
class ConfirmEmailHeaderView {

    companion object {
        private const val PREF_PENDING = "pending_email_confirmation"

        /** The email address is confirmed (the verify-email link was opened): no more prompt. */
        @JvmStatic
        fun clearPending() {
            FlipboardManager.instance.sharedPreferences.edit().remove(PREF_PENDING).apply()
        }
    }
}
