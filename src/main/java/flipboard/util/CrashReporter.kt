/*
 * Sends a caught throwable to Firebase Crashlytics as a non-fatal report, first setting optional
 * extra text as a custom key.
 */
package flipboard.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    @JvmStatic
    fun recordNonFatal(throwable: Throwable, extraInfo: String? = null) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        extraInfo?.let {
            // The key is set before recording, so this report carries it; a null extraInfo leaves
            // any earlier value untouched.
            crashlytics.setCustomKey("extraInfo", extraInfo)
        }
        crashlytics.recordException(throwable)
    }
}
