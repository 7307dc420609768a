/*
 * Binds image-attachment messages into rows of a message list. On each bind, the message's
 * imageState decides which path is loaded (none, the thumbnail or the full image), the size or
 * progress text, the spoken description, and whether the download controls are visible, the image
 * is dimmed and taps are accepted. Every view property is set explicitly on each bind because
 * holders are reused across messages in different states. Download-button and image taps share one
 * listener that passes the bound message to the base class's listener. Theme tints are applied
 * once when a holder is built.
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

import com.helpshift.support.imageloader.ImageLoader;
import com.helpshift.support.views.HSRoundedImageView;
import com.helpshift.support.util.ThemeUtils;
import com.helpshift.util.DrawableUtils;

import sdk.core.Attrs;
import sdk.core.Drawables;
import sdk.core.Layouts;
import sdk.core.Strings;
import app.ids.ViewIds;

import sdk.core.conversation.domain.messages.DateInfo;
import sdk.core.conversation.domain.messages.ImageMessage;

class ImageMessageAdapter
        extends BaseMessageAdapter<ImageMessageAdapter.ImageViewHolder, ImageMessage> {

    ImageMessageAdapter(final Context context) {
        super(context);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(Layouts.hs__msg_attachment_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final ImageMessage message) {
        // Stays null for states that have no local file to show, and is passed to the image loader
        // as is along with the placeholder drawable.
        String imagePath = null;
        String fileSizeText = message.getFileSizeText();
        String description;
        boolean downloadProgressVisible = false;
        boolean progressBarVisible = false;
        boolean downloadButtonVisible = false;
        boolean dimImage = false;
        boolean enableClick = false;

        // The three states before the full download share the same flags: dimmed, download
        // controls shown and clickable. They differ only in that THUMBNAIL_DOWNLOADED also loads
        // the thumbnail. IMAGE_DOWNLOADING swaps the button for a progress bar and ignores taps,
        // and IMAGE_DOWNLOADED shows the full image undimmed with no download controls.
        switch (message.imageState) {
            case DOWNLOAD_NOT_STARTED:
                description = context.getString(Strings.hs__image_not_downloaded_voice_over,
                        message.getFileSizeText());
                downloadProgressVisible = true;
                downloadButtonVisible = true;
                dimImage = true;
                enableClick = true;
                break;
            case THUMBNAIL_DOWNLOADING:
                description = context.getString(Strings.hs__image_not_downloaded_voice_over,
                        message.getFileSizeText());
                downloadProgressVisible = true;
                downloadButtonVisible = true;
                dimImage = true;
                enableClick = true;
                break;
            case THUMBNAIL_DOWNLOADED:
                imagePath = message.getThumbnailPath();
                description = context.getString(Strings.hs__image_not_downloaded_voice_over,
                        message.getFileSizeText());
                downloadProgressVisible = true;
                downloadButtonVisible = true;
                dimImage = true;
                enableClick = true;
                break;
            case IMAGE_DOWNLOADING:
                imagePath = message.getThumbnailPath();
                // While the full image downloads, the size label shows progress text in place of
                // the total size.
                fileSizeText = message.getDownloadProgressText();
                description = context.getString(Strings.hs__image_downloading_voice_over,
                        message.getDownloadedSizeText(), message.getFileSizeText());
                downloadProgressVisible = true;
                progressBarVisible = true;
                dimImage = true;
                break;
            case IMAGE_DOWNLOADED:
                imagePath = message.getImagePath();
                description = context.getString(Strings.hs__image_downloaded_voice_over);
                enableClick = true;
                break;
            // Any other state loads no image and shows the progress bar dimmed and clickable, with
            // an empty description.
            default:
                imagePath = null;
                description = "";
                downloadProgressVisible = true;
                progressBarVisible = true;
                dimImage = true;
                enableClick = true;
                break;
        }
        setViewVisible(holder.downloadProgressContainer, downloadProgressVisible);
        setViewVisible(holder.progressBar, progressBarVisible);
        setViewVisible(holder.downloadButton, downloadButtonVisible);
        // Alpha is set on both branches: a recycled holder left at 0.25 from a pending download
        // would otherwise keep the full image dimmed.
        if (dimImage) {
            holder.imageView.setAlpha(0.25f);
        } else {
            holder.imageView.setAlpha(1.0f);
        }
        // The size label is shown in every state, since fileSizeText always holds either the size
        // or the progress.
        setViewVisible(holder.fileSizeView, true);
        ImageLoader.getInstance().load(imagePath, holder.imageView, context.getResources().getDrawable(Drawables.hs__placeholder_image));
        DateInfo dateInfo = message.getDateInfo();
        if (dateInfo.isVisible()) {
            holder.dateView.setText(message.getDateText());
        }
        setViewVisible(holder.dateView, dateInfo.isVisible());
        holder.fileSizeView.setText(fileSizeText);
        // One listener serves both the download button and the image, so either tap reports the
        // same message.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAttachmentClicked(message);
            }
        };
        // Listeners are cleared as well as set, so a recycled holder keeps no handler from an
        // earlier state. For example, in IMAGE_DOWNLOADING both the button and the image end up
        // with null listeners and taps do nothing.
        if (downloadButtonVisible) {
            holder.downloadButton.setOnClickListener(onClickListener);
        } else {
            holder.downloadButton.setOnClickListener(null);
        }
        if (enableClick) {
            holder.imageView.setOnClickListener(onClickListener);
        } else {
            holder.imageView.setOnClickListener(null);
        }

        holder.imageView.setContentDescription(description);
        // The image gets the state-specific spoken text, while the row gets the base class
        // description of the message.
        holder.rootView.setContentDescription(getDescription(message));
    }

    protected final class ImageViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final HSRoundedImageView imageView;
        final View downloadButton;
        final View downloadProgressContainer;
        final ProgressBar progressBar;
        final TextView fileSizeView;
        final TextView dateView;

        ImageViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(ViewIds.admin_image_message_layout);
            imageView = (HSRoundedImageView) itemView.findViewById(ViewIds.admin_attachment_imageview);
            downloadButton = itemView.findViewById(ViewIds.download_button);
            downloadProgressContainer = itemView.findViewById(ViewIds.download_progressbar_container);
            progressBar = (ProgressBar) itemView.findViewById(ViewIds.download_attachment_progressbar);
            fileSizeView = (TextView) itemView.findViewById(ViewIds.attachment_file_size);
            dateView = (TextView) itemView.findViewById(ViewIds.date);

            ImageView downloadForegroundView = (ImageView) itemView.findViewById(ViewIds.hs_download_foreground_view);
            // Tints are applied once per holder at creation and not on every bind.
            DrawableUtils.tint(context, downloadForegroundView.getDrawable(), Attrs.hs__chatBubbleMediaBackgroundColor);
            ThemeUtils.applyTint(context, progressBar.getIndeterminateDrawable());
        }
    }

}
