/*
 * Runs Google sign-in through Play Services to obtain a server auth code, and inherits
 * SmartLockManager's credential handling. The client is built on first use with email, profile and
 * a server auth code request, plus the YouTube scope when that scope is chosen. startSignIn first
 * signs out any cached Google account, then launches the sign-in intent. handleActivityResult lets
 * SmartLockManager's onActivityResult try the result first, then handles its own request code and
 * signs out again after an OK result.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin

class GoogleSignInHandler(
        private val activity: FragmentActivity,
        authScope: AuthScope,
        private val requestCode: Int,
        private val resultListener: SignInResultListener)
    : SmartLockManager(activity), SignInHandler {

    enum class AuthScope {
        SignInOnly,
        YouTube
    }

    /**
     * Built lazily from the constructor's authScope; the true flag on requestServerAuthCode forces
     * a code that can be exchanged for a refresh token.
     */
    private val signInClient: GoogleSignInClient by lazy {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                // Make request for user id, basic info and email
                .requestProfile()
                // Server id
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID", true)
        when (authScope) {
            AuthScope.YouTube -> {
                builder.requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
            }
            AuthScope.SignInOnly -> {}
        }
        val options = builder.build()
        GoogleSignIn.getClient(activity, options)
    }

    companion object {
        /**
         * Only SUCCESS counts, so missing, outdated or disabled Play Services all return false.
         */
        fun isAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

    override fun startSignIn(activity: Activity) {
        // Signing out first clears the last signed-in account, so the sign-in intent does not
        // quietly reuse the previous account.
        signOutGoogle {
            activity.startActivityForResult(signInClient.signInIntent, requestCode)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Smart Lock credential and hint results are checked first; if the parent consumes the
        // code, this handler does nothing more.
        if (super.onActivityResult(requestCode, resultCode, data)) {
            return true
        }

        if (requestCode == this.requestCode) {
            // Every result code for this request is consumed; codes other than OK and CANCELED
            // return true without telling the listener.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val result = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        // Counts only if the task succeeded and carries a server auth code,
                        // otherwise empty_token is reported; getResult rethrows a failure as
                        // ApiException, reported below with its status code string.
                        result?.takeIf { result.isSuccessful }?.getResult(ApiException::class.java)?.serverAuthCode?.apply {
                            resultListener.onSignInCompleteWithServer("googleplus", this, "authCode", null)
                        } ?: run {
                            resultListener.onSignInComplete("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    } catch (apiException: ApiException) {
                        resultListener.onSignInComplete("googleplus", null, GoogleSignInStatusCodes.getStatusCodeString(apiException.statusCode))
                    }
                    // Runs after every OK result, success or failure, so the next startSignIn
                    // begins without a cached account.
                    signOutGoogle()
                    return true
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCancelled(AccountLogin.SignInMethod.google)
                    return true
                }
                else -> return true
            }
        }
        return false
    }

    /**
     * Invokes onComplete once sign-out finishes, or at once when no account is signed in;
     * onComplete may be null when only the sign-out matters.
     */
    private fun signOutGoogle(onComplete: (() -> Unit)? = null) {
        GoogleSignIn.getLastSignedInAccount(activity)?.run {
            signInClient.signOut().addOnCompleteListener { onComplete?.invoke() }
        } ?: onComplete?.invoke()
    }
}
