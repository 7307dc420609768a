/*
 * Abstract base for feed item views that show like, comment and share buttons with counts, plus an
 * action text whose colour follows an inverted flag. While attached to a window, the view observes
 * the original of the feed item's primary item. Commentary changes are posted to the main thread,
 * where applyCommentaryCounts sets the button numbers and then calls refreshAttribution to restyle
 * them. refreshAttribution keeps the last liked, has-likes and inverted state, so it only restyles
 * when one of these changes. layoutRow and measureExactly are layout helpers for subclasses.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import app.resources.ColorRes;
import app.resources.DimenRes;
import flipboard.activities.BaseActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

public abstract class BaseSectionItemView extends ViewGroup implements FeedItem.CommentaryChangedObserver, SectionItem {
    protected final int itemSpace = getResources().getDimensionPixelSize(DimenRes.item_space);
    protected final int iconMarginRight = getResources().getDimensionPixelSize(DimenRes.service_icon_margin_right);
    protected FeedItem feedItem;
    /**
     * Its commentary and liked state drive the button styling; feedItem is only used to pick the
     * observed object.
     */
    protected FeedItem commentaryItem;
    protected FLTextView actionText;
    protected ImageView iconView;
    protected FLMediaView mediaView;
    protected Section section;
    protected BaseActivity activity;

    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;

    protected List<View> childViews;
    protected boolean inverted;
    /**
     * Cached from the last refreshAttribution so later calls can skip restyling when nothing
     * changed.
     */
    private boolean liked;
    private boolean hasLikes;
    protected boolean initialized;
    private boolean lastInverted;

    /**
     * Layout a list of views horizontally starting at {@code l}, centering each one vertically
     * within the height of the tallest view below {@code midY}.
     *
     * @param midY  The top of the row.
     * @param views The views to layout horizontally.
     * @return The largest height value from {@code views}.
     */
    protected int layoutRow(int l, int midY, List<View> views) {
        // The first pass takes the tallest measured height over all views, GONE ones included. In
        // the second pass each view is centred in that height: with heights 20 and 40, the 20px
        // view gets t = midY + 20 - 10 = midY + 10.
        int height = 0;
        for (View v : views) {
            height = Math.max(height, v.getMeasuredHeight());
        }
        for (View v : views) {
            // GONE views take neither space nor the iconMarginRight gap.
            if (v.getVisibility() != GONE) {
                int t = midY + (height / 2) - (v.getMeasuredHeight() / 2);
                v.layout(l, t, l + v.getMeasuredWidth(), t + v.getMeasuredHeight());
                l += v.getMeasuredWidth() + iconMarginRight;
            }
        }
        return height;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // onDetachedFromWindow removes the observer from the same
            // getPrimaryItem().findOriginal() chain, so both must resolve to the same object for
            // the pair to match.
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem item) {
        // The callback is re-posted to the main thread through FlipboardManager, so the view
        // updates run there.
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                applyCommentaryCounts(item.getCommentary());
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }

    public BaseSectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the layout params' width and height as EXACTLY sizes, so callers need layout params
     * holding fixed pixel sizes.
     */
    protected static void measureExactly(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        v.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
    }

    public BaseSectionItemView(Context context) {
        super(context);
    }

    protected void refreshAttribution() {
        // With no commentary item nothing is styled, and initialized stays false until a later
        // call has one.
        if (commentaryItem == null) {
            return;
        }

        boolean hasLikes = false;
        if (commentaryItem.getCommentary().likeCount > 0) {
            hasLikes = true;
        }

        // Items with no social service name are styled with the "flipboard" service config.
        String serviceId = commentaryItem.socialServiceName();
        if (serviceId == null) {
            serviceId = "flipboard";
        }
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);

        // The like button is restyled on the first pass, or when liked, the has-likes state or
        // inversion differs from the cached values.
        if (!initialized
                || commentaryItem.isLiked() != liked
                || this.hasLikes != hasLikes
                || lastInverted != inverted) {
            boolean liked = commentaryItem.isLiked();
            this.liked = liked;

            if (likeButton != null) {
                likeButton.setActionState(service, AttributionButtonWithText.ActionType.like, liked, inverted);
            }
            this.hasLikes = hasLikes;
        }

        // Comment and share buttons are never shown as active, so only inversion or the first pass
        // restyles them. actionText is used without a null check, so subclasses must set it before
        // this branch runs.
        if (!initialized || lastInverted != inverted) {
            if (commentButton != null) {
                commentButton.setActionState(service, AttributionButtonWithText.ActionType.comment, false, inverted);
            }
            if (shareButton != null) {
                shareButton.setActionState(service, AttributionButtonWithText.ActionType.share, false, inverted);
            }
            actionText.setTextColor(inverted ? ContextCompat.getColor(getContext(), ColorRes.white) : ContextCompat.getColor(getContext(), ColorRes.true_black));
        }
        // The caches are updated only after both branches, so each branch above compares against
        // the previous call's state.
        initialized = true;
        lastInverted = inverted;
    }

    protected void applyCommentaryCounts(CommentaryResult.Item commentary) {
        // A null commentary leaves the counts unchanged, but the attribution styling is still
        // refreshed.
        if (commentary != null) {
            if (this.commentButton != null) {
                this.commentButton.setNumber(commentary.commentCount);
            }
            if (this.likeButton != null) {
                this.likeButton.setNumber(commentary.likeCount);
            }
            if (this.shareButton != null) {
                this.shareButton.setNumber(commentary.shareCount);
            }
        }

        refreshAttribution();
    }
}
