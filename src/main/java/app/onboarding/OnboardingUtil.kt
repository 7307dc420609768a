package app.onboarding

import flipboard.service.User

/** Onboarding state shared across screens: [userChanges] announces a new signed-in user (after login or logout). */
object OnboardingUtil {

    @JvmStatic
    val userChanges = User.EventBus<User>()
}
