// Stand-in for the Helpshift SDK's support screen (the SDK isn't served): the FAQs, "Contact us" with the app's
// NewConversationView form, and the conversation it starts (the SDK's conversation screen, ReplyBoxView and its
// message adapters, is not in the build: its messages are listed here, links linked).
package com.helpshift.support.newconversation;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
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

import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds;
import sdk.core.conversation.attachment.Attachment;
import sdk.core.validation.Validator;

public class SupportActivity extends Activity implements NewConversationActions, ScreenListener {
    public static final String EXTRA_SECTION = "helpshift_faq_section";
    private static final int MIN_DESCRIPTION_LENGTH = 10;

    private NewConversationView form;
    private TextInputEditText description, name, email;
    private View formView;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        list.setId(ResourceIds.hs__messagesList);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button contact = button(ResourceIds.hs__contact_us, "Contact us");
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
        });
    }

    private View newConversationForm(View rootView) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextInputLayout descriptionLayout = field(layout, description = new TextInputEditText(this), ResourceIds.hs__conversationDetail, "Describe your problem");
        TextInputLayout nameLayout = field(layout, name = new TextInputEditText(this), ResourceIds.hs__username, "Name (optional)");
        TextInputLayout emailLayout = field(layout, email = new TextInputEditText(this), ResourceIds.hs__email, "Email (optional)");
        ProgressBar progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        layout.addView(progress);
        CardView card = new CardView(this);
        ImageView screenshot = new ImageView(this);
        card.addView(screenshot);
        TextView attachmentName = new TextView(this), attachmentSize = new TextView(this);
        ImageButton remove = new ImageButton(this);
        remove.setOnClickListener(v -> onAttachmentRemoved());
        for (View v : new View[]{card, attachmentName, attachmentSize, remove}) layout.addView(v);
        Button send = button(ResourceIds.hs__sendMessageBtn, "Send");
        send.setOnClickListener(v -> onNewConversationRequested());
        layout.addView(send);
        form = new NewConversationView(this, descriptionLayout, description, nameLayout, name, emailLayout, email, progress,
                screenshot, attachmentName, attachmentSize, card, remove, rootView, this, this);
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
        // picking an image needs the system picker: the form offers no screenshot here
        form.setScreenshotAttachment(false);
    }

    @Override
    public void onAttachmentSelected(Attachment attachment) {
        form.setAttachment(attachment);
    }

    @Override
    public void onAttachmentRemoved() {
        form.hideAttachment();
    }

    @Override
    public void onNewConversationRequested() {
        String text = String.valueOf(description.getText());
        Validator.Error descriptionError = Validator.description(text, MIN_DESCRIPTION_LENGTH);
        Validator.Error emailError = Validator.email(String.valueOf(email.getText()), false);
        form.showDescriptionValidation(descriptionError);
        form.showEmailValidation(emailError, false);
        if (descriptionError != Validator.Error.NONE || emailError != Validator.Error.NONE) return;
        form.setProgressVisible(true);
        List<Support.Message> conversation = Support.startConversation(text.trim());
        form.setProgressVisible(false);
        form.showConversationStarted();
        showConversation(conversation);
    }

    private void showConversation(List<Support.Message> messages) {
        formView.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<Support.Message>(this, android.R.layout.simple_list_item_1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Support.Message message = getItem(position);
                row.setText((message.fromAdmin ? "Support: " : "You: ") + message.text);
                Linkify.addLinks(row, Linkify.WEB_URLS);
                return row;
            }
        });
    }

    @Override
    public void onScreenAction(ScreenAction action, boolean enabled) {
    }
}
