/*
 * Bridges the new-conversation screen and a NewConversationActions receiver in both directions.
 * User events arriving through the FlipPage methods are forwarded unchanged to the receiver, and
 * the receiver drives the screen back through the public setters. Those setters fill the
 * description, name and email fields, show or clear validation errors on their TextInputLayouts,
 * toggle the progress bar and user-info fields, and show or hide an attachment preview card.
 * Screen-level flags go to an optional ScreenListener. The class keeps no state of its own beyond
 * the widget references it is given, so every visible change comes from an explicit call.
 */
package com.helpshift.support.newconversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.helpshift.support.actions.ScreenAction;
import com.helpshift.support.actions.ScreenListener;
import com.helpshift.support.imageloader.ImageLoadCallback;
import com.helpshift.support.imageloader.ImageLoader;
import com.helpshift.support.util.MathUtil;
import com.helpshift.util.FileSizeUtils;
import com.helpshift.views.ToastUtils;

import sdk.core.Drawables;
import sdk.core.Strings;

import sdk.core.common.StringUtils;
import sdk.core.common.errors.ErrorInfo;
import sdk.core.conversation.attachment.Attachment;
import sdk.core.conversation.ui.FlipPage;
import sdk.core.validation.Validator;

import java.util.ArrayList;

public class NewConversationView implements FlipPage {

    private final Context context;
    private final TextInputLayout descriptionLayout;
    private final TextInputEditText descriptionEditText;
    private final TextInputLayout usernameLayout;
    private final TextInputEditText usernameEditText;
    private final TextInputLayout emailLayout;
    private final TextInputEditText emailEditText;
    private final View rootView;
    private final ProgressBar progressBar;
    /**
     * Receives each user event this view gets through FlipPage, with the arguments passed through
     * untouched.
     */
    private final NewConversationActions presenter;
    /**
     * May be null; notifyScreenAction checks it before every call, so screen flags are simply
     * dropped when no listener is set.
     */
    private final ScreenListener screenListener;
    private final ImageView screenshotView;
    private final TextView attachmentNameView;
    private final TextView attachmentSizeView;
    private final CardView attachmentCard;
    private final ImageButton removeButton;

    NewConversationView(Context context,
                        TextInputLayout descriptionLayout,
                        TextInputEditText descriptionEditText,
                        TextInputLayout usernameLayout,
                        TextInputEditText usernameEditText,
                        TextInputLayout emailLayout,
                        TextInputEditText emailEditText,
                        ProgressBar progressBar,
                        ImageView screenshotView,
                        TextView attachmentNameView,
                        TextView attachmentSizeView,
                        CardView attachmentCard,
                        ImageButton removeButton,
                        View rootView,
                        NewConversationActions presenter,
                        ScreenListener screenListener) {
        this.context = context;
        this.descriptionLayout = descriptionLayout;
        this.descriptionEditText = descriptionEditText;
        this.usernameLayout = usernameLayout;
        this.usernameEditText = usernameEditText;
        this.emailLayout = emailLayout;
        this.emailEditText = emailEditText;
        this.progressBar = progressBar;
        this.screenshotView = screenshotView;
        this.attachmentNameView = attachmentNameView;
        this.attachmentSizeView = attachmentSizeView;
        this.attachmentCard = attachmentCard;
        this.removeButton = removeButton;
        this.rootView = rootView;
        this.presenter = presenter;
        this.screenListener = screenListener;
    }

    // region FlipPage
    @Override
    public void onAttachmentSelected(Attachment attachment) {
        presenter.onAttachmentSelected(attachment);
    }

    public void onAttachmentShown() {
        // Ignore
    }

    public void onAttachmentHidden() {
        // Ignore
    }

