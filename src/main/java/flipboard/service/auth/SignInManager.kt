/*
 * Holds one handler per sign-in provider for a BaseActivity and routes sign-in requests and
 * activity results to them. The start methods only create handlers, returning false when a
 * provider is unavailable, so they must run before signIn, which looks up the chosen method's
 * handler and launches it after a network check. The credential methods use the Google handler's
 * Smart Lock support and skip quietly when it was never created. handleActivityResult offers each
 * result to the created handlers in turn.
 */
package flipboard.service.auth

import android.content.Intent
import flipboard.activities.BaseActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin
import flipboard.util.FirstLaunchManager
import flipboard.util.ThanksManager

class SignInManager constructor(
        private val flipboardActivity: BaseActivity,
        private val ssoEnabled: Boolean,
        private val resultListener: SignInResultListener) {
    /**
     * Each field stays null until its start method succeeds; signIn and the credential methods
     * treat null as an unsupported provider.
     */
    private var googleSignIn: GoogleSignInHandler? = null
    private var facebookSignIn: FacebookSignIn? = null
    private var twitterSignIn: TwitterLoginProvider? = null
    private var samsungSignIn: SamsungSignIn? = null

    /**
     * Only builds the handler when Play Services is available; the actual launch happens in
     * signIn, and calling again replaces the previous handler.
     */
    fun startGoogleSignIn(requestCode: Int): Boolean {
        if (GoogleSignInHandler.isAvailable(flipboardActivity)) {
            googleSignIn = GoogleSignInHandler(flipboardActivity,  GoogleSignInHandler.AuthScope.SignInOnly, requestCode, resultListener)
            return true
        }
        return false
    }

    fun startTwitterSignIn(): Boolean {
        twitterSignIn = TwitterLoginProvider(resultListener)
        return true
    }

    fun startFacebookSignIn(): Boolean {
        facebookSignIn = FacebookSignIn(resultListener)
        return true
    }

    fun startSamsungSignIn(requestCode: Int, accessTokenRequestCode: Int): Boolean {
        // Samsung is offered when ThanksManager.shouldShowThanks is set or SSO is enabled, and
        // then only if the account app is available.
        if (ThanksManager.shouldShowThanks || ssoEnabled) {
            if (SamsungSignIn.isAvailable(flipboardActivity)) {
                samsungSignIn = SamsungSignIn(requestCode, accessTokenRequestCode, resultListener)
                return true
            }
        }
        return false
    }

    /**
     * Returns false only when the no-network dialog is shown; it returns true even when no handler
     * exists for the method, in which case nothing is launched.
     */
    fun signIn(signInMethod: AccountLogin.SignInMethod, isSignUp: Boolean, trackError: Boolean, navFrom: String): Boolean {
        FirstLaunchManager.logConnectTap(isSignUp, navFrom, signInMethod)
        if (FirstLaunchManager.showNoNetworkDialog(flipboardActivity)) {
            AccountLogin.trackSignInError(UsageEvent.EventDataType.no_network.name, signInMethod, trackError)
            return false
        }

        // Unsupported methods (Flipboard sign in, or any other methods the client couldn't be created for), won't do
        // anything here.
        when(signInMethod) {
            AccountLogin.SignInMethod.google -> googleSignIn
            AccountLogin.SignInMethod.facebook -> facebookSignIn
            AccountLogin.SignInMethod.twitter -> twitterSignIn
            AccountLogin.SignInMethod.samsung -> samsungSignIn
            else -> null
        }?.startSignIn(flipboardActivity)

        return true
    }

    /**
     * Returns whether a Google handler exists, even when the request was skipped for lack of
     * network; that error is tracked under the flipboard method.
     */
    fun requestCredential(trackError: Boolean, credentialRequestCode: Int, hintRequestCode: Int, credentialResultListener: SmartLockManager.CredentialResultListener): Boolean {
        var hasGoogleSignIn = false
        if (googleSignIn != null) {
            hasGoogleSignIn = true
            if (FirstLaunchManager.showNoNetworkDialog(flipboardActivity)) {
                AccountLogin.trackSignInError(UsageEvent.EventDataType.no_network.name, AccountLogin.SignInMethod.flipboard, trackError)
            } else {
                googleSignIn?.requestCredentials(flipboardActivity, credentialRequestCode, hintRequestCode, credentialResultListener)
            }
        }
        return hasGoogleSignIn
    }

    /**
     * With nothing to save or no Google handler, the caller's continuation runs directly so the
     * flow can go on.
     */
    fun saveCredential(userCredential: AccountLogin.UserCredential?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        if (googleSignIn != null && userCredential != null) {
            googleSignIn?.saveCredential(flipboardActivity, userCredential.email, userCredential.password, requestCode, onCredentialSaveComplete)
        } else {
            onCredentialSaveComplete()
        }
    }

    /**
     * Only deletes the stored credential for this email through the Google handler; nothing signs
     * in here, and without a Google handler it does nothing.
     */
    fun signInWithCredential(userCredential: AccountLogin.UserCredential) {
        googleSignIn?.deleteCredential(userCredential.email)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Handlers are tried in the order Facebook, Google, Twitter, Samsung, and any stops at the
        // first one that claims the result, so a request code shared by two handlers goes to the
        // earlier one.
        return listOfNotNull(facebookSignIn, googleSignIn, twitterSignIn, samsungSignIn)
                .any { it.handleActivityResult(flipboardActivity, requestCode, resultCode, data) }
    }
}
