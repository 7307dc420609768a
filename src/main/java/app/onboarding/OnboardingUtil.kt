package app.onboarding

import flipboard.service.UserSession
import lib.toolbox.events.EventHub

/** Onboarding state shared across screens: [userChanges] announces a new signed-in user (after login or logout). */
object OnboardingUtil {

    @JvmStatic
    val userChanges = EventHub<UserSession>()
}
