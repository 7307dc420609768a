// Stand-in for the Helpshift SDK's entry points and its help desk, which can't be had: the FAQs and the
// conversations are kept in memory, from a small seed (the FAQs, and the support team's greeting, a text with a
// link, which opens each conversation as the admin's first message).
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.support.newconversation.SupportActivity;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.core.conversation.attachment.Attachment;
import sdk.core.conversation.domain.messages.AdminTextMessage;
import sdk.core.conversation.domain.messages.AttachmentMessage;
import sdk.core.conversation.domain.messages.DateInfo;
import sdk.core.conversation.domain.messages.ImageMessage;
import sdk.core.conversation.domain.messages.UserTextMessage;
import sdk.core.conversation.view.model.MessageItem;

public final class Support {
    public static final String GREETING = "Hi, thanks for writing to us! While we look at your message, the help center may already have the answer: https://help.newsapp.example/faq";

    public static final List<Faq> FAQS = Collections.unmodifiableList(List.of(
            new Faq("settings", "account", "Where are my settings?", "Open your profile and tap the gear: every setting of the app is there."),
            new Faq("password", "account", "How do I change my password?", "In the settings, tap Change password, enter your current password and a new one of at least 8 characters."),
            new Faq("reader-view", "reading", "What is reader view?", "Reader view shows an article's text alone, without the publisher's page around it."),
            new Faq("autoplay", "reading", "Can I stop videos from playing by themselves?", "Turn off Autoplay videos in feeds in the settings.")));

    private static final long SAME_TIME_MS = 60_000;
    private static final List<List<MessageItem>> conversations = new ArrayList<>();

    private Support() {}

    public static void showFAQs(Activity activity) {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    /** The FAQs of the section (or the one FAQ) with this publish id. */
    public static void showFAQSection(Activity activity, String publishId) {
        activity.startActivity(new Intent(activity, SupportActivity.class).putExtra(SupportActivity.EXTRA_SECTION, publishId));
    }

    /** The FAQs of [publishId]'s section, or that FAQ, or all of them for null. */
    public static List<Faq> faqs(String publishId) {
        List<Faq> found = new ArrayList<>();
        for (Faq faq : FAQS) {
            if (publishId == null || publishId.equals(faq.sectionPublishId) || publishId.equals(faq.publishId)) found.add(faq);
        }
        return found;
    }

    /** Starts a conversation: the greeting, then the user's [description] and [attachment] (or null). */
    public static synchronized List<MessageItem> startConversation(String description, Attachment attachment) {
        List<MessageItem> conversation = new ArrayList<>();
        conversations.add(conversation);
        addMessage(conversation, new AdminTextMessage(GREETING));
        addMessage(conversation, new UserTextMessage(description));
        if (attachment != null) addMessage(conversation, fileMessage(attachment));
        return conversation;
    }

    /** Adds [message]; it shows its time when its sender differs from the last one's, or a minute has passed. */
    public static synchronized void addMessage(List<MessageItem> conversation, MessageItem message) {
        MessageItem last = conversation.isEmpty() ? null : conversation.get(conversation.size() - 1);
        message.setDateInfo(new DateInfo(last == null || last.fromAdmin != message.fromAdmin || message.createdAt - last.createdAt > SAME_TIME_MS));
        conversation.add(message);
    }

    /** The user's file as a message: an image message for images, else a file message; it is on the device. */
    public static MessageItem fileMessage(Attachment attachment) {
        long size = attachment.size == null ? 0 : attachment.size;
        String type = URLConnection.guessContentTypeFromName(attachment.name);
        if (type == null) type = "application/octet-stream";
        return type.startsWith("image/") ? new ImageMessage(false, attachment.name, type, attachment.url, size, size)
                : new AttachmentMessage(false, attachment.name, type, attachment.url, size, size);
    }

    public static synchronized List<List<MessageItem>> getConversations() {
        return new ArrayList<>(conversations);
    }
}
