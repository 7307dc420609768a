// Stand-in for the Helpshift SDK's base of the message adapters (the SDK isn't served): one kind of message's views,
// and what they share (text formatting, links, dates, the description read out, the presenter told of clicks).
package com.helpshift.support.newconversation.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.newconversation.ReplyPresenter;
import com.helpshift.util.HSLinkify;

import sdk.core.Strings;
import sdk.core.conversation.domain.messages.DateInfo;
import sdk.core.conversation.view.model.MessageItem;

public abstract class BaseMessageAdapter<VH extends RecyclerView.ViewHolder, M extends MessageItem> {
    protected final Context context;
    protected ReplyPresenter listener;

    protected BaseMessageAdapter(Context context) {
        this.context = context;
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, M message);

    void setListener(ReplyPresenter listener) {
        this.listener = listener;
    }

    protected CharSequence getFormattedText(String body) {
        return body.trim();
    }

    /** [text] with its emails and phone numbers linked (web links are HSLinkify's). */
    protected CharSequence linkifyText(CharSequence text) {
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return linked;
    }

    protected void setLinkifyEnabled(TextView view) {
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void linkify(TextView view, HSLinkify.Callback callback) {
        HSLinkify.addLinks(view, callback);
    }

    /** Less space under the bubble when its time is shown beneath it. */
    protected void setDateLayout(View messageContainer, DateInfo dateInfo) {
        int bottom = dateInfo.isVisible() ? 0 : context.getResources().getDimensionPixelSize(sdk.core.R.dimen.activity_horizontal_margin_medium) / 2;
        messageContainer.setPadding(messageContainer.getPaddingLeft(), messageContainer.getPaddingTop(), messageContainer.getPaddingRight(), bottom);
    }

    protected void setDate(TextView dateView, DateInfo dateInfo, String dateText) {
        if (dateInfo.isVisible()) dateView.setText(dateText);
        setViewVisible(dateView, dateInfo.isVisible());
    }

    protected String getDescription(MessageItem message) {
        return context.getString(message.fromAdmin ? Strings.hs__agent_message_voice_over : Strings.hs__user_message_voice_over, message.getDateText());
    }

    protected void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
