// Stand-in for the app's Firebase Cloud Messaging registration (push is an outside service, not rebuilt):
// it remembers that the signed-in user asked for push, and gets no token.
package flipboard.fcm

import flipboard.service.FlipboardManager

object FcmRegistration {
    private const val PREF_PUSH_REGISTERED = "fcm_push_registered"

    /** Registers this device for push notifications of the signed-in user. */
    @JvmStatic
    fun register() {
        FlipboardManager.instance.sharedPreferences.edit().putBoolean(PREF_PUSH_REGISTERED, true).apply()
    }
}
