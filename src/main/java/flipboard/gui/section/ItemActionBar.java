package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.DrawableRes;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ActivityUtils;
import flipboard.util.ShareUtil;
import flipboard.util.SocialActions;

/** The bar under an item: where it is from and when, its comment count, and its flip button (action 0). */
public class ItemActionBar extends LinearLayout {
    private final TextView attributionView;
    private final TextView commentsView;
    private final ImageView flipButton;
    private boolean inverted;
    private Section section;
    private FeedItem item;

    public ItemActionBar(Context context) {
        this(context, null);
    }

    public ItemActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        attributionView = new TextView(context);
        attributionView.setSingleLine();
        attributionView.setEllipsize(TextUtils.TruncateAt.END);
        addView(attributionView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        commentsView = new TextView(context);
        commentsView.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableRes.social_comment, 0, 0, 0);
        addView(commentsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        flipButton = new ImageView(context);
        flipButton.setImageResource(ShareUtil.getFlipIcon());
        flipButton.setOnClickListener(v -> {
            if (item != null) {
                SocialActions.flipOrOpenItem(ActivityUtils.getActivity(this), v, section, item, "layout_button", null, null);
            }
        });
        addView(flipButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setInverted(false);
    }

    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        attributionView.setText(FollowerCountFormatter.buildAttribution(getContext(), section, item, attributionView.getCurrentTextColor(), true, false, true));
        int comments = item.getCommentary().commentCount;
        commentsView.setText(comments > 0 ? String.valueOf(comments) : null);
        commentsView.setVisibility(comments > 0 ? VISIBLE : GONE);
        flipButton.setVisibility(item.canShareUrl() ? VISIBLE : GONE);
    }

    /** Shows [text] (of [item], e.g. the original of a re-share) in place of the attribution. */
    public void setItemText(FeedItem item, String text) {
        attributionView.setText(text);
    }

    /** The view of action [index]: 0 is the flip button. */
    public View getActionView(int index) {
        return index == 0 ? flipButton : null;
    }

    /** Whether there is an attribution to show for the bound item. */
    public boolean hasAttribution() {
        return !TextUtils.isEmpty(attributionView.getText());
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        int color = ContextCompat.getColor(getContext(), inverted ? ColorRes.white : ColorRes.grey_text_attribution);
        attributionView.setTextColor(color);
        commentsView.setTextColor(color);
        if (item != null) {
            bind(section, item);
        }
    }
}
