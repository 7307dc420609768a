package flipboard.activities

/** Sign-up to follow more: the topic [topicName] (the section the user tried to follow), when there is one. */
class AccountLoginCallback(topicName: String?) : BriefingAction(1, topicName)
