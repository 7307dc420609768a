/*
 * A row that opens the reply box. The constructor loads the avatar of the user's "flipboard"
 * account once, or a default avatar with no name or icon if there is no such account. `bind`
 * chooses the label from the thread level and the service, shows a tweet badge for Twitter items,
 * and sets a click handler. The handler points the `ReplyTarget` at this item, focuses its input
 * and asks for the soft keyboard.
 */
package flipboard.gui.comments.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.StringResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.comments.ReplyTarget;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.FollowerCountFormatter;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import app.util.StringFormatter;

public class ReplyToThreadHolder extends RecyclerView.ViewHolder {
    private FLTextView labelView;
    private AttributionBadgeView badgeView;

    /**
     * The avatar is set only here, at a size from a dimension resource, so it does not change when
     * the row is rebound.
     */
    public ReplyToThreadHolder(Context context, View itemView) {
        super(itemView);
        FLMediaView avatarView = (FLMediaView) itemView.findViewById(ResourceIds.global_commentary_reply_to_thread_button_avatar);
        badgeView = (AttributionBadgeView) itemView.findViewById(ResourceIds.global_commentary_reply_to_thread_button_badge);
        labelView = (FLTextView) itemView.findViewById(ResourceIds.global_commentary_reply_to_thread_button_label);
        int size = itemView.getResources().getDimensionPixelSize(DimenRes.content_drawer_notification_avatar);
        Account flipboardAccount = FlipboardManager.getInstance().getUser().findAccount("flipboard");
        if(flipboardAccount != null) {
            FollowerCountFormatter.loadAvatar(context, flipboardAccount.getName(), flipboardAccount.getIcon(), avatarView, size, 0);
        } else {
            FollowerCountFormatter.loadAvatar(context, null, null, avatarView, size, 0);
        }
    }

    public void bind(final FeedItem item, final ReplyTarget replyTarget, int level, boolean isSocialService) {

        // Level 0 is the thread's item itself; any other level is a comment inside the thread.
        if (level == 0) {
            // item
            String service = item.socialServiceName();
            if (service != null && service.equals("twitter")) {
                // The service name is capitalized for the title: "twitter" becomes "T" plus
                // "witter", giving "Twitter".
                labelView.setText(StringFormatter.format(itemView.getContext().getString(StringResources.reply_on_service_title), service.substring(0, 1).toUpperCase() + service.substring(1).toLowerCase()));
            } else {
                labelView.setText(StringResources.write_a_caption_placeholder);
            }
        } else {
            // comment
            if (!isSocialService && item != null &&!TextUtils.isEmpty(item.getAuthorDisplayName())) {
                String replyTo = itemView.getContext().getString(StringResources.reply_to_user_button_title);
                labelView.setText(StringFormatter.format(replyTo, item.getAuthorDisplayName()));
            } else {
                labelView.setText(StringResources.reply_button);
            }
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is set first, then the input is focused and the keyboard requested
                // with `SHOW_IMPLICIT`.
                replyTarget.setTarget(item);
                MultiAutoCompleteTextView input = replyTarget.getInput();
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The badge is set on every bind, so a recycled row never keeps a stale tweet badge.
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.BadgeType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
