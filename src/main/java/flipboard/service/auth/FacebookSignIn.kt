/*
 * Signs a user in through the Facebook SDK and reports the outcome to a SignInResultListener.
 * startSignIn reuses a current unexpired access token at once; otherwise it registers a callback
 * on the shared LoginManager and launches login. The login result comes back through the hosting
 * activity's onActivityResult, which must be forwarded to handleActivityResult so the callback
 * manager can dispatch it to that callback.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.ConfigSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin

class FacebookSignIn(private val resultListener: SignInResultListener) : SignInHandler {
    /**
     * Links the registered login callback to activity results and lives as long as this handler.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: Activity) {
        // A still-valid token short-circuits: no login screen is shown and no callback is
        // registered.
        AccessToken.getCurrentAccessToken()?.apply {
            if (!isExpired) {
                resultListener.onSignInCompleteWithServer("facebook", token, null, null)
                return
            }
        }

        val callback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                // A success without a token string is reported as a failed completion tagged
                // empty_token, not as a server sign-in.
                result?.accessToken?.token?.apply {
                    resultListener.onSignInCompleteWithServer("facebook", this, null, null)
                } ?: run {
                    resultListener.onSignInComplete("facebook", null, UsageEvent.EventDataType.empty_token.name)
                }
            }

            override fun onCancel() {
                resultListener.onSignInCancelled(AccountLogin.SignInMethod.facebook)
            }

            override fun onError(error: FacebookException) {
                resultListener.onSignInComplete("facebook", null, error.message)
            }
        }

        LoginManager.getInstance().registerCallback(callbackManager, callback)
        // Permissions come from a comma-separated config value; split does not trim, so "a, b"
        // yields "a" and " b".
        val permissions = ConfigSettings.instance.FacebookSingleSignOnReadPermissions.split(',')
        LoginManager.getInstance().logIn(activity, permissions)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true only when the callback manager recognizes the request code, so callers can
        // offer the result to other handlers otherwise.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
