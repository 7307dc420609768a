package flipboard.activities

/** The pages of the account screen's flipper, in their [index] order; [usageName] names them in usage events. */
enum class LoginPage(val index: Int, val usageName: String) {
    BUTTONS(0, "signin_options"),
    EMAIL_INPUT(1, "email"),
    DETAILS_INPUT(2, "account_details")
}
