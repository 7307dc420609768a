/*
 * Binds generic file-attachment messages into rows of a message list. On each bind, the message's
 * downloadState decides which of the download button, file icon and progress bar is visible, what
 * size text is shown, the file-name color and the spoken description of the bubble. The date
 * appears only when the message's DateInfo says it should. Taps on the bubble are passed to the
 * base class's listener with the bound message. Theme tints are applied once per holder when the
 * holder is built.
 */
package com.helpshift.support.newconversation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.helpshift.support.util.ThemeUtils;
import com.helpshift.util.DrawableUtils;

import sdk.core.Attrs;
import sdk.core.Layouts;
import sdk.core.Strings;
import app.ids.ViewIds;

import sdk.core.conversation.domain.messages.AttachmentMessage;
import sdk.core.conversation.domain.messages.DateInfo;

class AttachmentMessageAdapter
        extends BaseMessageAdapter<AttachmentMessageAdapter.AttachmentViewHolder, AttachmentMessage> {

    AttachmentMessageAdapter(final Context context) {
        super(context);
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(Layouts.hs__msg_attachment_generic, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, final AttachmentMessage message) {
        // Declared final with no initial value, so each switch branch, default included, must
        // assign it exactly once.
        final String description;
        boolean downloadButtonVisible = false;
        boolean iconVisible = true;
        boolean progressBarVisible = false;
        // Shows the full file size by default; only the DOWNLOADING branch replaces it with
        // progress text.
        String fileSizeText = message.getFileSizeText();
        // Primary text color unless the file is downloaded, in which case the accent color marks
        // it as ready to open.
        int fileNameTextColor = ThemeUtils.getThemeColor(context, android.R.attr.textColorPrimary);
        // Mapping of state to visible controls: DOWNLOAD_NOT_STARTED shows only the download
        // button, DOWNLOADING shows only the progress bar, DOWNLOADED keeps only the icon, and any
        // other state shows none of the three with an empty description.
        switch (message.downloadState) {
            case DOWNLOAD_NOT_STARTED:
                description = context.getString(Strings.hs__attachment_not_downloaded_voice_over,
                        message.fileName, message.getFileSizeText());
                downloadButtonVisible = true;
                iconVisible = false;
                break;
            case DOWNLOADING:
                fileSizeText = message.getProgressText();
                description = context.getString(Strings.hs__attachment_downloading_voice_over,
                        message.fileName, message.getDownloadedSizeText(), message.getFileSizeText());
                progressBarVisible = true;
                iconVisible = false;
                break;
            case DOWNLOADED:
                fileNameTextColor = ThemeUtils.getThemeColor(context, Attrs.colorAccent);
                description = context.getString(Strings.hs__attachment_downloaded__voice_over, message.fileName);
                break;
            default:
                description = "";
                iconVisible = false;
                break;
        }

        // All three controls are set on every bind so that a recycled holder does not keep
        // controls visible from a message in another state.
        setViewVisible(holder.downloadButton, downloadButtonVisible);
        setViewVisible(holder.iconView, iconVisible);
        setViewVisible(holder.progressBar, progressBarVisible);

        DateInfo dateInfo = message.getDateInfo();
        // The date text is written only when it will be shown, but visibility is set on every bind
        // so a recycled holder's old date is hidden when needed.
        if (dateInfo.isVisible()) {
            holder.dateView.setText(message.getDateText());
        }
        setViewVisible(holder.dateView, dateInfo.isVisible());

        holder.fileNameView.setText(message.fileName);
        holder.fileSizeView.setText(fileSizeText);
        holder.fileNameView.setTextColor(fileNameTextColor);
        // A new listener on every bind captures the current message, so a recycled holder reports
        // the item it now shows, not an earlier one.
        holder.messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onAttachmentClicked(message);
            }
        });
        // The bubble gets the state-specific spoken text built above, while the row as a whole
        // gets the base class description of the message.
        holder.messageView.setContentDescription(description);
        holder.rootView.setContentDescription(getDescription(message));
    }

    protected final class AttachmentViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView fileNameView;
        final TextView fileSizeView;
        final View messageView;
        final View downloadButton;
        final ProgressBar progressBar;
        final ImageView iconView;
        final TextView dateView;

        AttachmentViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(ViewIds.admin_attachment_message_layout);
            fileNameView = (TextView) itemView.findViewById(ViewIds.attachment_file_name);
            fileSizeView = (TextView) itemView.findViewById(ViewIds.attachment_file_size);
            messageView = itemView.findViewById(ViewIds.admin_message);
            downloadButton = itemView.findViewById(ViewIds.download_button);
            progressBar = (ProgressBar) itemView.findViewById(ViewIds.progress);
            iconView = (ImageView) itemView.findViewById(ViewIds.attachment_icon);
            dateView = (TextView) itemView.findViewById(ViewIds.attachment_date);

            ImageView downloadForegroundView = (ImageView) itemView.findViewById(ViewIds.hs_download_foreground_view);
            // Tinting happens in the holder constructor, so it runs once per inflated view and not
            // on every bind.
            DrawableUtils.tint(context, downloadForegroundView.getDrawable(), Attrs.hs__chatBubbleMediaBackgroundColor);
            DrawableUtils.tint(context, messageView.getBackground(), Attrs.hs__chatBubbleMediaBackgroundColor);
            ThemeUtils.applyTint(context, progressBar.getIndeterminateDrawable());
            ThemeUtils.applyTint(context, iconView.getDrawable());
        }

    }

}
