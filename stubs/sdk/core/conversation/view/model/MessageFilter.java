// Stand-in for the Helpshift SDK core's message filter (the SDK isn't served): which messages the list shows.
package sdk.core.conversation.view.model;

public interface MessageFilter {
    boolean accept(MessageItem message);
}
