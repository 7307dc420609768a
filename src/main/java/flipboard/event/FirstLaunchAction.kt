package flipboard.event

/** How the first launch's account step ended, posted on [app.config.FirstLaunchConfigProvider.actionBus]. */
sealed class FirstLaunchAction

/** The user signed in to an existing account. */
class LoginFirstLaunchAction : FirstLaunchAction()

/** The user created a new account. */
class SignUpFirstLaunchAction : FirstLaunchAction()
