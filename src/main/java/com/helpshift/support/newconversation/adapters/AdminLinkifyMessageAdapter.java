/*
 * Binds admin text messages into rows of a message list, built on BaseMessageAdapter. Each holder
 * is inflated from the admin text layout and registers itself once as the context-menu creator for
 * its text view. On bind, an empty body hides the row. Otherwise the body is formatted, linkified
 * and shown with its date and accessibility description. Link taps, taps with no link and
 * context-menu requests are handed to the base class's listener, which is read at the moment each
 * event fires.
 */
package com.helpshift.support.newconversation.adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.util.HSLinkify;

import sdk.core.Layouts;
import app.ids.ViewIds;

import sdk.core.common.StringUtils;
import sdk.core.conversation.domain.messages.AdminTextMessage;
import sdk.core.conversation.domain.messages.DateInfo;

public class AdminLinkifyMessageAdapter extends BaseMessageAdapter<AdminLinkifyMessageAdapter.AdminLinkifyViewHolder, AdminTextMessage> {

    public AdminLinkifyMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public AdminLinkifyViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(Layouts.hs__msg_txt_admin, parent, false);
        AdminLinkifyViewHolder holder = new AdminLinkifyViewHolder(view);
        // The holder itself is the context-menu listener, so it is attached once at creation and
        // not again on every bind.
        holder.registerContextMenu();
        return holder;
    }

    @Override
    public void onBindViewHolder(AdminLinkifyViewHolder holder, final AdminTextMessage message) {
        // Holders are recycled, so the row is set back to VISIBLE in the else branch. Without it,
        // a holder hidden for an earlier empty message would stay hidden for a later one with
        // text.
        if (StringUtils.isEmpty(message.body)) {
            holder.rootView.setVisibility(View.GONE);
            return;
        } else {
            holder.rootView.setVisibility(View.VISIBLE);
        }
        // The body goes through getFormattedText and then linkifyText before display;
        // setLinkifyEnabled then prepares the same view for the linkify call below.
        holder.messageTextView.setText(linkifyText(getFormattedText(message.body)));
        setLinkifyEnabled(holder.messageTextView);
        DateInfo dateInfo = message.getDateInfo();
        setDateLayout(holder.messageContainer, dateInfo);
        setDate(holder.dateView, dateInfo, message.getDateText());
        holder.rootView.setContentDescription(getDescription(message));
        // The callbacks check listener when a tap happens, not when the row is bound, so a missing
        // listener just drops the event. Link taps report the bound message along with the url.
        linkify(holder.messageTextView, new HSLinkify.Callback() {
            @Override
            public void onLinkClicked(final String url) {
                if (listener != null) {
                    listener.onLinkClicked(url, message);
                }
            }

            @Override
            public void onNoLinkFound() {
                if (listener != null) {
                    listener.onNoLinkFound();
                }
            }
        });
    }

    protected final class AdminLinkifyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        final View rootView;
        final TextView messageTextView;
        final TextView dateView;
        final View messageContainer;

        AdminLinkifyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(ViewIds.admin_text_message_layout);
            messageTextView = (TextView) itemView.findViewById(ViewIds.admin_message_text);
            dateView = (TextView) itemView.findViewById(ViewIds.admin_date_text);
            messageContainer = itemView.findViewById(ViewIds.admin_message_container);
        }

        void registerContextMenu() {
            messageTextView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (listener != null) {
                // The menu gets the text the view currently shows, which is the formatted and
                // linkified body, not the raw message.body.
                String body = ((TextView) v).getText().toString();
                listener.onMessageContextMenu(menu, body);
            }
        }
    }
}
