/*
 * Signs in through the Samsung account app in two activity-result steps. startSignIn opens the
 * app's AccountView with the client id and disclaimer mode under requestCode. When that returns OK
 * with the disclaimer agreed, handleActivityResult launches an access-token request under
 * accessTokenRequestCode, and the second result hands the token and API server URL to the
 * listener. Both codes must differ from other handlers' codes, since any result carrying either
 * one is claimed here.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.resources.StringResources
import app.util.ScreenUtil
import flipboard.service.ConfigSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin

class SamsungSignIn(private val requestCode: Int, private val accessTokenRequestCode: Int, private val resultListener: SignInResultListener) : SignInHandler {
    companion object {
        fun isAvailable(context: Context): Boolean {
            // Needs both the config flag and the installed account app package.
            return ConfigSettings.instance.EnableSamsungSso && ScreenUtil.isPackageInstalled(context, "com.osp.app.signin")
        }
    }

    /**
     * The caller must route this activity's results to handleActivityResult, or the access-token
     * step never starts.
     */
    override fun startSignIn(activity: Activity) {
        val intent = Intent().apply {
            setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
            putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
            putExtra("account_mode", "AGREE_TO_DISCLAIMER")
            putExtra("OSP_VER", "OSP_02")
        }
        activity.startActivityForResult(intent, requestCode)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when {
            requestCode == this.requestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A missing data intent and a false or absent agreement flag are treated
                        // alike, as a user-facing error tagged need_agree_to_disclaimer.
                        if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                            val intent = Intent().apply {
                                action = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN"
                                putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                                // Asks for these extra values along with the token; only
                                // api_server_url is read below.
                                putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                            }
                            activity.startActivityForResult(intent, accessTokenRequestCode)
                        } else {
                            resultListener.onSignInComplete("samsung", activity.getString(StringResources.samsung_sso_error_need_authorize_flipboard), "need_agree_to_disclaimer")
                        }
                    }
                    Activity.RESULT_CANCELED -> resultListener.onSignInCancelled(AccountLogin.SignInMethod.samsung)
                    else -> {
                        // Any other result code from the account view is reported as not being
                        // logged in to a Samsung account.
                        resultListener.onSignInComplete("samsung", activity.getString(StringResources.samsung_sso_error_not_logged_in_samsung),
                                "not_logged_in_to_samsung_account")
                    }
                }
            }
            requestCode == accessTokenRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A missing intent or a missing token both fall through to the empty_token
                        // report.
                        data?.getStringExtra("access_token")?.apply {
                            // The server URL may come without a scheme
                            val serverUrl = data.getStringExtra("api_server_url")?.let {
                                if (it.startsWith("http")) it else "https://${it}"
                            }
                            resultListener.onSignInCompleteWithServer("samsung", this, null, serverUrl)
                        } ?: run {
                            resultListener.onSignInComplete("samsung", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    }
                    // Other result codes for the token request are still claimed as handled, with
                    // no listener call.
                    Activity.RESULT_CANCELED -> resultListener.onSignInCancelled(AccountLogin.SignInMethod.samsung)
                }
            }
            else -> return false
        }
        // Reached only when one of the two request codes matched, so the result counts as
        // consumed.
        return true
    }
}
