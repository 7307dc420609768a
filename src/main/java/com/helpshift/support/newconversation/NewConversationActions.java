/*
 * Callbacks that the new-conversation screen sends for FAQ loading, screenshot taps, attachment
 * selection or removal and conversation start requests.
 */
package com.helpshift.support.newconversation;

import com.helpshift.support.Faq;

import sdk.core.conversation.attachment.Attachment;

import java.util.ArrayList;

public interface NewConversationActions {
    void onFaqsLoaded(ArrayList<Faq> faqs);

    void onScreenshotClicked();

    void onAttachmentSelected(Attachment attachment);

    void onAttachmentRemoved();

    void onNewConversationRequested();
}
