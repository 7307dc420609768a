// Stand-in for the Helpshift SDK's adapter of the user's text messages (the SDK isn't served): the admin text bubble's
// layout, at the end side.
package com.helpshift.support.newconversation.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.ViewIds;
import sdk.core.Layouts;
import sdk.core.conversation.domain.messages.UserTextMessage;

class UserTextMessageAdapter extends BaseMessageAdapter<UserTextMessageAdapter.UserTextViewHolder, UserTextMessage> {

    UserTextMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public UserTextViewHolder onCreateViewHolder(ViewGroup parent) {
        return new UserTextViewHolder(LayoutInflater.from(context).inflate(Layouts.hs__msg_txt_admin, parent, false));
    }

    @Override
    public void onBindViewHolder(UserTextViewHolder holder, UserTextMessage message) {
        holder.messageTextView.setText(getFormattedText(message.body));
        setDate(holder.dateView, message.getDateInfo(), message.getDateText());
        holder.itemView.setContentDescription(getDescription(message));
    }

    static final class UserTextViewHolder extends RecyclerView.ViewHolder {
        final TextView messageTextView;
        final TextView dateView;

        UserTextViewHolder(View itemView) {
            super(itemView);
            ((LinearLayout) itemView).setGravity(Gravity.END);
            messageTextView = itemView.findViewById(ViewIds.admin_message_text);
            dateView = itemView.findViewById(ViewIds.admin_date_text);
        }
    }
}
