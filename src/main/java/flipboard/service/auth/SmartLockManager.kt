package flipboard.service.auth

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.ResolvableApiException
import flipboard.util.AccountLogin

/**
 * Smart Lock for Passwords (Google's credentials API): reads a saved Flipboard credential, or offers the
 * device's email addresses as a hint, saves a credential after a sign-in, and deletes one that stopped working.
 */
open class SmartLockManager(private val activity: FragmentActivity) {

    interface CredentialResultListener {
        /** An address was picked from the hints (no password), or null when none was. */
        fun onCredentialSelected(credential: AccountLogin.UserCredential?)
        /** A saved credential was read: it can sign in straight away. */
        fun onCredentialRetrieved(credential: AccountLogin.UserCredential)
        fun onRequestCancelled(signInMethod: AccountLogin.SignInMethod)
    }

    private val client by lazy { Credentials.getClient(activity) }
    private var credentialRequestCode = -1
    private var hintRequestCode = -1
    private var saveRequestCode = -1
    private var listener: CredentialResultListener? = null
    private var onSaveComplete: (() -> Unit)? = null

    fun requestCredentials(activity: Activity, credentialRequestCode: Int, hintRequestCode: Int, listener: CredentialResultListener) {
        this.credentialRequestCode = credentialRequestCode
        this.hintRequestCode = hintRequestCode
        this.listener = listener
        client.request(CredentialRequest.Builder().setPasswordLoginSupported(true).build()).addOnCompleteListener { task ->
            val credential = if (task.isSuccessful) task.result?.credential else null
            val error = task.exception
            when {
                credential != null -> listener.onCredentialRetrieved(userCredential(credential, true))
                // several saved credentials: the user picks one
                error is ResolvableApiException -> error.startResolutionForResult(activity, credentialRequestCode)
                else -> {
                    val hint = HintRequest.Builder().setEmailAddressIdentifierSupported(true).build()
                    activity.startIntentSenderForResult(client.getHintPickerIntent(hint).intentSender, hintRequestCode, null, 0, 0, 0)
                }
            }
        }
    }

    /** @return true if the result was one of this manager's requests. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val credential = if (resultCode == Activity.RESULT_OK) data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY) else null
        when (requestCode) {
            credentialRequestCode -> if (credential != null) listener?.onCredentialRetrieved(userCredential(credential, true))
                    else listener?.onRequestCancelled(AccountLogin.SignInMethod.flipboard)
            hintRequestCode -> listener?.onCredentialSelected(credential?.let { userCredential(it, false) })
            saveRequestCode -> onSaveComplete?.invoke().also { onSaveComplete = null }
            else -> return false
        }
        return true
    }

    /** Saves the email and password; [onComplete] runs once saved, declined or failed. */
    fun saveCredential(activity: Activity, email: String, password: String, requestCode: Int, onComplete: () -> Unit) {
        client.save(Credential.Builder(email).setPassword(password).build()).addOnCompleteListener { task ->
            val error = task.exception
            if (error is ResolvableApiException) {
                // the user is asked first
                saveRequestCode = requestCode
                onSaveComplete = onComplete
                error.startResolutionForResult(activity, requestCode)
            } else {
                onComplete()
            }
        }
    }

    fun deleteCredential(email: String, onComplete: ((Boolean) -> Unit)? = null) {
        client.delete(Credential.Builder(email).build()).addOnCompleteListener { onComplete?.invoke(it.isSuccessful) }
    }

    private fun userCredential(credential: Credential, saved: Boolean): AccountLogin.UserCredential {
        val idToken = credential.idTokens.firstOrNull()?.idToken
        return AccountLogin.UserCredential(credential.id, credential.name, credential.password ?: "", idToken, idToken != null, saved)
    }
}
