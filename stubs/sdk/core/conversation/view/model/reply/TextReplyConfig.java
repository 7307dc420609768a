// Stand-in for the Helpshift SDK core's text reply configuration (the SDK isn't served): label, hint, input type
// (1 text, 2 email, 3 number, 4 date) and the skip bubble.
package sdk.core.conversation.view.model.reply;

public class TextReplyConfig extends ReplyConfig {
    public final String label;
    public final String hint;
    public final int inputType;
    public final boolean skipDisabled;
    public final String skipMessage;

    public TextReplyConfig(String label, String hint, int inputType, boolean skipDisabled, String skipMessage) {
        this.label = label;
        this.hint = hint;
        this.inputType = inputType;
        this.skipDisabled = skipDisabled;
        this.skipMessage = skipMessage;
    }
}
