// Stand-in for the Helpshift SDK core's text message of the support team (the SDK isn't served).
package sdk.core.conversation.domain.messages;

import sdk.core.conversation.view.model.MessageItem;

public class AdminTextMessage extends MessageItem {
    public final String body;

    public AdminTextMessage(String body) {
        super(true);
        this.body = body;
    }
}
