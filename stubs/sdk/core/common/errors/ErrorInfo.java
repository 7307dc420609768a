// Stand-in for the Helpshift SDK core's error (the SDK isn't served): what went wrong, for the user.
package sdk.core.common.errors;

public class ErrorInfo {
    public final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }
}
