// Stand-in for the Helpshift SDK core's error codes (the SDK isn't served), with their texts.
package sdk.core.common.errors;

import sdk.core.Strings;

public enum ErrorCode implements ErrorMessage {
    FILE_NOT_FOUND(Strings.hs__file_not_found),
    NO_APPS_FOR_OPENING_ATTACHMENT(Strings.hs__could_not_open_attachment_msg);

    private final int messageRes;

    ErrorCode(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public int getMessageRes() {
        return messageRes;
    }
}
