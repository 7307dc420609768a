// Stand-in for the Helpshift SDK core's input states (the SDK isn't served).
package sdk.core.conversation.input;

public enum InputState { OPEN, CLOSED }
