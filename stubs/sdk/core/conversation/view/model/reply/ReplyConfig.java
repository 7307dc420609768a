// Stand-in for the Helpshift SDK core's reply configuration (the SDK isn't served): how the reply box asks for a reply.
package sdk.core.conversation.view.model.reply;

public abstract class ReplyConfig {
}
