package flipboard.activities

/**
 * Why the account screen (AccountLoginActivity) was opened, which its header tells the user: [actionType] 1 to
 * read more from the topic [topicName], 2 to collect and share stories, 3 to make an account for Flipboard TV.
 */
open class BriefingAction(val actionType: Int, val topicName: String?)
