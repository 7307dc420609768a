// Stand-in for the Helpshift SDK's conversation presenter (the SDK isn't served): what the conversation screen's
// reply box and messages do with the conversation that Support keeps. Its conversations ask no bot questions, so
// the picker's search, the accessibility modes and the flags have nothing to act on.
package com.helpshift.support.newconversation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;

import com.helpshift.support.Support;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sdk.core.Strings;
import sdk.core.common.StringUtils;
import sdk.core.conversation.attachment.Attachment;
import sdk.core.conversation.domain.messages.AttachmentMessage;
import sdk.core.conversation.domain.messages.UserTextMessage;
import sdk.core.conversation.picker.PickerOption;
import sdk.core.conversation.view.model.MessageItem;

public class ReplyPresenter {
    private static final int EMPTY_REPLY = 1;
    private final SupportActivity activity;
    private final List<MessageItem> conversation;
    private ReplyBoxView view;

    ReplyPresenter(SupportActivity activity, List<MessageItem> conversation) {
        this.activity = activity;
        this.conversation = conversation;
    }

    void attach(ReplyBoxView view) {
        this.view = view;
        view.setMessages(conversation);
        view.setReplyState(true, null);
        view.bindReplyListeners();
        view.setSendEnabled(false);
        view.setAttachButtonVisible(true);
        view.enterConversation();
        view.scrollToLatest();
    }

    private void add(MessageItem message) {
        Support.addMessage(conversation, message);
        view.hideErrorText();
        view.notifyMessagesChanged();
        view.scrollToLatest();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        view.setSendEnabled(!StringUtils.isEmpty(s.toString()));
        view.hideErrorText();
    }

    public void onSendClicked() {
        String text = view.getReplyFieldText().trim();
        if (text.isEmpty()) {
            view.showInputValidationError(EMPTY_REPLY);
            return;
        }
        add(new UserTextMessage(text));
        view.setReplyText("");
    }

    public void onAttachClicked() {
        view.showPopupOptions(Arrays.asList(Strings.hs__attach_photo, Strings.hs__attach_file));
    }

    public void onOptionSelected(int position) {
        activity.pickFile(position == 0 ? "image/*" : "*/*", SupportActivity.PICK_REPLY_FILE);
    }

    void onFilePicked(Attachment attachment) {
        add(Support.fileMessage(attachment));
    }

    public void onPickerOptionSelected(PickerOption option) {
        view.setPickerExpanded(false);
        add(new UserTextMessage(option.text));
    }

    public void onLinkClicked(String url, MessageItem message) {
        view.openUrl(url);
    }

    public void onNoLinkFound() {
    }

    public void onMessageContextMenu(ContextMenu menu, final String body) {
        menu.add(Strings.hs__copy).setOnMenuItemClickListener(item -> {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, body));
            return true;
        });
    }

    public void onAttachmentClicked(MessageItem message) {
        AttachmentMessage file = (AttachmentMessage) message;
        if (file.downloadState == AttachmentMessage.DownloadState.DOWNLOADED) view.openFileWithMime(file.filePath, file.contentType);
    }

    public void onSkipBubbleClicked() {
        view.hideSkipBubble();
    }

    public void onErrorBubbleClicked(PickerOption option, boolean retry) {
        view.hideSkipBubble();
    }

    public void onClose() {
        activity.finish();
    }

    public void onSearchQueryChanged(String query) {
    }

    public void onAccessibilityModeChanged(int mode) {
    }

    public void onAccessibilityRestored() {
    }

    public void onFlagValuesChanged(Map<String, Boolean> flagValues) {
    }
}
