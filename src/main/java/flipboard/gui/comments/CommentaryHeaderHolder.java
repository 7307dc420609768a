/*
 * RecyclerView view holder that fills the header above a comment list for one feed item: the
 * avatar, the description, the caption, one line of social stats and a tweet badge. Either bind or
 * bindItem fills every view and stores the item. refreshCounts later reads that stored item's
 * commentary counts, so it relies on one of them having run first. On twitter items the stats line
 * can end in clickable retweet and like labels. Tapping like flips the holder's liked flag and
 * passes the new value to the LikeListener given at construction.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.StringResources;
import flipboard.activities.BaseActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.FollowerCountFormatter;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;
import flipboard.util.TimeUtil;
import app.util.ScreenUtil;

public class CommentaryHeaderHolder extends RecyclerView.ViewHolder {
    private Section section;
    private LikeListener likeListener;

    private FLMediaView avatarView;
    private AttributionBadgeView badgeView;
    private TextView descriptionView;
    private FLTextView socialStatsView;
    private TextView captionView;
    private FeedItem item;
    private BaseActivity activity;
    private String separator;

    private boolean liked;
    private String likedLabel;
    private String likeLabel;
    private String retweetLabel;

    /**
     * Looks up each child view once and caches the localized separator and labels. The host
     * context must resolve to a BaseActivity, or the cast below throws.
     */
    public CommentaryHeaderHolder(LikeListener likeListener, View itemView) {
        super(itemView);

        this.likeListener = likeListener;
        avatarView = (FLMediaView) itemView.findViewById(ResourceIds.comments_header_user_avatar);
        badgeView = (AttributionBadgeView) itemView.findViewById(ResourceIds.comments_header_badge);
        descriptionView = (TextView) itemView.findViewById(ResourceIds.comments_header_description);
        captionView = (TextView) itemView.findViewById(ResourceIds.comments_header_caption);
        socialStatsView = (FLTextView) itemView.findViewById(ResourceIds.comments_header_social_stats);
        activity = (BaseActivity) ScreenUtil.getActivity(itemView.getContext());
        separator = itemView.getResources().getString(StringResources.attribution_inline_activity_separator);
        likedLabel = itemView.getResources().getString(StringResources.item_was_liked_state);
        likeLabel = itemView.getResources().getString(StringResources.like_button);
        retweetLabel = itemView.getResources().getString(StringResources.social_button_retweet);
    }

    /**
     * Hides the caption when the item is null or its text is empty. Otherwise it shows the text
     * linkified with the item's section links.
     */
    private void bindCaption(FeedItem item) {
        if (item != null && !TextUtils.isEmpty(item.getText())) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(FLTextUtil.linkifyText(item.getText(), item.getSectionLinks(), null, null, "socialCard"));
        } else {
            captionView.setVisibility(View.GONE);
        }
    }

    private void bindDescription(FeedItem item) {
        descriptionView.setText(FollowerCountFormatter.getDescriptionText(activity, item));
        // The description text can hold clickable spans, and LinkMovementMethod lets them receive
        // taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Posts the work to the main thread, so callers need not be on the UI thread. It reads the
     * counts from the item's commentary, so after bindItem it replaces the counts taken from the
     * result.
     */
    public void refreshCounts() {
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                bindSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
            }
        });
    }

    public void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;
        // Seeds the toggle state from the item. bindItem leaves it alone, so a later like tap
        // flips whatever value this bind or an earlier tap left.
        this.liked = item.isLiked();
        bindAuthor(item);
        bindDescription(item);
        bindCaption(item);
        bindSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
        // bindItem never touches the badge, so the badge keeps the visibility set by the last bind
        // call.
        if ("twitter".equals(item.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.BadgeType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the counts from the result rather than from the item's commentary. It does not update
     * section or liked.
     */
    public void bindItem(CommentaryResult.Item result) {
        item = result.item;
        bindAuthor(item);
        bindDescription(item);
        bindCaption(item);
        bindSocialStats(item, result.likeCount, result.shareCount, result.commentCount);
    }

    private void bindAuthor(FeedItem item) {
        // Builds a 40dp default avatar from the author's display name. It serves as the
        // placeholder while the image loads, or as the only image when there is no URL.
        Drawable drawable = FollowerCountFormatter.defaultAvatar(activity, item.getAuthorDisplayName(), ScreenUtil.dpToPx(40, activity));
        if (item.getAuthorImage() != null && item.getAuthorImage().getSmallestAvailableUrl() != null) {
            ImageLoader.with(activity).load(item.getAuthorImage().getSmallestAvailableUrl())
                    .placeholder(drawable)
                    .into(avatarView);

        } else {
            avatarView.setDrawable(drawable);
        }
    }

    /**
     * Builds one spannable line: the creation time, then the like, share and comment counts,
     * skipping any count that is not positive. A separator goes before each count, so with no date
     * and likeCount 3 the line starts with the separator. A null item hides the view.
     */
    void bindSocialStats(final FeedItem feedItem, int likeCount, int shareCount, int commentCount) {
        if (feedItem == null) {
            socialStatsView.setVisibility(View.GONE);
            return;
        }

        socialStatsView.setVisibility(View.VISIBLE);
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (feedItem.getDateCreated() > 0) {
            // The date is in seconds, so it is multiplied by 1000 to get milliseconds. The 1000L
            // literal keeps the product in long arithmetic.
            builder.append(TimeUtil.formatTime(itemView.getContext(), feedItem.getDateCreated() * 1000L, true));
        }

        if (likeCount > 0) {
            builder.append(separator);
            // Passes both the singular and plural format resources so the formatter can choose
            // between them by count.
            builder.append(FollowerCountFormatter.getCountText(activity.getResources(), likeCount,
                    StringResources.liked_this_inline_n_person_format,
                    StringResources.liked_this_inline_n_people_format));
        }

        if (shareCount > 0) {
            builder.append(separator);
            builder.append(FollowerCountFormatter.getCountText(activity.getResources(), shareCount,
                    StringResources.reflip_single_inline_format,
                    StringResources.reflips_multiple_inline_format));
        }

        if (commentCount > 0) {
            builder.append(separator);
            builder.append(FollowerCountFormatter.getCountText(activity.getResources(), commentCount,
                    StringResources.comment_single_inline_format,
                    StringResources.comments_multiple_inline_format));
        }

        // The retweet and like actions are added only for items from the twitter service.
        if ("twitter".equals(feedItem.getService())) {
            if (feedItem.getCanShare()) {
                builder.append(separator);
                SpannableString retweet = new SpannableString(retweetLabel);
                retweet.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Uses the tapped widget's context as the activity and the section
                        // captured by the last bind call.
                        SocialActions.shareItemWithLogin((BaseActivity) widget.getContext(), section, feedItem, "social_card");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Removes the underline and sets the link color to black, so the label
                        // looks like the rest of the stats text.
                        ds.setUnderlineText(false);
                        ds.linkColor = Color.BLACK;
                    }
                }, 0, retweet.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(retweet);
            }
            // The like label needs both a logged-out user and an item that allows likes.
            if(!FlipboardManager.getInstance().getUser().isLoggedIn() && feedItem.getCanLike()) {
                builder.append(separator);
                // The label text comes from feedItem.isLiked(), not from the liked field, so a tap
                // does not change the label until the stats are rebuilt.
                SpannableString like = new SpannableString(feedItem.isLiked() ? likedLabel : likeLabel);
                like.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Flips the holder-level flag first, so the listener receives the new
                        // state: true after the first tap on an unliked item.
                        liked = !liked;
                        likeListener.onLikeChanged(activity, liked);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.linkColor = Color.BLACK;

                    }
                }, 0, like.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(like);
            }
        }
        socialStatsView.setText(builder);
    }

    /**
     * Callback that receives the holder's activity and the toggled liked state.
     */
    public interface LikeListener {
        void onLikeChanged(BaseActivity activity, boolean liked);
    }
}
