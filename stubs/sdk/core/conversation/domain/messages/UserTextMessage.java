// Stand-in for the Helpshift SDK core's text message of the user (the SDK isn't served).
package sdk.core.conversation.domain.messages;

import sdk.core.conversation.view.model.MessageItem;

public class UserTextMessage extends MessageItem {
    public final String body;

    public UserTextMessage(String body) {
        super(false);
        this.body = body;
    }
}
