// Stand-in for the Helpshift SDK core's user-facing error (the SDK isn't served): the text resource to show.
package sdk.core.common.errors;

public interface ErrorMessage {
    int getMessageRes();
}
