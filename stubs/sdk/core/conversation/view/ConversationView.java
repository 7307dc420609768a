// Stand-in for the Helpshift SDK core's conversation screen interface (the SDK isn't served): what the conversation's
// presenter asks of the screen (ReplyBoxView).
package sdk.core.conversation.view;

import java.util.List;
import java.util.Map;

import sdk.core.common.errors.ErrorMessage;
import sdk.core.conversation.input.InputMode;
import sdk.core.conversation.input.InputState;
import sdk.core.conversation.picker.PickerOption;
import sdk.core.conversation.view.model.MessageItem;
import sdk.core.conversation.view.model.reply.ReplyBoxState;

public interface ConversationView {
    void hideErrorText();
    void showClearButton();
    void showEmptyView();
    void hideClearButton();
    void resetInput();
    void setAdapterLoading();
    void hideKeyboard();
    String getInputText();
    void hideSkipBubble();
    void hideReplyBox();
    void showCsatToast();
    void setAdapterIdle();
    void notifyMessagesChanged();
    void scrollToLatest();
    void hideNetworkError();
    void applyMessageState(ReplyBoxState replyBoxState);
    void showNetworkError(int networkErrorType);
    void showInputValidationError(int errorType);
    void updateMessageRange(int position, int itemCount);
    void setReplyText(String text);
    void enterConversation();
    void setMessages(List<MessageItem> messageItemList);
    void notifyItemsChanged(int start, int count);
    void setPickerOptions(List<PickerOption> pickerOptions);
    void setPickerExpanded(boolean shouldExpand);
    void openFileWithMime(String filePath, String mimeType);
    String getReplyFieldText();
    void openUrl(String url);
    void showPicker(List<PickerOption> pickerOptions, String title, boolean isOneShot, String skipMessage);
    void setInputMode(InputMode inputMode);
    void setInputState(InputState state);
    void openFileByPath(String filePath, String mimeType);
    void showError(ErrorMessage errorMessage);
    void setFlagValues(Map<String, Boolean> flagValues);
    void onBackPressed();
}
