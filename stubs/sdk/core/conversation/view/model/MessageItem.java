// Stand-in for the Helpshift SDK core's message of a conversation (the SDK isn't served): who sent it and when.
package sdk.core.conversation.view.model;

import java.text.DateFormat;
import java.util.Date;

import sdk.core.conversation.domain.messages.DateInfo;

public abstract class MessageItem {
    public final boolean fromAdmin;
    public final long createdAt = System.currentTimeMillis();
    private DateInfo dateInfo = new DateInfo(true);

    protected MessageItem(boolean fromAdmin) {
        this.fromAdmin = fromAdmin;
    }

    public DateInfo getDateInfo() {
        return dateInfo;
    }

    public void setDateInfo(DateInfo dateInfo) {
        this.dateInfo = dateInfo;
    }

    public String getDateText() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(createdAt));
    }
}
