package flipboard.util

import flipboard.service.FlipboardManager

/**
 * How far the user has come through onboarding (0 = not started, then the steps the app reaches:
 * 1 first launch done, 2 signed in, 3 account details done), kept in the preferences.
 */
object OnboardingState {
    private const val PREF_ONBOARDING_STEP = "onboarding_step"

    @JvmStatic
    var step: Int
        get() = FlipboardManager.instance.sharedPreferences.getInt(PREF_ONBOARDING_STEP, 0)
        set(value) = FlipboardManager.instance.sharedPreferences.edit().putInt(PREF_ONBOARDING_STEP, value).apply()

    /** Moves onboarding on to [newStep]; it never goes back. */
    @JvmStatic
    fun update(newStep: Int) {
        if (newStep > step) {
            step = newStep
        }
    }
}
