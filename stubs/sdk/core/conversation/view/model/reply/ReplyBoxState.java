// Stand-in for the Helpshift SDK core's reply box state (the SDK isn't served): set when the conversation takes no replies.
package sdk.core.conversation.view.model.reply;

public enum ReplyBoxState { CONVERSATION_CLOSED }
