/*
 * Lays out one image feed item on a phone as a custom ViewGroup, stacking action bar, attribution
 * and topic tag from the bottom up with the image in the remaining space. bind must run before the
 * first measure, because onMeasure reads the item's image to choose between a full-bleed layout
 * and a centered image. That choice is stored in fullBleedLayout, which onLayout and
 * isFullBleedImage then read. Clicks and long clicks on the image and the video button are
 * forwarded to the card itself. setInverted and setIsFullBleed feed the next measure pass.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.R;
import app.util.ScreenUtil;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.FollowerCountFormatter;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.ImageLoader;

/**
 * Layout for phone image items.
 */
public class ImageItemViewPhone extends ViewGroup implements SectionItemView,
        View.OnClickListener,
        View.OnLongClickListener {
    private TopicTagView topicTag;
    private ItemActionBar actionBar;
    private FLMediaView imageView;

    private LinearLayout attributionWrapper;
    private FLTextView attributionText;
    private FLMediaView serviceIcon;

    private ImageButton videoButton;
    private View gradientView;

    private int itemSpacing;
    private int miniSpacing;
    private int actionBarHeight;
    /**
     * True when the image fills the whole cell with content overlaid. It is recomputed on every
     * measure, so it is stale until the first measure after bind.
     */
    private boolean fullBleedLayout; // set during onMeasure based on image aspect ratio
    /**
     * Caller-forced full bleed. It also shifts a non-full-bleed image down by the action bar
     * height in onLayout.
     */
    private boolean fullBleed;
    private FeedItem item;
    private Section section;
    /**
     * Requests white content. A full-bleed layout uses white content regardless of this flag.
     */
    private boolean inverted;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        miniSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    /**
     * Forwards image and video-button clicks to the card's own listener, so they act as taps on
     * the whole item.
     */
    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        imageView = (FLMediaView) findViewById(R.id.image);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        gradientView = findViewById(R.id.gradient_bottom);
        actionBar = (ItemActionBar) findViewById(R.id.item_action_bar);
        topicTag = (TopicTagView) findViewById(R.id.item_image_phone_topic_tag);

        attributionWrapper = (LinearLayout) findViewById(R.id.item_image_phone_attribution_wrapper);
        serviceIcon = (FLMediaView) findViewById(R.id.item_image_phone_service_icon);
        attributionText = (FLTextView) findViewById(R.id.item_image_phone_attribution_text);

        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bottom edge is computed from the content height and children start at x 0, so left
        // padding is not applied to the bottom-stacked rows.
        int contentHeight = b - t - getPaddingTop() - getPaddingBottom();
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // Stack the items from the bottom up, then layout the image in remaining empty space.
        boolean actionBarShown = actionBar.getVisibility() != GONE;
        // If the action bar is hidden, only add small spacing below it.
        int bottom = contentHeight - (actionBarShown ? actionBar.getMeasuredHeight() : itemSpacing);
        if (actionBarShown) {
            actionBar.layout(0, bottom, actionBar.getMeasuredWidth(), bottom + actionBar.getMeasuredHeight());
        }
        attributionWrapper.layout(0, bottom - attributionWrapper.getMeasuredHeight(), attributionWrapper.getMeasuredWidth(),
                bottom);
        bottom -= attributionWrapper.getMeasuredHeight();

        if (!fullBleedLayout) {
            // When full bleed, offset the image by the height of the action bar.
            if (fullBleed) {
                y += actionBarHeight;
            }
            // Center image in remaining space.
            int imageTop = (bottom - itemSpacing - y) / 2 + y - (imageView.getMeasuredHeight() / 2);
            imageTop = Math.max(imageTop, y);
            imageView.layout(x, imageTop, x + imageView.getMeasuredWidth(), imageTop + imageView.getMeasuredHeight());
            if (topicTag.getVisibility() != GONE) {
                // Slightly overlap the bottom of the image
                int topicBottom = imageTop + imageView.getMeasuredHeight() - itemSpacing;
                topicTag.layout(miniSpacing, topicBottom - topicTag.getMeasuredHeight(), miniSpacing + topicTag.getMeasuredWidth(),
                        topicBottom);
            }
        } else {
            imageView.layout(x, y, x + imageView.getMeasuredWidth(), y + imageView.getMeasuredHeight());
            if (topicTag.getVisibility() != GONE) {
                // In full bleed the tag sits itemSpacing above the attribution instead of
                // overlapping the image.
                int topicBottom = bottom - itemSpacing;
                topicTag.layout(miniSpacing, topicBottom - topicTag.getMeasuredHeight(), miniSpacing + topicTag.getMeasuredWidth(),
                        topicBottom);
            }
        }
        if (gradientView.getVisibility() == VISIBLE) {
            // The scrim is bottom-aligned with the image, so it darkens the area under the
            // overlaid action bar and attribution.
            gradientView.layout(0, imageView.getBottom() - gradientView.getMeasuredHeight(),
                    gradientView.getMeasuredWidth(), imageView.getBottom());
        }

        if (videoButton != null) {
            // Centered on the image horizontally from x 0 and vertically from the image's laid-out
            // top.
            int buttonLeft = imageView.getMeasuredWidth() / 2 - videoButton.getMeasuredWidth() / 2;
            int buttonTop = imageView.getTop() + imageView.getMeasuredHeight() / 2 - videoButton.getMeasuredHeight() / 2;
            videoButton.layout(buttonLeft, buttonTop, buttonLeft + videoButton.getMeasuredWidth(), buttonTop + videoButton.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSize = widthSize - getPaddingLeft() - getPaddingRight();
        int childHeightSize = heightSize - getPaddingTop() - getPaddingBottom();

        int bottomHeightBound;

        // Layout action bar first, as all other elements are stacked upwards from the bottom.
        if (actionBar.getVisibility() != GONE) {
            actionBar.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
            bottomHeightBound = actionBar.getMeasuredHeight();
        } else {
            bottomHeightBound = itemSpacing;
        }

        // Measure the bottom-anchored attribution.
        measureChild(attributionWrapper, widthMeasureSpec, heightMeasureSpec);

        // If the image is not much wider than the card, overlay it on the whole cell with a scrim gradient at the bottom.
        float cardAspectRatio = widthSize / (float) heightSize;
        Image image = item.getAvailableImage();
        if (image != null) {
            // Full bleed unless the image is at least 0.4 wider in aspect than the card. Example:
            // a 1080x1920 card has ratio 0.5625; a 1600x900 image (1.778) stays centered, while an
            // 800x1000 image (0.8, diff 0.24) goes full bleed.
            float diff = (image.getOriginal_width() / (float) image.getOriginal_height()) - cardAspectRatio;
            boolean isWayTooTall = diff < 0.4F;
            boolean isFullBleedImage = fullBleed || isWayTooTall;
            fullBleedLayout = isFullBleedImage;
        } else {
            fullBleedLayout = false;
        }
        boolean cardUseWhiteContent = fullBleedLayout ? true : inverted;
        actionBar.setInverted(cardUseWhiteContent);
        attributionText.applyInverted(cardUseWhiteContent);
        attributionText.setTextColor(cardUseWhiteContent ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.text_black));

        // Measure the image according to the computed layout.
        if (fullBleedLayout) {
            imageView.measure(MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY));
            if (actionBar.getVisibility() != GONE) {
                gradientView.setVisibility(VISIBLE);
                // Leave some extra space for the gradient to fade in.
                gradientView.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY));
            } else {
                gradientView.setVisibility(GONE);
            }
        } else {
            int imageHeightSizeBound = childHeightSize - bottomHeightBound - attributionWrapper.getMeasuredHeight() - itemSpacing;
            // AT_MOST lets the image shrink to its aspect. If it reports zero height, it is
            // measured again to fill the whole bound exactly.
            imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeightSizeBound, MeasureSpec.AT_MOST));
            // Fall back to the full bound when nothing was measured.
            if (imageView.getMeasuredHeight() == 0) {
                imageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeightSizeBound, MeasureSpec.EXACTLY));
            }
            gradientView.setVisibility(GONE);
        }

        if (topicTag.getVisibility() == VISIBLE) {
            topicTag.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
        }

        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.AT_MOST));
        }

        // The card always takes exactly the size it was offered, whatever its children need.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        // The tag carries the item, so code holding only the view can find its item.
        setTag(item);

        // A video button is created and added for each bind of a video item; it exists only for
        // video items, and measure and layout skip it when null.
        if (item.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackground(null);
            videoButton.setImageResource(R.drawable.video_indicator);
            videoButton.setOnClickListener(this);
            addView(videoButton);
        }

        Image image = item.getAvailableImage();
        if (image != null) {
            ImageLoader.with(getContext())
                    .placeholder(R.color.gray_dark)
                    .load(image)
                    .into(imageView);
            // A video image with no usable original dimensions is given a fixed 1280x720 size, so
            // the media view still has an aspect ratio to measure with.
            if (item.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                imageView.setImageSize(1280, 720);
            }
        } else {
            imageView.setImageResource(R.color.gray_dark);
        }

        if (item.isPremium()) {
            actionBar.setVisibility(View.GONE);
        } else {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.bind(section, item);
        }

        // For retweet text the original's plain text goes into the action bar, and the attribution
        // text is not set in this branch.
        if (item.getPrimaryItem().isRetweetText()) {
            FeedItem firstItem = item.getPrimaryItem().findOriginal();
            String description = firstItem.getPlainText();
            if (!TextUtils.isEmpty(description)) {
                actionBar.setItemText(firstItem, description);
            }
        } else {
            CharSequence attribution = buildAttribution(item);
            attributionText.setText(attribution);
        }

        FeedSectionLink currentTopic = item.getTopicSectionLink();
        if (currentTopic != null && !TextUtils.isEmpty(currentTopic.title)) {
            topicTag.bind(section, item, currentTopic);
            topicTag.setVisibility(View.VISIBLE);
        } else {
            topicTag.setVisibility(View.GONE);
        }
        topicTag.setSelected(true);

        FeedItem firstItem = item.getPrimaryItem().findOriginal();
        ConfigService service = FlipboardManager.getInstance().getConfigService(firstItem.socialServiceName());
        // Having no service icon is okay.
        boolean showServiceIcon = service != null
                && !"twitter".equals(firstItem.getService()) // Don't show Twitter service icon.
                && !"googlereader".equals(firstItem.getService()) // Don't show Google Reader service icon.
                && service.getIcon() != null;
        if (showServiceIcon) {
            ImageLoader.with(getContext()).load(service.getIcon()).into(serviceIcon);
            serviceIcon.setVisibility(View.VISIBLE);
        } else {
            serviceIcon.setVisibility(View.GONE);
        }
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    public boolean isActionEnabled(int actionId) {
        // All actions are enabled
        return true;
    }

    public boolean isFullBleedImage() {
        return fullBleedLayout;
    }

    /**
     * Example: with width 1 and height 0.5 on a 1080x1920 screen, the card ratio is 1080/960 =
     * 1.125 (density cancels out). An image ratio of 1.5 gives diff 0.375 < 0.4, so it matches.
     * Unlike onMeasure, this compares the absolute difference.
     */
    public static boolean isImageAspectMatch(FeedItem item, float width, float height) {
        Image image = item.getAvailableImage();
        if (image != null) {
            FlipboardManager flipboard = FlipboardManager.getInstance();
            float density = flipboard.getResources().getDisplayMetrics().density;
            float screenWidthPixels = (width * ScreenUtil.getScreenWidth()) / density;
            float screenHeightPixels = (height * ScreenUtil.getScreenHeight()) / density;
            float cardAspectRatio = screenWidthPixels / screenHeightPixels;
            float diff = Math.abs(image.aspectRatio() - cardAspectRatio);
            boolean isAspectRatioMatch = diff < 0.4F;
            return isAspectRatioMatch;
        } else {
            return false;
        }
    }

    /**
     * Joins title, author and subtitle with the inline separator. The title falls back to a
     * formatted text when the stripped title is null. A separator follows any title before the
     * author is known.
     */
    private CharSequence buildAttribution(FeedItem item) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String title = item.getStrippedTitle();
        if (title == null) {
            title = FollowerCountFormatter.format(item);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.append(title);
        }
        // Use the original item in case of re-shares.
        FeedItem attributionItem = item.getPrimaryItem().findOriginal();
        if (!TextUtils.isEmpty(builder)) {
            builder.append(getResources().getText(R.string.attribution_inline_activity_separator));
        }
        CharSequence author = FLTextUtil.getAuthorText(attributionItem, section, "detail");
        if (author != null) {
            builder.append(author);
        }

        // Uses the same subtitle helper as AudioView with different flags; an empty result adds
        // nothing.
        String subtitle = FollowerCountFormatter.getSubtitle(getContext(), section, item, 0, false, true, true);
        if (!TextUtils.isEmpty(subtitle)) {
            if (!TextUtils.isEmpty(builder)) {
                builder.append(getResources().getText(R.string.attribution_inline_activity_separator));
            }
            builder.append(subtitle);
        }
        return builder;
    }

    /**
     * Only id 0 is routed to the action bar; other ids are ignored.
     */
    public void setClickListenerById(int id, OnClickListener listener) {
        if (id == 0) {
            View v = actionBar.getActionView(id);
            if (v != null) {
                v.setOnClickListener(listener);
            }
        }
    }
}
