// Stand-in for the Helpshift SDK's support screen (the SDK isn't served): the FAQs, "Contact us" with the app's
// NewConversationView form (a screenshot may be attached), and the conversation it starts, shown by the app's
// ReplyBoxView and message adapters.
package com.helpshift.support.newconversation;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.helpshift.support.Faq;
import com.helpshift.support.Support;
import com.helpshift.support.actions.ScreenAction;
import com.helpshift.support.actions.ScreenListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sdk.core.Layouts;
import sdk.core.R;
import sdk.core.Strings;
import sdk.core.common.errors.ErrorInfo;
import sdk.core.conversation.attachment.Attachment;
import sdk.core.conversation.view.InputController;
import sdk.core.conversation.view.model.MessageItem;
import sdk.core.validation.Validator;

public class SupportActivity extends Activity implements NewConversationActions, ScreenListener {
    public static final String EXTRA_SECTION = "helpshift_faq_section";
    static final int PICK_SCREENSHOT = 1, PICK_REPLY_FILE = 2;
    private static final long MAX_ATTACHMENT_BYTES = 25L << 20;

    private NewConversationView form;
    private TextInputEditText description, name, email;
    private View formView;
    private ListView list;
    private Button attachScreenshot, send;
    private Attachment attachment;
    private ReplyPresenter replyPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        list.setId(R.id.hs__messagesList);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button contact = button(R.id.hs__contact_us, "Contact us");
        root.addView(contact);
        formView = newConversationForm(root);
        formView.setVisibility(View.GONE);
        root.addView(formView);
        setContentView(root);
        onFaqsLoaded(new ArrayList<>(Support.faqs(getIntent().getStringExtra(EXTRA_SECTION))));
        contact.setOnClickListener(v -> {
            contact.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            formView.setVisibility(View.VISIBLE);
            form.setScreenshotAttachment(true);
        });
    }

    private View newConversationForm(View rootView) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextInputLayout descriptionLayout = field(layout, description = new TextInputEditText(this), R.id.hs__conversationDetail, "Describe your problem");
        TextInputLayout nameLayout = field(layout, name = new TextInputEditText(this), R.id.hs__username, "Name (optional)");
        TextInputLayout emailLayout = field(layout, email = new TextInputEditText(this), R.id.hs__email, "Email (optional)");
        ProgressBar progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        layout.addView(progress);
        CardView card = new CardView(this);
        ImageView screenshot = new ImageView(this);
        card.addView(screenshot);
        TextView attachmentName = new TextView(this), attachmentSize = new TextView(this);
        ImageButton remove = new ImageButton(this);
        for (View v : new View[]{card, attachmentName, attachmentSize, remove}) layout.addView(v);
        attachScreenshot = button(R.id.hs__attach_screenshot, "Attach a screenshot");
        send = button(R.id.hs__sendMessageBtn, "Send");
        layout.addView(attachScreenshot);
        layout.addView(send);
        form = new NewConversationView(this, descriptionLayout, description, nameLayout, name, emailLayout, email, progress,
                screenshot, attachmentName, attachmentSize, card, remove, rootView, this, this);
        remove.setOnClickListener(v -> form.onAttachmentRemoved());
        attachScreenshot.setOnClickListener(v -> form.onScreenshotClicked(MAX_ATTACHMENT_BYTES));
        send.setOnClickListener(v -> form.onStartNewConversation());
        form.hideAttachment();
        return layout;
    }

    private TextInputLayout field(LinearLayout into, TextInputEditText edit, int id, String hint) {
        TextInputLayout layout = new TextInputLayout(this);
        edit.setId(id);
        edit.setHint(hint);
        layout.addView(edit);
        into.addView(layout);
        return layout;
    }

    private Button button(int id, String text) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(text);
        return b;
    }

    @Override
    public void onFaqsLoaded(ArrayList<Faq> faqs) {
        List<String> titles = new ArrayList<>();
        for (Faq faq : faqs) titles.add(faq.title + "\n" + faq.body);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onScreenshotClicked() {
        pickFile("image/*", PICK_SCREENSHOT);
    }

    void pickFile(String type, int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Attachment picked = attachmentOf(data.getData());
        if (requestCode == PICK_SCREENSHOT && picked.size > MAX_ATTACHMENT_BYTES) {
            form.showError(new ErrorInfo(getString(Strings.hs__screenshot_limit_error)));
        } else if (requestCode == PICK_SCREENSHOT) {
            form.onAttachmentSelected(picked);
        } else if (replyPresenter != null) {
            replyPresenter.onFilePicked(picked);
        }
    }

    private Attachment attachmentOf(Uri uri) {
        Attachment picked = new Attachment();
        picked.url = uri.toString();
        picked.name = uri.getLastPathSegment();
        picked.size = 0L;
        if ("file".equals(uri.getScheme())) {
            picked.size = new File(uri.getPath()).length();
        } else {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    picked.name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    picked.size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                }
            }
        }
        return picked;
    }

    @Override
    public void onAttachmentSelected(Attachment attachment) {
        this.attachment = attachment;
        form.setAttachment(attachment);
        form.setScreenshotAttachment(false);
    }

    @Override
    public void onAttachmentRemoved() {
        attachment = null;
        form.hideAttachment();
        form.setScreenshotAttachment(true);
    }

    @Override
    public void onNewConversationRequested() {
        String text = String.valueOf(description.getText());
        Validator.Error descriptionError = Validator.description(text, getResources().getInteger(R.integer.hs__issue_description_min_chars));
        Validator.Error emailError = Validator.email(String.valueOf(email.getText()), false);
        form.showDescriptionValidation(descriptionError);
        form.showEmailValidation(emailError, false);
        if (descriptionError != Validator.Error.NONE || emailError != Validator.Error.NONE) return;
        form.setStartNewConversation(false);
        form.setProgressVisible(true);
        List<MessageItem> conversation = Support.startConversation(text.trim(), attachment);
        form.setProgressVisible(false);
        form.showConversationStarted();
        showConversation(conversation);
    }

    private void showConversation(List<MessageItem> conversation) {
        setContentView(Layouts.hs__conversation_fragment);
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        replyPresenter = new ReplyPresenter(this, conversation);
        ReplyBoxView replyBox = new ReplyBoxView(this, getWindow(), findViewById(R.id.hs__messagesList), root,
                findViewById(R.id.hs__conversation_bottom_bar), false, findViewById(R.id.hs__jump_button_container),
                findViewById(R.id.hs__new_message_indicator), null, new InputController(findViewById(R.id.hs__messageText)), replyPresenter);
        replyPresenter.attach(replyBox);
    }

    @Override
    public void onScreenAction(ScreenAction action, boolean enabled) {
        if (action == ScreenAction.SCREENSHOT_ATTACHMENT) attachScreenshot.setVisibility(enabled ? View.VISIBLE : View.GONE);
        else send.setEnabled(enabled);
    }
}
