// Stand-in for the Helpshift SDK core's picker option (the SDK isn't served): one answer offered to the user.
package sdk.core.conversation.picker;

public class PickerOption {
    public final String text;

    public PickerOption(String text) {
        this.text = text;
    }
}
