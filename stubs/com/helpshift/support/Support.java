// Stand-in for the Helpshift SDK's entry points and its help desk, which can't be had: the FAQs and the
// conversations are kept in memory, from a small seed (the FAQs, and the support team's greeting, a text with a
// link, which opens each conversation as the admin's first message).
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.support.newconversation.SupportActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Support {
    public static final String GREETING = "Hi, thanks for writing to us! While we look at your message, the help center may already have the answer: https://help.newsapp.example/faq";

    public static final List<Faq> FAQS = Collections.unmodifiableList(List.of(
            new Faq("settings", "account", "Where are my settings?", "Open your profile and tap the gear: every setting of the app is there."),
            new Faq("password", "account", "How do I change my password?", "In the settings, tap Change password, enter your current password and a new one of at least 8 characters."),
            new Faq("reader-view", "reading", "What is reader view?", "Reader view shows an article's text alone, without the publisher's page around it."),
            new Faq("autoplay", "reading", "Can I stop videos from playing by themselves?", "Turn off Autoplay videos in feeds in the settings.")));

    /** A message of a conversation: the admin's (the support team's) or the user's. */
    public static final class Message {
        public final boolean fromAdmin;
        public final String text;

        Message(boolean fromAdmin, String text) {
            this.fromAdmin = fromAdmin;
            this.text = text;
        }
    }

    private static final List<List<Message>> conversations = new ArrayList<>();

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

    /** Starts a conversation: the greeting, then the user's [description]. */
    public static synchronized List<Message> startConversation(String description) {
        List<Message> conversation = new ArrayList<>();
        conversation.add(new Message(true, GREETING));
        conversation.add(new Message(false, description));
        conversations.add(conversation);
        return conversation;
    }

    public static synchronized List<List<Message>> getConversations() {
        return new ArrayList<>(conversations);
    }
}
