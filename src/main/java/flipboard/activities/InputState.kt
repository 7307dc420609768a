package flipboard.activities

import androidx.annotation.StringRes
import flipboard.app.R

/**
 * The steps of the account screen's email page: the address (or username) alone, then its password to sign in
 * or to create the account; each with its header, subheader and button text.
 */
enum class InputState(
    @StringRes val headerTextResId: Int,
    @StringRes val subheaderTextResId: Int,
    @StringRes val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean
) {
    INPUT_EMAIL(R.string.account_email_header, R.string.account_email_subheader, R.string.next_button, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.account_email_login_header, R.string.account_email_login_subheader, R.string.next_button, false),
    INPUT_PASSWORD_LOGIN(R.string.account_password_login_header, R.string.account_password_login_subheader, R.string.account_sign_in_button, false),
    INPUT_PASSWORD_SIGNUP(R.string.account_password_signup_header, R.string.account_password_signup_subheader, R.string.account_create_button, true)
}
