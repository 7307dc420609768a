// Stand-in for the Helpshift SDK core's date info (the SDK isn't served): whether a message shows its time.
package sdk.core.conversation.domain.messages;

public class DateInfo {
    private final boolean visible;

    public DateInfo(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
