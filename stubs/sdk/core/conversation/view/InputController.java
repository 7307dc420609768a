// Stand-in for the Helpshift SDK core's input controller (the SDK isn't served): the reply field's text, keyboard and state.
package sdk.core.conversation.view;

import android.widget.EditText;

import sdk.core.conversation.input.InputMode;
import sdk.core.conversation.input.InputState;

public class InputController {
    private final EditText input;
    private InputState state = InputState.CLOSED;

    public InputController(EditText input) {
        this.input = input;
    }

    public void reset() {
        input.setText("");
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void setInputEnabled(boolean enabled) {
        input.setEnabled(enabled);
    }

    /** The field takes input while a conversation is in progress, unless input is forced off. */
    public void setFlags(boolean forceDisable, boolean isConversationInProgress) {
        setInputEnabled(!forceDisable && isConversationInProgress);
    }

    public void setMode(InputMode mode) {
        input.setInputType(mode.inputType);
    }

    public void setState(InputState state) {
        this.state = state;
    }

    public boolean isOpen() {
        return state == InputState.OPEN;
    }

    public void resume() {
        if (input.isEnabled()) input.requestFocus();
    }
}
