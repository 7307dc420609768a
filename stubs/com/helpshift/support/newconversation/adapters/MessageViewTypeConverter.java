// Stand-in for the Helpshift SDK's message view types (the SDK isn't served): which adapter shows which message.
package com.helpshift.support.newconversation.adapters;

import android.content.Context;
import android.util.Patterns;

import com.helpshift.support.newconversation.ReplyPresenter;

import java.util.Arrays;
import java.util.List;

import sdk.core.conversation.domain.messages.AdminTextMessage;
import sdk.core.conversation.domain.messages.AttachmentMessage;
import sdk.core.conversation.domain.messages.ImageMessage;
import sdk.core.conversation.view.model.MessageItem;

public class MessageViewTypeConverter {
    private static final int ADMIN_TEXT = 0, ADMIN_LINKIFY = 1, IMAGE = 2, ATTACHMENT = 3, USER_TEXT = 4;
    private final List<BaseMessageAdapter> adapters;

    public MessageViewTypeConverter(Context context, ReplyPresenter listener) {
        adapters = Arrays.asList(new AdminTextMessageAdapter(context), new AdminLinkifyMessageAdapter(context),
                new ImageMessageAdapter(context), new AttachmentMessageAdapter(context), new UserTextMessageAdapter(context));
        for (BaseMessageAdapter adapter : adapters) adapter.setListener(listener);
    }

    public int getItemViewType(MessageItem message) {
        if (message instanceof ImageMessage) return IMAGE;
        if (message instanceof AttachmentMessage) return ATTACHMENT;
        if (message instanceof AdminTextMessage) {
            return Patterns.WEB_URL.matcher(((AdminTextMessage) message).body).find() ? ADMIN_LINKIFY : ADMIN_TEXT;
        }
        return USER_TEXT;
    }

    public BaseMessageAdapter getAdapter(int viewType) {
        return adapters.get(viewType);
    }
}
