package com.helpshift.support.newconversation;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.helpshift.support.attachment.AttachmentListener;
import com.helpshift.support.attachment.AttachmentType;
import com.helpshift.support.handler.UriHandler;
import com.helpshift.support.newconversation.picker.PickerAdapter;
import com.helpshift.support.util.KeyboardUtils;
import com.helpshift.support.util.SnackbarUtils;
import com.helpshift.support.util.ThemeUtils;
import com.helpshift.support.widget.OptionsPopup;
import com.helpshift.util.DisplayUtils;
import com.helpshift.util.FileIntents;
import com.helpshift.util.Sdk;
import com.helpshift.views.bottomsheet.BottomSheetController;

import sdk.core.R;
import sdk.core.common.StringUtils;
import sdk.core.common.errors.ErrorCode;
import sdk.core.common.errors.ErrorMessage;
import sdk.core.common.util.DateFormatter;
import sdk.core.common.util.FileUtils;
import sdk.core.conversation.input.InputMode;
import sdk.core.conversation.input.InputState;
import sdk.core.conversation.picker.PickerOption;
import sdk.core.conversation.view.ConversationView;
import sdk.core.conversation.view.InputController;
import sdk.core.conversation.view.model.LayoutMode;
import sdk.core.conversation.view.model.MessageFilter;
import sdk.core.conversation.view.model.MessageItem;
import sdk.core.conversation.view.model.reply.ReplyBoxState;
import sdk.core.conversation.view.model.reply.ReplyConfig;
import sdk.core.conversation.view.model.reply.TextReplyConfig;
import sdk.core.delegate.AttachmentHandler;
import sdk.core.platform.android.uri.UriUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * ReplyBoxView handles the views of the conversation screen: the reply box, the message list,
 * the options picker and the network error footer.
 */
public class ReplyBoxView implements ConversationView {

    View replyBox;
    BottomSheetController pickerSheet;
    OptionsPopup popupMenu;
    RecyclerView messageList;
    MessageAdapter messageAdapter;
    PickerAdapter pickerAdapter;
    EditText replyText;
    ImageView actionSearch, actionClear, actionCollapse, actionExpand, actionBack;
    RecyclerView optionsList;
    View collapsedHeader, expandedHeader;
    View emptyPickerView;
    TextView collapsedHeaderText, expandedHeaderText;
    EditText headerSearch;
    ImageButton sendButton, attachButton;
    BottomSheetBehavior sheetBehavior;
    ReplyPresenter presenter;
    Window window;
    InputController inputController;
    View rootView;
    RecyclerView.ItemDecoration itemDecoration;
    LinearLayout skipBubble;
    TextView skipBubbleText;
    TextView errorText;
    AttachmentListener attachmentListener;

    View bottomBar;
    Context context;
    View jumpButtonContainer;
    View newMessageIndicator;
    View expandedShadow, collapsedShadow;
    View scrollJumpButton;
    LinearLayout networkErrorFooter;

    boolean compactLayout;

    ReplyBoxView(Context context,
                 Window window,
                 RecyclerView messageList,
                 View rootView,
                 View bottomBar,
                 boolean compactLayout,
                 View jumpButtonContainer,
                 View newMessageIndicator,
                 AttachmentListener attachmentListener,
                 InputController inputController,
                 ReplyPresenter presenter) {
        this.context = context;
        this.compactLayout = compactLayout;
        this.window = window;
        this.messageList = messageList;

        // Disable change animations on the message list
        RecyclerView.ItemAnimator itemAnimator = messageList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        this.rootView = rootView;

        replyBox = rootView.findViewById(R.id.replyBoxLayout);

        replyText = replyBox.findViewById(R.id.hs__messageText);
        sendButton = replyBox.findViewById(R.id.hs__sendMessageBtn);
        attachButton = replyBox.findViewById(R.id.hs__addAttachmentBtn);

        int sendIconId = ThemeUtils.getAttrResourceId(context, R.attr.hs__messageSendIcon);
        sendButton.setImageDrawable(context.getResources().getDrawable(sendIconId).mutate());
        scrollJumpButton = rootView.findViewById(R.id.scroll_jump_button);
        this.bottomBar = bottomBar;
        this.presenter = presenter;
        this.attachmentListener = attachmentListener;
        this.inputController = inputController;
        this.jumpButtonContainer = jumpButtonContainer;
        this.newMessageIndicator = newMessageIndicator;
        this.skipBubbleText = rootView.findViewById(R.id.skipBubbleTextView);
        this.skipBubble = rootView.findViewById(R.id.skipOuterBubble);
        this.errorText = rootView.findViewById(R.id.errorReplyTextView);

        this.networkErrorFooter = rootView.findViewById(R.id.networkErrorFooter);
        this.presenter = presenter;
    }

