// Stand-in for the Helpshift SDK core's input modes (the SDK isn't served), with the keyboard each asks for.
package sdk.core.conversation.input;

import android.text.InputType;

public enum InputMode {
    TEXT(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE),
    EMAIL(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    NUMBER(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    public final int inputType;

    InputMode(int inputType) {
        this.inputType = inputType;
    }
}
