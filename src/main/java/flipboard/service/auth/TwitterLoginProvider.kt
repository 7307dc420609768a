package flipboard.service.auth

import android.app.Activity
import android.content.Intent
import flipboard.app.R

/**
 * Twitter sign-in. Stand-in: the Twitter SDK can't be had, so starting it reports that Twitter sign-in is not
 * available, through the listener as any failed sign-in does.
 */
class TwitterLoginProvider(private val resultListener: SignInResultListener) : SignInHandler {
    override fun startSignIn(activity: Activity) {
        resultListener.onSignInComplete("twitter", activity.getString(R.string.twitter_sign_in_unavailable), "twitter_sdk_unavailable")
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