    @Override
    public void showConversationStarted() {
        // Gravity.CENTER_VERTICAL with zero x and y offsets places the short confirmation toast in
        // the vertical middle of the screen.
        Toast toast = ToastUtils.makeToast(context, Strings.hs__conversation_started_message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onFaqsLoaded(ArrayList faqs) {
        // The list is forwarded as is with no element check here, so callers must pass Faq items
        // for the receiver's typed parameter to hold.
        presenter.onFaqsLoaded(faqs);
    }

    @Override
    public void onScreenshotClicked(long maxSize) {
        presenter.onScreenshotClicked();
    }

    @Override
    public void onStartNewConversation() {
        presenter.onNewConversationRequested();
    }

    @Override
    public void showError(ErrorInfo  error) {
        // The error is shown by MathUtil.showError, with rootView given as the view to show it
        // against.
        MathUtil.showError(error, rootView);
    }
    // endregion

    public void setAttachment(Attachment attachment) {
        // A null attachment and an attachment with an empty url both hide the card. For example,
        // an attachment whose url is "" never reaches the image loader.
        if (attachment == null || StringUtils.isEmpty(attachment.url)) {
            hideAttachment();
        } else {
            showAttachmentPreview(attachment.url, attachment.name, attachment.size);
        }
    }

    public void setUsername(String username) {
        usernameEditText.setText(username);
        // The cursor moves to the end of the new text. The length is read after setText, so the
        // index always lies within the field's current content.
        usernameEditText.setSelection(usernameEditText.getText().length());
    }

    public void setDescription(String description) {
        descriptionEditText.setText(description);
        descriptionEditText.setSelection(descriptionEditText.getText().length());
    }

    public void showConversationDetailError() {
        setLayoutError(descriptionLayout, getString(Strings.hs__conversation_detail_error));
    }

    public void showUsernameBlankError() {
        setLayoutError(usernameLayout, getString(Strings.hs__username_blank_error));
    }

    public void clearUsernameError() {
        setLayoutError(usernameLayout, null);
    }

    public void setEmail(String email) {
        emailEditText.setText(email);
        emailEditText.setSelection(emailEditText.getText().length());
    }

    public void clearDescriptionError() {
        setLayoutError(descriptionLayout, null);
    }

    public void showInvalidDescriptionError() {
        setLayoutError(descriptionLayout, getString(Strings.hs__invalid_description_error));
    }

    public void showDescriptionLengthError() {
        setLayoutError(descriptionLayout, getString(Strings.hs__description_invalid_length_error));
    }

    public void clearEmailError() {
        setLayoutError(emailLayout, null);
    }

    public void showInvalidEmailError() {
        setLayoutError(emailLayout, getString(Strings.hs__invalid_email_error));
    }

    public void setEmailRequiredHint() {
        emailEditText.setHint(getString(Strings.hs__email_required_hint));
    }

    public void showEmailFormatError() {
        setLayoutError(emailLayout, getString(Strings.hs__invalid_email_error));
    }

    public void showUsernameEmptyError() {
        setLayoutError(usernameLayout, getString(Strings.hs__username_blank_error));
    }

    private String getString(int resId) {
        // Resources may hold styled text; toString drops any styling so the plain message can be
        // used as a TextInputLayout error.
        return context.getText(resId).toString();
    }

    public void setScreenshotAttachment(boolean screenshotAttachment) {
        // Passes the flag to the screen listener under SCREENSHOT_ATTACHMENT, or does nothing when
        // there is no listener.
        notifyScreenAction(ScreenAction.SCREENSHOT_ATTACHMENT, screenshotAttachment);
    }

    public void setAttachmentVisible(boolean visible) {
        // Both branches call methods with empty bodies, so the flag changes nothing on screen.
        if (visible) {
            onAttachmentShown();
        } else {
            onAttachmentHidden();
        }
    }

    public void setProgressVisible(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    public void setUserInfoVisible(boolean visible) {
        if (visible) {
            showUserInfo();
        } else {
            hideUserInfo();
        }
    }

    public void setStartNewConversation(boolean startNewConversation) {
        notifyScreenAction(ScreenAction.START_NEW_CONVERSATION, startNewConversation);
    }

    /**
     * Only EMPTY, ONLY_SPECIAL_CHARACTERS and LESS_THAN_MINIMUM_LENGTH show a message. Any other
     * value, null included, clears the description error.
     */
    public void showDescriptionValidation(Validator.Error error) {
        if (Validator.Error.EMPTY.equals(error)) {
            showConversationDetailError();
        } else if (Validator.Error.ONLY_SPECIAL_CHARACTERS.equals(error)) {
            showInvalidDescriptionError();
        } else if (Validator.Error.LESS_THAN_MINIMUM_LENGTH.equals(error)) {
            showDescriptionLengthError();
        } else {
            clearDescriptionError();
        }
    }

    /**
     * INVALID_EMAIL and EMPTY both end in hs__invalid_email_error, through two different methods.
     * The required hint is set separately from the error state, and a false flag leaves any hint
     * set earlier in place.
     */
    public void showEmailValidation(Validator.Error error, boolean required) {
        if (Validator.Error.INVALID_EMAIL.equals(error)) {
            showEmailFormatError();
        } else if (Validator.Error.EMPTY.equals(error)) {
            showInvalidEmailError();
        } else {
            clearEmailError();
        }
        if (required) {
            setEmailRequiredHint();
        }
    }

    /**
     * EMPTY and ONLY_SPECIAL_CHARACTERS both show hs__username_blank_error; any other value, null
     * included, clears the error.
     */
    public void showUsernameValidation(Validator.Error error) {
        if (Validator.Error.EMPTY.equals(error)) {
            showUsernameBlankError();
        } else if (Validator.Error.ONLY_SPECIAL_CHARACTERS.equals(error)) {
            showUsernameEmptyError();
        } else {
            clearUsernameError();
        }
    }

    public void showAttachmentPreview(String previewUrl, final String fileName, final Long fileSize) {
        // Only the success callback is overridden. The name, size and card are therefore updated
        // and revealed only after the image has loaded into screenshotView, and until then the
        // card keeps whatever visibility it had.
        ImageLoader.getInstance().load(previewUrl, screenshotView, context.getResources().getDrawable(Drawables.hs__placeholder_image), new ImageLoadCallback() {
            @Override
            public void onSuccess() {
                // A null name shows as empty text.
                attachmentNameView.setText(fileName == null ? "" : fileName);
                // A null size becomes an empty string instead of being passed to formatSize, which
                // would otherwise unbox it.
                String fileSizeStr = fileSize == null ? "" : FileSizeUtils.formatSize(fileSize);
                attachmentSizeView.setText(fileSizeStr);
                screenshotView.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
                attachmentCard.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideAttachment() {
        // Hides all three attachment views but leaves the name and size text as they are;
        // showAttachmentPreview overwrites them on the next successful load.
        attachmentCard.setVisibility(View.GONE);
        screenshotView.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
    }

    public void hideUserInfo() {
        // Only the two edit fields are toggled; the layouts around them keep their own visibility.
        usernameEditText.setVisibility(View.GONE);
        emailEditText.setVisibility(View.GONE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showUserInfo() {
        usernameEditText.setVisibility(View.VISIBLE);
        emailEditText.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachmentRemoved() {
        presenter.onAttachmentRemoved();
    }

    private void setLayoutError(TextInputLayout layout, CharSequence error) {
        // Enabling the error slot only for non-empty text means a null or empty error both clears
        // the message and turns error display off for the layout.
        layout.setErrorEnabled(!TextUtils.isEmpty(error));
        layout.setError(error);
    }

    /**
     * Shared null guard for the two screen flags: with no listener, both setters have no effect.
     */
    private void notifyScreenAction(ScreenAction action, boolean value) {
        if (screenListener != null) {
            screenListener.onScreenAction(action, value);
        }
    }
}
