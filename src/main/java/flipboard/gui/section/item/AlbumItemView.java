/*
 * Shows one feed item that holds several photos as a tiled album page, with title, source host,
 * buttons, attribution and topic tag around the photos, or, in gallery mode, only the photos and
 * an optional footer. onFinishInflate caches the child views and sets tablet or phone visibility.
 * bind stores the section and item, picks gallery or normal mode and fills the text views.
 * onMeasure dereferences feedItem, so bind must run before the first measure. The first measure
 * also picks a Group template once and creates one media view per grouped item; onLayout and
 * layoutMediaViews then place those views in the template's areas.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.StringResources;
import core.util.HttpUtil;
import app.util.MathUtil;
import app.util.StringFormatter;
import flipboard.activities.BaseActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.CarouselPage;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.PageTemplates;
import flipboard.gui.section.SectionItem;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionPageTemplate;
import flipboard.service.AdManager2;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumItemView extends ViewGroup implements ItemContainer, CarouselPage {
    /**
     * Set by bind and read later by click handlers, measuring and the footer button, so they
     * always refer to the most recently bound item.
     */
    Section section;
    FeedItem feedItem;

    private SectionItem attributionView;
    private FLStaticTextView hostView;
    private TextView galleryButton;
    private View shareButton;
    private View flipItButton;
    private FLStaticTextView titleView;
    private ItemActionBar actionBar;
    private TopicTagView topicTagView;
    /**
     * Built on the first onMeasure from that pass's width and media height, then reused on every
     * later measure.
     */
    private Group group;
    /**
     * One view per group item, in group order; index i is sized and placed by area i of the
     * group's template.
     */
    private ArrayList<FLMediaView> mediaViews;
    /**
     * Copy of the listener given to setOnClickListener; onMeasure attaches it to media views, so
     * it only reaches views created after it was set.
     */
    private OnClickListener clickListener;
    private View galleryFooter;
    /**
     * Set to true by bind when the first child carries gallery customizations; it switches
     * onLayout and onMeasure to the footer-only layout.
     */
    private boolean isGallery = false;
    /**
     * Stays 0 unless gallery hints have a description; onMeasure subtracts it from the media
     * height, and it also enters the bottomless test.
     */
    private int footerHeight = 0;
    private final int itemSpace;
    private final int photoMargin;

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSpace = getResources().getDimensionPixelSize(DimenRes.item_space);
        photoMargin = getResources().getDimensionPixelSize(DimenRes.section_item_album_photo_margin);
    }

    /**
     * Inflates the footer only on the first call and reuses it after that, then fills it from the
     * hints. Empty title or description hides its text view. The button shows only when both its
     * text and its URL are non-empty.
     */
    private void setGalleryFooter(CustomizationsRenderHints hints) {
        if (galleryFooter == null) {
            galleryFooter = LayoutInflater.from(getContext()).inflate(LayoutRes.storyboard_album_footer, this, false);
            // In Android's View, passing null still marks the footer clickable, so taps on it are
            // consumed here and don't reach this view's own listener.
            galleryFooter.setOnClickListener(null);
            this.addView(galleryFooter);
        }
        FLTextView title = (FLTextView) galleryFooter.findViewById(ResourceIds.storyboard_album_title);
        FLTextView subtitle = (FLTextView) galleryFooter.findViewById(ResourceIds.storyboard_album_subtitle);
        Button button = (Button) galleryFooter.findViewById(ResourceIds.storyboard_album_button);

        final String gDesc = hints.getGalleryDescription();
        if (TextUtils.isEmpty(gDesc)) {
            subtitle.setVisibility(GONE);
        } else {
            subtitle.setText(gDesc);
        }

        final String gTitle = hints.getGalleryTitle();
        if (TextUtils.isEmpty(gTitle)) {
            title.setVisibility(GONE);
        } else {
            title.setText(gTitle);
        }

        String clickOutButtonText = hints.getGalleryClickOutButtonText();
        final String clickOutUrl = hints.getGalleryClickOutButtonURL();
        if (TextUtils.isEmpty(clickOutButtonText) || TextUtils.isEmpty(clickOutUrl)) {
            button.setVisibility(GONE);
        } else {
            button.setText(clickOutButtonText);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item with an ad is routed through AdManager2 and the click is logged;
                    // otherwise the app's URL handler gets the link first, and an ACTION_VIEW
                    // intent is the fallback when it declines. The handler casts the context to
                    // BaseActivity.
                    Ad ad = feedItem.getFlintAd();
                    if (ad != null) {
                        AdManager2.handleAdClick((BaseActivity) getContext(), section, ad, clickOutUrl);
                        AdManager2.logAdClick(ad.getClick_value(), ad.getClick_tracking_urls(), ad, false);
                    } else {
                        if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutUrl), "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void bind(Section section, FeedItem item) {
        if (section != null && item != null) {
            this.section = section;
            feedItem = item;
            if (item.getItems().size() > 0 && item.getItems().get(0).getGalleryCustomizations() != null) {
                //gallery mode
                titleView.setVisibility(GONE);
                shareButton.setVisibility(GONE);
                flipItButton.setVisibility(GONE);
                galleryButton.setVisibility(GONE);
                hostView.setVisibility(GONE);
                actionBar.setVisibility(GONE);
                attributionView.setVisibility(GONE);
                isGallery = true;
                CustomizationsRenderHints hints = item.getItems().get(0).getItemRenderHints();
                // A non-null description is the only trigger for the footer, so a gallery with a
                // title but no description gets no footer and footerHeight stays 0.
                if (hints != null && hints.getGalleryDescription() != null) {
                    footerHeight = getResources().getDimensionPixelSize(DimenRes.storyboard_album_footer_height);
                    setGalleryFooter(hints);
                }
            } else {
                flipItButton.setTag(item);
                attributionView.bind(section, item);
            }

            titleView.setText(item.getTitle());
            setTag(item);

            // When the primary item is a status with no detail link, each child with no referrers
            // gets the primary as its only referrer, held in an immutable single-element list.
            // Children that already have referrers keep them.
            if (item.getPrimaryItem().getDetailSectionLink() == null) {
                FeedItem primaryItem = item.getPrimaryItem();
                if (primaryItem.isStatus()) {
                    FeedItem existing;
                    for (FeedItem fm : item.getItems()) {
                        existing = fm;
                        if (existing != null && existing.getReferredByItems() == null) {
                            existing.setReferredByItems(Collections.singletonList(primaryItem));
                        }
                    }
                }
            }

            // Uses the larger of the server total and the loaded children: a total of 12 with 4
            // loaded shows 12; a total of 0 with no children hides the button.
            int count = Math.max(item.getTotalCount(), item.getItems().size());
            if (count > 0) {
                galleryButton.setText(StringFormatter.format(getContext().getString(StringResources.n_pictures_format), count));
            } else {
                galleryButton.setVisibility(GONE);
            }

            // On tablets the host label prefers the host display name, then the host parsed from
            // the source URL; it becomes visible only when one is found. Phones bind the action
            // bar instead.
            if (FlipboardManager.getInstance().isTablet()) {
                String sourceString = null;
                ItemFromServer sourceItem = item.getPrimaryItem().findOriginal();
                if (sourceItem.getHostDisplayName() != null) {
                    sourceString = sourceItem.getHostDisplayName();
                } else if (sourceItem.getSourceURL() != null) {
                    sourceString = HttpUtil.getHost(sourceItem.getSourceURL());
                } else if (sourceItem.getSourceURL() != null) {
                    sourceString = HttpUtil.getHost(sourceItem.getSourceURL());
                }
                if (sourceString != null) {
                    hostView.setVisibility(VISIBLE);
                    hostView.setText(sourceString);
                }
            } else {
                actionBar.bind(section, item);
            }

            FeedSectionLink topicSectionLink = item.getTopicSectionLink();
            if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
                topicTagView.bind(section, item, topicSectionLink);
                topicTagView.setVisibility(VISIBLE);
            } else {
                topicTagView.setVisibility(GONE);
            }
            topicTagView.setSelected(true);
        }
    }

    /**
     * Only index 0 maps to a view: the flip-it button on tablets, or the action bar's first action
     * on phones. Any other index returns null.
     */
    public View getActionViewAt(int index) {
        switch (index) {
            case 0:
                if (FlipboardManager.getInstance().isTablet()) {
                    return flipItButton;
                } else {
                    return actionBar.getActionView(index);
                }
            default:
                return null;
        }
    }

    /**
     * Does nothing when the index has no action view.
     */
    public void setActionClickListener(int index, OnClickListener listener) {
        View actionView = getActionViewAt(index);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The cast requires the context to be an Activity so this view can be registered for its
        // context menu.
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);
        // Padding is cleared because onLayout computes every offset itself from itemSpace.
        setPadding(0, 0, 0, 0);
        attributionView = (SectionItem) findViewById(ResourceIds.attribution);
        hostView = (FLStaticTextView) findViewById(ResourceIds.host);
        galleryButton = (TextView) findViewById(ResourceIds.section_button);
        shareButton = findViewById(ResourceIds.share);
        flipItButton = findViewById(ResourceIds.flip_it_button);
        titleView = (FLStaticTextView) findViewById(ResourceIds.title);
        actionBar = (ItemActionBar) findViewById(ResourceIds.album_item_action_bar);
        topicTagView = (TopicTagView) findViewById(ResourceIds.item_album_topic_tag);

        if (!FlipboardManager.getInstance().isTablet()) {
            shareButton.setVisibility(GONE);
            flipItButton.setVisibility(GONE);
            galleryButton.setVisibility(GONE);
            hostView.setVisibility(GONE);
            attributionView.setVisibility(GONE);
        } else {
            actionBar.setVisibility(GONE);
            // The share handler reads feedItem and section when it is clicked, so it shares
            // whatever was bound last, and it requires the context to be a BaseActivity.
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) getContext();
                    SocialActions.shareItem(activity, feedItem, section, "layout");
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        int padding = itemSpace;
        int bottom;
        if (FlipboardManager.getInstance().isTablet()) {
            //title
            int left = padding;
            int top = padding;
            int right = left + titleView.getMeasuredWidth();
            bottom = top + titleView.getMeasuredHeight();
            titleView.layout(left, top, right, bottom);

            //host
            top = bottom;
            bottom = top + hostView.getMeasuredHeight();
            if (hostView.getVisibility() != GONE) {
                hostView.layout(left, top, left + hostView.getMeasuredWidth(), bottom);
            }

            //buttons from the right: share, flip it, section
            top = padding;
            int buttonRight = w - padding;

            //buttons might break out of title height, so account for them
            int bottomY = MathUtil.max(new int[] { shareButton.getMeasuredHeight(),
                    flipItButton.getMeasuredHeight(), galleryButton.getMeasuredHeight() });
            bottomY += top;

            View[] buttons = new View[] { shareButton, flipItButton, galleryButton };
            for (View button : buttons) {
                int buttonLeft = buttonRight - button.getMeasuredWidth();
                int vCenter = bottomY / 2 + top;
                int buttonTop = vCenter - button.getMeasuredHeight() / 2;
                int buttonBottom = vCenter + button.getMeasuredHeight() / 2;
                button.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);
                buttonRight = buttonLeft - itemSpace; //margin
            }

            //attribution view
            top = Math.max(bottomY, bottom);
            bottom = top + attributionView.getMeasuredHeight();
            attributionView.layout(padding, top, padding + attributionView.getMeasuredWidth(), bottom);

            top = bottom + padding;
            layoutMediaViews(top, w, h - top);
        } else if (isGallery) {
            if (galleryFooter != null) {
                // The footer is pinned to the bottom at its measured height, and the media get
                // everything above it.
                int top = h - galleryFooter.getMeasuredHeight();
                layoutMediaViews(0, w, top);
                bottom = top + galleryFooter.getMeasuredHeight();
                galleryFooter.layout(0, top, galleryFooter.getMeasuredWidth(), bottom);
            } else {
                layoutMediaViews(0, w, h);
            }
        } else {
            // Example with h 1000, action bar 100, attribution 80, title 60, itemSpace 10: action
            // bar 900–1000, attribution 820–900, title 760–820, media height 750, topic tag bottom
            // at 740, overlapping the media.
            int bottomMargin = h - actionBar.getMeasuredHeight();
            actionBar.layout(0, bottomMargin, actionBar.getMeasuredWidth(), bottomMargin + actionBar.getMeasuredHeight());
            bottomMargin -= attributionView.getMeasuredHeight();
            attributionView.layout(0, bottomMargin, w, bottomMargin + attributionView.getMeasuredHeight());
            bottomMargin -= titleView.getMeasuredHeight();
            titleView.layout(itemSpace, bottomMargin, itemSpace + titleView.getMeasuredWidth(), bottomMargin + titleView.getMeasuredHeight());
            layoutMediaViews(0, w, bottomMargin - itemSpace);
            bottomMargin -= itemSpace * 2;
            topicTagView.layout(itemSpace, bottomMargin - topicTagView.getMeasuredHeight(), itemSpace + topicTagView.getMeasuredWidth(), bottomMargin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        int indefiniteWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int indefiniteHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        if (FlipboardManager.getInstance().isTablet()) {
            shareButton.measure(indefiniteWidth, indefiniteHeight);
            flipItButton.measure(indefiniteWidth, indefiniteHeight);
            galleryButton.measure(indefiniteWidth, indefiniteWidth);
        }
        topicTagView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));

        // Reserves room for the three buttons plus four itemSpace gaps beside the title and host.
        int textWidth = w - itemSpace - shareButton.getMeasuredWidth() - itemSpace - flipItButton.getMeasuredWidth() - itemSpace - galleryButton.getMeasuredWidth() - itemSpace;
        int titleLength = feedItem.getTitle() != null ? feedItem.getTitle().length() : 0;
        if (!FlipboardManager.getInstance().isTablet()) {
            // Phone titles of 80 or more characters use the smaller text size; it is set before
            // the title is measured so the measured height matches it.
            if (titleLength >= 80) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(DimenRes.section_post_title_small_phone));
            } else {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(DimenRes.section_post_title_normal_phone));
            }
        }
        titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), indefiniteHeight);
        if (FlipboardManager.getInstance().isTablet()) {
            hostView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), indefiniteHeight);
        }

        //vertical space used by title and host, and by the buttons
        int textHeight = titleView.getMeasuredHeight() + hostView.getMeasuredHeight();
        int buttonsHeight = MathUtil.max(new int[] { shareButton.getMeasuredHeight(), flipItButton.getMeasuredHeight(), galleryButton.getMeasuredHeight() });

        if (isGallery) {
            if (galleryFooter != null) {
                h -= footerHeight;
            }
        } else if (FlipboardManager.getInstance().isTablet()) {
            int sourceW = w - itemSpace - itemSpace;
            attributionView.measure(MeasureSpec.makeMeasureSpec(sourceW, MeasureSpec.EXACTLY), indefiniteHeight);
            h = h - Math.max(textHeight, buttonsHeight) - attributionView.getMeasuredHeight();
            h -= itemSpace * 2;
        } else {
            actionBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            h = h - textHeight - actionBar.getMeasuredHeight();
            h -= itemSpace;
        }

        // Bottomless means the width is smaller than media height plus footer; for example, width
        // 600 with media height 810 gives true, and the template's bottomless area set is used.
        boolean bottomless = w < footerHeight + h;

        if (group == null) {
            // Gallery mode builds a one-off template with one area per child whose first
            // customization has a four-value frame; children without one add no area.
            if (isGallery) {
                //build a custom template from each item's gallery frame
                List<SectionPageTemplate.Area> areas = new ArrayList<>();
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem item = feedItem.getItems().get(i);
                    if (item.getGalleryCustomizations() != null && !item.getGalleryCustomizations().isEmpty()) {
                        List<Float> frame = item.getGalleryCustomizations().get(0).getFrame();
                        if (frame != null && frame.size() == 4) {
                            areas.add(new SectionPageTemplate.Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false));
                        }
                    }
                }
                SectionPageTemplate pageTemplate = new SectionPageTemplate(
                        "StoryBoard",
                        "Custom StoryBoard Layout", Collections.singletonList("Custom"),
                        0, 0, w, h, 0, areas, null, true, true, false
                );
                group = new Group(section, pageTemplate, feedItem.getItems(), null,
                        bottomless, w, h, true);
            } else {
                // Otherwise every known template is scored. Single-area templates are tried only
                // when there is at most one child. The strict comparison keeps the first template
                // when scores tie.
                int maxScore = Integer.MIN_VALUE;
                for (SectionPageTemplate template : PageTemplates.templates) {
                    if (template.getAreas().size() > 1 || feedItem.getItems().size() <= 1) {
                        Group g = new Group(section, template, feedItem.getItems(),
                                null, bottomless, w, h, false);
                        if (g.getScore() > maxScore) {
                            group = g;
                            maxScore = group.getScore();
                        }
                    }
                }
            }

            mediaViews = new ArrayList<>(group.getItems().size());
            int size = group.getItems().size();
            for (int i = 0; i < size; i++) {
                // Each media view loads its item's image and is tagged with that item; the
                // listener is attached only if it was set before this first measure.
                FLMediaView v = (FLMediaView) ViewGroup.inflate(getContext(), LayoutRes.item_album_image_tablet, null);
                mediaViews.add(v);
                if (clickListener != null) {
                    v.setTag(group.getItems().get(i));
                    v.setOnClickListener(clickListener);
                }
                FeedItem feedItem = group.getItems().get(i);
                ImageLoader.with(getContext()).load(feedItem.getAvailableImage()).into(v);
                v.setTag(feedItem);
                addView(v);
            }

            //must be visible above media
            bringChildToFront(topicTagView);
        }

        // An area that ends exactly at the right or bottom edge takes all remaining pixels, so
        // rounding leaves no strip. Other areas are capped to the remaining space and lose
        // photoMargin when they don't start at the left or top edge. With w 600 and margin 8: x
        // 0.5, width 0.5 gives 300; x 0, width 0.5 gives 300; x 0.5, width 0.25 gives 142.
        int size = mediaViews.size();
        for (int i = 0; i < size; i++) {
            View v = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(bottomless).get(i);

            int left = (int) (area.getX(bottomless) * w);
            int top = (int) (area.getY(bottomless) * h);
            boolean constrainedBottom = Float.compare(area.getY(bottomless) + area.getHeight(bottomless), 1) == 0;
            boolean constrainedRight = Float.compare(area.getX(bottomless) + area.getWidth(bottomless), 1) == 0;

            int width;
            if (constrainedRight) {
                width = w - left;
            } else {
                width = Math.min(w - left, (int) (area.getWidth(bottomless) * w));
                if (area.getX(bottomless) > 0) {
                    width -= photoMargin;
                }
            }

            int height;
            if (constrainedBottom) {
                height = h - top;
            } else {
                height = Math.min(h - top, (int) (area.getHeight(bottomless) * h));
                if (area.getY(bottomless) > 0) {
                    height -= photoMargin;
                }
            }

            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // The footer is sized to exactly the full width and footerHeight.
        if (galleryFooter != null) {
            galleryFooter.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Every index reports visible, and the page always allows carouselling.
     */
    public boolean isPageVisible(int index) {
        return true;
    }

    public boolean canCarousel() {
        return true;
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        for (FLMediaView p : mediaViews) {
            p.setActive(active);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    /**
     * Places each media view at its area's fractional position plus photoMargin when the area
     * isn't at the left or top edge; the margin trimmed in onMeasure keeps the right and bottom
     * edges in place. Example: x 0.5, w 600, width 142 gives 308–450. top offsets the whole grid.
     */
    private void layoutMediaViews(int top, int w, int h) {
        //the bottomless areas are used when the width is less than the usable height
        boolean bottomless = w < footerHeight + h;

        int size = mediaViews.size();
        for (int i = 0; i < size; i++) {
            View v = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(bottomless).get(i);

            int left = (int) (area.getX(bottomless) * w);
            if (area.getX(bottomless) > 0) left += photoMargin;

            int vTop = (int) (area.getY(bottomless) * h);
            if (area.getY(bottomless) > 0) vTop += photoMargin;
            vTop += top;

            v.layout(left, vTop, left + v.getMeasuredWidth(), vTop + v.getMeasuredHeight());
        }
    }
}
