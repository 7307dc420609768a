package flipboard.activities

/** Sign-up on the way to a Flipboard TV subscription (ThanksManager): the account screen asks for an account for TV. */
class DefaultLoginEntryPoint : BriefingAction(3, null)
