/*
 * Builds an action button that pairs an icon with a count label. After inflation it looks up its
 * image and text children. setActionState then picks the icon for the action and colours the label
 * by state, and setNumber shows or hides the count. Both methods use the child views found in
 * onFinishInflate, so they must not be called before inflation finishes.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import flipboard.util.ShareUtil;

import app.resources.ColorRes;
import app.resources.ResourceIds;

public class AttributionButtonWithText extends LinearLayout {
    private FLChameleonImageView icon;
    private FLStaticTextView textView;

    public enum ActionType {
        comment, like, share, flip;
    }

    public AttributionButtonWithText(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setActionState(ConfigService service, final ActionType actionType, boolean isSet, boolean isSocialActionMenu) {
        // The comment, like and share icons depend on the service, while the flip icon does not.
        switch (actionType) {
            case comment:
                icon.setImageResource(ShareUtil.getReplyIcon(service));
                break;
            case like:
                icon.setImageResource(ShareUtil.getLikeIcon(service));
                break;
            case share:
                icon.setImageResource(ShareUtil.getShareIcon(service));
                break;
            case flip:
                icon.setImageResource(ShareUtil.getFlipIcon());
                break;
        }

        ShareUtil.setChameleonChecked(icon, isSocialActionMenu, isSet);
        // The set state takes precedence: if isSet and isSocialActionMenu are both true, the label
        // is brand red, not white.
        if (isSet) {
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.brand_red));
        } else if (isSocialActionMenu) {
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.white));
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.grey_text_attribution));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        icon = (FLChameleonImageView) findViewById(ResourceIds.image);
        textView = (FLStaticTextView) findViewById(ResourceIds.text);
    }

    public void setNumber(int num) {
        // A count of 0 or less uses GONE, so the label takes no space; a count of 3 shows "3".
        if (num > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(num));
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
