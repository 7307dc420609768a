package flipboard.service.auth

import flipboard.util.AccountLogin

interface SignInResultListener {
    /**
     * Called when on authentication server error, of if SSO server returns an error.
     */
    fun onSignInComplete(provider: String, accessToken: String?, error: String?)
    /**
     * Called when SSO server returns a success.
     */
    fun onSignInCompleteWithServer(provider: String, accessToken: String, authCode: String?, serverUrl: String?)
    /**
     * Called when the SSO flow is cancelled by the user.
     */
    fun onSignInCancelled(signInMethod: AccountLogin.SignInMethod)
}
