package flipboard.service.auth

import android.app.Activity
import android.content.Intent

/**
 * Used for implementing SSO authentication methods.
 */
interface SignInHandler {
    fun startSignIn(activity: Activity)
    /**
     * @returns True if the event was handled, false otherwise.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
