// Stand-in for the Helpshift SDK core's new-conversation page interface (the SDK isn't served).
package sdk.core.conversation.ui;

import java.util.ArrayList;

import sdk.core.common.errors.ErrorInfo;
import sdk.core.conversation.attachment.Attachment;

public interface FlipPage {
    void onAttachmentSelected(Attachment attachment);
    void showConversationStarted();
    void onFaqsLoaded(ArrayList faqs);
    void onScreenshotClicked(long maxSize);
    void onStartNewConversation();
    void showError(ErrorInfo error);
    void onAttachmentRemoved();
}