    private void ensureItemDecoration() {
        if (itemDecoration != null) {
            return;
        }

        // Add space below the last item so that the skip bubble does not cover it.
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter != null && skipBubble.getVisibility() == View.VISIBLE
                        && position == adapter.getItemCount() - 1) {
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            80,
                            parent.getContext().getResources().getDisplayMetrics());
                    outRect.set(outRect.left, outRect.top, outRect.right, padding);
                }
            }
        };
    }

    private void hideFromAccessibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (rootView != null) {
                int contentViewMode = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

                rootView.setImportantForAccessibility(contentViewMode);
                presenter.onAccessibilityModeChanged(contentViewMode);
            }
        }
    }

    private void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    private void hideJumpButton() {
        jumpButtonContainer.setVisibility(View.GONE);
        newMessageIndicator.setVisibility(View.GONE);
    }

    private void setSheetCallbacks() {
        pickerSheet.setCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    collapsePicker();
                } else if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    expandPicker();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (slideOffset > 0.5 && sheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING) {
                    expandPicker();
                } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING) {
                    collapsePicker();
                }
            }
        });
    }

    private void collapsePicker() {
        collapsedShadow.setVisibility(View.VISIBLE);
        DisplayUtils.setGradientBackground(collapsedShadow, ContextCompat.getColor(context, R.color.hs__color_40000000), 0, GradientDrawable.Orientation.BOTTOM_TOP);
        showOptionsList();
        resetPickerSearch();
        collapsedHeader.setVisibility(View.VISIBLE);
        expandedHeader.setVisibility(View.GONE);
        optionsList.scrollToPosition(0);
        restoreAccessibility();
    }

    private void expandPicker() {
        collapsedShadow.setVisibility(View.GONE);
        DisplayUtils.setGradientBackground(expandedShadow, ContextCompat.getColor(context, R.color.hs__color_40000000), 0, GradientDrawable.Orientation.TOP_BOTTOM);
        expandedHeader.setVisibility(View.VISIBLE);
        collapsedHeader.setVisibility(View.GONE);
        hideFromAccessibility();
    }

    private void bindListeners() {
        headerSearch.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    presenter.onSearchQueryChanged(s.toString());
                }
            }
        });
        headerSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        hideKeyboard();
                        return true;
                }

                return false;
            }
        });
        actionSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerSearch.setVisibility(View.VISIBLE);
                expandedHeaderText.setVisibility(View.GONE);
                actionSearch.setVisibility(View.GONE);
                headerSearch.requestFocus();
                pickerSheet.setDraggable(false);
                actionCollapse.setVisibility(View.GONE);
                actionBack.setVisibility(View.VISIBLE);
                KeyboardUtils.show(context, headerSearch);
                pickerSheet.setDraggable(false);
            }
        });

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPickerSearch();
            }
        });

        actionClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerSearch.setText("");
                actionClear.setVisibility(View.GONE);
            }
        });

        actionCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                hideKeyboard();
            }
        });

        collapsedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void restoreAccessibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (rootView != null) {
                int contentViewMode = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;

                rootView.setImportantForAccessibility(contentViewMode);
                presenter.onAccessibilityRestored();
            }
        }
    }

    private void applyTextInputType() {
        replyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        replyText.setHint(R.string.hs__chat_hint);
    }

    private void bindErrorBubble() {
        skipBubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onErrorBubbleClicked(null, true);
            }
        });
    }

    private void bindSkipBubbleAction() {
        skipBubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSkipBubbleClicked();
            }
        });
    }

    private void showEmptyPicker() {
        if (!emptyPickerView.isShown()) {
            emptyPickerView.setVisibility(View.VISIBLE);
        }

        if (optionsList.isShown()) {
            optionsList.setVisibility(View.GONE);
        }
    }

    private void showOptionsList() {
        if (emptyPickerView.isShown()) {
            emptyPickerView.setVisibility(View.GONE);
        }
        if (!optionsList.isShown()) {
            optionsList.setVisibility(View.VISIBLE);
        }
    }

    private void setupPicker(String titleString) {
        sheetBehavior = pickerSheet.getBehavior();
        final View contentView = pickerSheet.getView();
        collapsedShadow = contentView.findViewById(R.id.hs__picker_collapsed_shadow);
        expandedShadow = contentView.findViewById(R.id.hs__picker_expanded_shadow);
        optionsList = contentView.findViewById(R.id.hs__optionsList);
        optionsList.setLayoutManager(new LinearLayoutManager(contentView.getContext(), RecyclerView.VERTICAL, false));
        actionSearch = contentView.findViewById(R.id.hs__picker_action_search);
        actionClear = contentView.findViewById(R.id.hs__picker_action_clear);
        actionCollapse = contentView.findViewById(R.id.hs__picker_action_collapse);
        actionBack = contentView.findViewById(R.id.hs__picker_action_back);
        headerSearch = contentView.findViewById(R.id.hs__picker_header_search);
        expandedHeaderText = contentView.findViewById(R.id.hs__expanded_picker_header_text);
        expandedHeader = contentView.findViewById(R.id.hs__picker_expanded_header);
        collapsedHeader = contentView.findViewById(R.id.hs__picker_collapsed_header);
        collapsedHeaderText = contentView.findViewById(R.id.hs__collapsed_picker_header_text);
        emptyPickerView = contentView.findViewById(R.id.hs__empty_picker_view);
        actionExpand = contentView.findViewById(R.id.hs__picker_action_expand);

        expandedHeaderText.setText(titleString);
        collapsedHeaderText.setText(titleString);

        String contentDescription = rootView.getResources().getString(R.string.hs__picker_options_expand_header_voice_over, titleString);
        collapsedHeader.setContentDescription(contentDescription);
        collapsedHeaderText.setContentDescription(contentDescription);

        DisplayUtils.tint(context, actionSearch.getDrawable(), R.attr.hs__expandedPickerIconColor);
        DisplayUtils.tint(context, actionBack.getDrawable(), R.attr.hs__expandedPickerIconColor);
        DisplayUtils.tint(context, actionCollapse.getDrawable(), R.attr.hs__expandedPickerIconColor);
        DisplayUtils.tint(context, actionClear.getDrawable(), R.attr.hs__expandedPickerIconColor);
        DisplayUtils.tint(context, actionExpand.getDrawable(), R.attr.hs__collapsedPickerIconColor);
    }


    public void focusReplyText() {
        replyText.requestFocus();
    }

    /**
     * Hide the search box, clear the search query, and reset the state of the
     * search button.
     */
    void resetPickerSearch() {
        headerSearch.setVisibility(View.GONE);
        expandedHeaderText.setVisibility(View.VISIBLE);
        headerSearch.setText("");
        actionBack.setVisibility(View.GONE);
        actionCollapse.setVisibility(View.VISIBLE);
        actionClear.setVisibility(View.GONE);
        actionSearch.setVisibility(View.VISIBLE);
        hideKeyboard();
        pickerSheet.setDraggable(true);
    }

    protected void applyBottomPadding() {
        int paddingPx = (int) DisplayUtils.dpToPx(context, 12f);
        messageList.setPadding(0, 0, 0, paddingPx);
    }

    public void bindReplyListeners() {
        replyText.addTextChangedListener(new EmptyTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (presenter != null) {
                    presenter.onTextChanged(s, start, before, count);
                }
            }
        });

        replyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onSendClicked();
                }
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onAttachClicked();
                }
            }
        });
    }

    public void showKeyboard() {
        KeyboardUtils.show(context, replyText);
    }

    public void showSkipBubble() {
        DisplayUtils.tint(rootView.getContext(), skipBubbleText.getBackground(), R.attr.hs__selectableOptionColor);
        DisplayUtils.tint(rootView.getContext(), skipBubble.getBackground(), android.R.attr.windowBackground);
        skipBubble.setVisibility(View.VISIBLE);
        messageList.removeItemDecoration(itemDecoration);
        ensureItemDecoration();
        messageList.addItemDecoration(itemDecoration);
    }

    public void refreshAdapter() {
        if (this.messageAdapter != null) {
            messageAdapter.refresh();
        }
    }

    @Override
    public void hideErrorText() {
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void showClearButton() {
        if (!actionClear.isShown()) {
            actionClear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showEmptyView() {
        showEmptyPicker();
    }

    @Override
    public void hideClearButton() {
        if (actionClear.isShown()) {
            actionClear.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetInput() {
        inputController.reset();
    }

    @Override
    public void setAdapterLoading() {
        if (this.messageAdapter != null) {
            this.messageAdapter.setLoading(true);
        }
    }

    @Override
    public void hideKeyboard() {
        KeyboardUtils.hide(context, replyText);
    }

    @Override
    public String getInputText() {
        return inputController.getText();
    }

    @Override
    public void hideSkipBubble() {
        skipBubble.setVisibility(View.GONE);
        messageList.removeItemDecoration(itemDecoration);
    }

    @Override
    public void hideReplyBox() {
        messageList.setPadding(0, 0, 0, 0);
        replyBox.setVisibility(View.GONE);
        hideSkipBubble();
        dismissPopup();
    }

    @Override
    public void showCsatToast() {
        Resources resources = context.getResources();
        SnackbarUtils.show(rootView, resources.getString((R.string.hs__csat_submit_toast)),
                0);
    }

    @Override
    public void setAdapterIdle() {
        if (this.messageAdapter != null) {
            this.messageAdapter.setLoading(false);
        }
    }

    @Override
    public void notifyMessagesChanged() {
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void scrollToLatest() {
        if (messageAdapter == null) {
            return;
        }

        int itemCount = messageAdapter.getItemCount();
        if (itemCount > 0) {
            messageList.scrollToPosition(itemCount - 1);
        }
    }

    @Override
    public void hideNetworkError() {
        networkErrorFooter.setVisibility(View.GONE);
    }

    void dismissPicker() {
        pickerSheet.dismiss();
        pickerSheet = null;
    }

    DatePickerDialog createDatePicker() {
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.set(year, month, day);

                String format = DateFormatter.create("EEEE, MMMM dd, yyyy", Sdk.getInstance().getLocaleProvider().getLocale()).format(c.getTime());
                replyText.setText(format);
            }
        };
        Calendar cal = Calendar.getInstance();
        try {
            String replyTextStr = replyText.getText().toString();
            if (!StringUtils.isEmpty(replyTextStr)) {
                cal.setTime(DateFormatter.create("EEEE, MMMM dd, yyyy", Sdk.getInstance().getLocaleProvider().getLocale()).parse(replyTextStr));
            }
        } catch (ParseException e) {
        }

        return new DatePickerDialog(rootView.getContext(),
                dateSetListener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    public void close() {
        setPickerExpanded(true);
        inputController.setInputEnabled(false);
        dismissPopup();
        presenter = null;
    }

    public void disableSendButton() {
        sendButton.setEnabled(false);
        int opacityPercent = ThemeUtils.getAttrInt(context, R.attr.hs__reply_button_disabled_alpha);
        ThemeUtils.setAlpha(sendButton, opacityPercent);
        ThemeUtils.setTintEnabled(context, sendButton.getDrawable(), false);
    }

    public void enableSendButton() {
        sendButton.setEnabled(true);
        ThemeUtils.setAlpha(sendButton, 255);
        ThemeUtils.setTintEnabled(context, sendButton.getDrawable(), true);
    }

    public boolean collapseIfExpanded() {
        if (pickerSheet != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    public void resumeInput() {
        inputController.resume();
    }

    public boolean isReplyBoxVisible() {
        return replyBox.getVisibility() == View.VISIBLE;
    }

    private void showJumpButton(boolean hasNewMessage) {
        jumpButtonContainer.setVisibility(View.VISIBLE);
        String voiceOverString;
        if (hasNewMessage) {
            voiceOverString = context.getString(R.string.hs__jump_button_with_new_message_voice_over);
            newMessageIndicator.setVisibility(View.VISIBLE);
        } else {
            voiceOverString = context.getString(R.string.hs__jump_button_voice_over);
            newMessageIndicator.setVisibility(View.GONE);
        }
        scrollJumpButton.setContentDescription(voiceOverString);
    }

    @Override
    public void applyMessageState(ReplyBoxState replyBoxState) {
        if (replyBoxState == null) {
            applyTextInputType();
        } else {
            hideReplyBox();
            hideKeyboard();
            applyBottomPadding();
        }
    }

    @Override
    public void showNetworkError(int networkErrorType) {
        networkErrorFooter.setVisibility(View.VISIBLE);
        TextView networkErrorText = networkErrorFooter.findViewById(R.id.networkErrorFooterText);
        ProgressBar networkErrorProgressbar = networkErrorFooter.findViewById(R.id.networkErrorProgressBar);
        ImageView networkErrorIcon = networkErrorFooter.findViewById(R.id.networkErrorIcon);
        networkErrorIcon.setVisibility(View.VISIBLE);
        DisplayUtils.setTintedImage(context, networkErrorIcon, R.drawable.hs__network_error, R.attr.hs__errorTextColor);
        networkErrorProgressbar.setVisibility(View.GONE);

        Resources resources = context.getResources();
        switch (networkErrorType) {
            case 1:
                networkErrorText.setText(resources.getString(R.string.hs__no_internet_error));
                break;

            case 2:
                networkErrorText.setText(resources.getString(R.string.hs__network_reconnecting_error));
                networkErrorIcon.setVisibility(View.GONE);
                networkErrorProgressbar.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    public void showPopupOptions(List<Integer> attachmentOptions) {
        popupMenu = new OptionsPopup(context);
        popupMenu.setOnOptionClickListener(new OptionsPopup.OnOptionClickListener() {
            @Override
            public void onOptionSelected(int position) {
                presenter.onOptionSelected(position);
            }
        });
        popupMenu.show(attachButton, attachmentOptions);
    }

    private void applyReplyPadding(boolean enabled) {
        float paddingPx = 0;
        if (!enabled) {
            paddingPx = context.getResources().getDimension(R.dimen.activity_horizontal_margin_medium);
        }
        replyText.setPadding((int) paddingPx, 0, 0, 0);
    }

    /**
     * Shows a validation error for the reply input: in a dialog in landscape, below the
     * reply box otherwise.
     */
    @Override
    public void showInputValidationError(int errorType) {
        boolean isLandscape = rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Resources resources = context.getResources();
        String errorMessage;
        switch (errorType) {
            case 1:
                errorMessage = resources.getString(R.string.hs__conversation_detail_error);
                break;
            case 2:
                errorMessage = isLandscape
                        ? resources.getString(R.string.hs__landscape_email_input_validation_error)
                        : resources.getString(R.string.hs__email_input_validation_error);
                break;
            case 3:
                errorMessage = isLandscape
                        ? resources.getString(R.string.hs__landscape_number_input_validation_error)
                        : resources.getString(R.string.hs__number_input_validation_error);
                break;
            case 4:
                errorMessage = isLandscape
                        ? resources.getString(R.string.hs__landscape_date_input_validation_error)
                        : resources.getString(R.string.hs__date_input_validation_error);
                break;
            default:
                errorMessage = "";
        }

        if (isLandscape) {
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle(resources.getString(R.string.hs__landscape_input_validation_dialog_title));
            builder.setCancelable(true);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void setReplyState(ReplyConfig replyConfig) {
        if (replyConfig == null) {
            applyBottomPadding();
            replyBox.setVisibility(View.VISIBLE);
            LinearLayout replyLabel = rootView.findViewById(R.id.replyBoxLabelLayout);
            replyLabel.setVisibility(View.GONE);
            replyText.setFocusableInTouchMode(true);
            replyText.setOnClickListener(null);
            applyTextInputType();
            hideSkipBubble();
        } else {
            if (replyConfig instanceof TextReplyConfig) {
                applyReplyFieldConfig((TextReplyConfig) replyConfig);
            }
            applyBottomPadding();
        }
    }

    private void applyReplyFieldConfig(TextReplyConfig config) {
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        replyText.setFocusableInTouchMode(true);
        replyText.setOnClickListener(null);
        if (!TextUtils.isEmpty(config.label)) {
            LinearLayout replyLabel = rootView.findViewById(R.id.replyBoxLabelLayout);
            replyLabel.setVisibility(View.VISIBLE);
            TextView replyFieldLabel = replyBox.findViewById(R.id.replyFieldLabel);
            replyFieldLabel.setText(config.label);
        }
        String hint = TextUtils.isEmpty(config.hint) ? "" : config.hint;
        replyText.setHint(hint);
        switch (config.inputType) {
            case 1:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case 2:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case 3:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case 4:
                hideKeyboard();
                replyText.setFocusableInTouchMode(false);
                replyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createDatePicker().show();
                    }
                });
                inputType = InputType.TYPE_NULL;
                break;
            default:
                applyTextInputType();
        }
        replyText.setInputType(inputType);
        if (config.skipDisabled || TextUtils.isEmpty(config.skipMessage)) {
            hideSkipBubble();
        } else {
            bindSkipBubbleAction();
            skipBubbleText.setText(config.skipMessage);
            showSkipBubble();
        }
        replyBox.setVisibility(View.VISIBLE);
    }

    private void setBottomPadding(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int) DisplayUtils.dpToPx(context, padding));
    }

    private int computeBottomOffset(boolean isTablet, int configVal) {
        int result = configVal - (compactLayout ? 0 : 14);
        if (isTablet) {
            result -= 4;
        }
        return result;
    }

    @Override
    public void updateMessageRange(int position, int itemCount) {
        if (messageAdapter == null) {
            return;
        }
        if (position == 0 && itemCount == messageAdapter.getLastIndex()) {
            messageAdapter.notifyDataSetChanged();
        } else {
            messageAdapter.updateRange(position, itemCount);
        }
    }

    @Override
    public void setReplyText(String text) {
        replyText.setText(text);
        replyText.setSelection(replyText.getText().length());
    }

    public void setReplyState(boolean show, ReplyConfig replyConfig) {
        if (show) {
            setReplyState(replyConfig);
        } else {
            hideReplyBox();
        }
    }

    @Override
    public void enterConversation() {
        hideKeyboard();

        inputController.setInputEnabled(true);
        restoreAccessibility();
    }

    @Override
    public void setMessages(List<MessageItem> messageItemList) {
        messageAdapter = new MessageAdapter(context, messageItemList, presenter);

        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(context);
        linearLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(linearLayoutManager);
        messageList.setAdapter(messageAdapter);
    }

    @Override
    public void notifyItemsChanged(int start, int count) {
        if (messageAdapter == null) {
            return;
        }
        messageAdapter.notifyRangeChanged(start, count);
    }

    @Override
    public void setPickerOptions(List<PickerOption> pickerOptions) {
        if (pickerAdapter != null) {
            showOptionsList();
            pickerAdapter.setOptions(pickerOptions);
        }
    }

    public void setBottomBarVisible(boolean visible) {
        if (visible) {
            hideKeyboard();
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPickerExpanded(boolean shouldExpand) {
        if (sheetBehavior == null || pickerSheet == null) {
            return;
        }
        if (shouldExpand) {
            sheetBehavior.setHideable(true);
            pickerSheet.prepare();
            pickerSheet.setCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismissPicker();
                    }
                }

                @Override
                public void onSlide(View view, float slideOffset) {
                }
            });
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            dismissPicker();
        }

        restoreAccessibility();
        hideKeyboard();
        setBottomPadding(rootView, 0);
        hideSkipBubble();
    }

    @Override
    public void openFileWithMime(String filePath, String mimeType) {
        if (UriUtils.isUri(filePath)) {
            Uri screenshotURI = Uri.parse(filePath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(screenshotURI, mimeType);
            launchIntent(intent, screenshotURI);
        } else {
            File screenshotFile = FileUtils.getFile(filePath);
            if (screenshotFile != null) {
                Intent screenshotIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    screenshotIntent = FileIntents.create(context, screenshotFile, mimeType);
                } else {
                    screenshotIntent = new Intent(Intent.ACTION_VIEW);
                    screenshotIntent.setDataAndType(Uri.fromFile(screenshotFile), mimeType);
                }
                launchFileIntent(screenshotIntent, screenshotFile);
            } else {
                showError(ErrorCode.FILE_NOT_FOUND);
            }
        }
    }

    public void setSendEnabled(boolean enabled) {
        if (enabled) {
            enableSendButton();
        } else {
            disableSendButton();
        }
    }

    @Override
    public String getReplyFieldText() {
        return replyText.getText().toString();
    }

    public void setAttachButtonVisible(boolean visible) {
        if (visible) {
            attachButton.setVisibility(View.VISIBLE);
        } else {
            attachButton.setVisibility(View.GONE);
            dismissPopup();
            setAttachmentState(AttachmentType.SCREENSHOT_ATTACHMENT, false);
        }

        applyReplyPadding(visible);
    }

    public void setSearchQuery(String text) {
        inputController.setText(text);
    }

    @Override
    public void openUrl(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        //Check if getting any activities to handle the links
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            showError(ErrorCode.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public void showPicker(List<PickerOption> pickerOptions, String title, boolean isOneShot, String skipMessage) {
        if (pickerSheet != null) {
            setSkipMessage(isOneShot, skipMessage);
            return;
        }
        boolean isTablet = ThemeUtils.isTablet(rootView.getContext());
        float widthRatio = isTablet ? 0.8F : 1;
        BottomSheetController.Builder builder = new BottomSheetController.Builder(window);

        builder.setLayout(R.layout.hs__picker_layout);
        builder.setContent(messageList);
        builder.setCancelable(true);
        builder.setWidthRatio(widthRatio);
        pickerSheet = builder.build();
        setupPicker(title);
        sheetBehavior.setPeekHeight((int) DisplayUtils.dpToPx(context, 142));

        pickerAdapter = new PickerAdapter(pickerOptions, presenter);
        optionsList.setAdapter(pickerAdapter);
        DisplayUtils.setGradientBackground(collapsedShadow, ContextCompat.getColor(context, R.color.hs__color_40000000), 0, GradientDrawable.Orientation.BOTTOM_TOP);
        hideReplyBox();
        setSkipMessage(isOneShot, skipMessage);
        hideKeyboard();
        int peekHeight = computeBottomOffset(isTablet, 142);
        setBottomPadding(rootView, peekHeight);
        bindListeners();
        setSheetCallbacks();
        showOptionsList();
        pickerSheet.show();
    }

    public void setInputFlags(boolean forceDisable, boolean isConversationInProgress) {
        inputController.setFlags(forceDisable, isConversationInProgress);
    }

    private void setSkipMessage(boolean isOneShot, String skipMessage) {
        if (isOneShot || StringUtils.isEmpty(skipMessage)) {
            hideSkipBubble();
        } else {
            bindErrorBubble();
            skipBubbleText.setText(skipMessage);
            showSkipBubble();
        }
    }

    @Override
    public void setInputMode(InputMode inputMode) {
        hideKeyboard();
        inputController.setMode(inputMode);
    }

    /**
     * Updates the input state and hides the conversation from accessibility while the input is open.
     */
    @Override
    public void setInputState(InputState state) {
        inputController.setState(state);

        if (inputController.isOpen()) {
            hideFromAccessibility();
        } else {
            restoreAccessibility();
        }
    }

    private void launchIntent(Intent intent, Uri uri) {
        Sdk sdk = Sdk.getInstance();
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else if (sdk.getAttachmentHandlers().isRegistered()) {
            AttachmentHandler attachmentHandler = sdk.getAttachmentHandlers().getHandler();
            if (attachmentHandler instanceof UriHandler) {
                ((UriHandler) attachmentHandler).handleUri(uri);
            } else {
                showError(ErrorCode.NO_APPS_FOR_OPENING_ATTACHMENT);
            }
        } else {
            showError(ErrorCode.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public void openFileByPath(String filePath, String mimeType) {
        File file = FileUtils.getFile(filePath);
        if (file != null) {
            Intent intent = FileIntents.create(context, file, mimeType);
            launchFileIntent(intent, file);
        } else {
            showError(ErrorCode.FILE_NOT_FOUND);
        }
    }

    private void launchFileIntent(Intent intent, File file) {
        Sdk sdk = Sdk.getInstance();
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else if (sdk.getAttachmentHandlers().isRegistered()) {
            sdk.getAttachmentHandlers().open(file);
        } else {
            showError(ErrorCode.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public void showError(ErrorMessage errorMessage) {
        SnackbarUtils.show(errorMessage, rootView);
    }

    public void setLayoutMode(LayoutMode layoutMode) {
        if (messageAdapter != null) {
            if (layoutMode != LayoutMode.NONE) {
                hideKeyboard();
            }

            messageAdapter.setLayoutMode(layoutMode);
        }
    }

    public void setAdapterFilter(MessageFilter messageFilter) {
        if (this.messageAdapter != null) {
            this.messageAdapter.setFilter(messageFilter);
        }
    }

    @Override
    public void setFlagValues(Map<String, Boolean> flagValues) {
        presenter.onFlagValuesChanged(flagValues);
    }

    @Override
    public void onBackPressed() {
        if (presenter != null) {
            presenter.onClose();
        }
    }

    public void setJumpButtonVisible(boolean visible, boolean hasNewMessage) {
        if (visible) {
            showJumpButton(hasNewMessage);
        } else {
            hideJumpButton();
        }
    }

    private void setAttachmentState(AttachmentType attachmentType, boolean active) {
        if (attachmentListener != null) {
            attachmentListener.setAttachmentState(attachmentType, active);
        }
    }
}
