/*
 * Builds and positions the header area of a section screen as a custom view group around four
 * tracked children: a toolbar, an optional bar view, one header view and a bottom divider line.
 * The add methods build a community, profile, topic or franchise header, attach it with addView
 * and store it in headerView, while showTopicBar creates the bar view once and then only updates
 * it. onMeasure and onLayout stack the toolbar and bar from the top edge and the divider and
 * header from the bottom edge. The overlaid flag decides whether those top and bottom groups are
 * summed or allowed to overlap. The divider is only found in onFinishInflate, so the add and show
 * methods that touch it expect the view to come from a layout that contains it.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.button.ButtonLauncher;
import app.resources.DrawableRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.StringResources;
import app.util.StringFormatter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import flipboard.activities.BaseActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardActions;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.gui.community.CommunityHeaderView;
import flipboard.gui.followers.FollowersView;
import flipboard.gui.section.header.TopicHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.model.ValidSectionLink;
import flipboard.service.AdManager2;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.NavigationHelper;
import io.reactivex.functions.Consumer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public class SectionHeaderView extends MarginViewGroup {
    private FLToolbar toolbar;
    private View barView;
    private View headerView;
    private View topicBarView;
    private View bottomLine;
    /**
     * When true, the toolbar and bar share vertical space with the header instead of stacking
     * above it; the community and profile headers set it, and nothing in this class clears it.
     */
    private boolean overlaid;

    public SectionHeaderView(Context context) {
        super(context);
    }

    /**
     * Binds a community header to the section, shows the divider and switches to overlaid mode so
     * the toolbar sits on top of the header.
     */
    public void addCommunityHeader(final Section section) {
        CommunityHeaderView communityHeaderView = new CommunityHeaderView(getContext());
        communityHeaderView.bind(section);
        addView(communityHeaderView);
        bottomLine.setVisibility(View.VISIBLE);
        overlaid = true;
        headerView = communityHeaderView;
    }

    public void addProfileHeader(final Section section) {
        // Inflating with this as parent but not attaching gives the profile view layout params
        // from this group before addView adds it.
        View profileHeaderView = LayoutInflater.from(getContext()).inflate(LayoutRes.section_header_profile, this, false);
        ProfileHeaderView profileHeader = profileHeaderView.findViewById(ResourceIds.section_header_profile_header);
        final MetricBar metricBar = profileHeaderView.findViewById(ResourceIds.section_header_profile_metric_bar);

        // Maps a tapped metric type to a destination; types other than the three handled ones do
        // nothing, and the listener always returns null as the Kotlin Unit result.
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String metricType) {
                switch (metricType) {
                    case "magazineCount":
                        NavigationHelper.openMagazines(getContext(), section, "profile");
                        break;
                    case "favorite":
                        NavigationHelper.openFavorites(getContext(), section.getUserId(), "profile");
                        break;
                    case "packageCount": {
                        String packageId = section.getUserId();
                        // With no user id there is no package list path to open, so the tap is
                        // ignored.
                        if (packageId != null) {
                            SectionLauncher.of("flipboard/list/package/" + packageId)
                                .launch(getContext(), "profile");
                        }
                    }
                    break;
                }
                return null;
            }
        });
        // The placeholder keeps the bar populated until sidebar data arrives; the first non-empty
        // metric group removes it by its "placeholder" type.
        metricBar.addMetric(new Metric("placeholder", "", 0, ""));

        // Apply sidebar metrics; the follower count goes to the profile header
        // instead of the metric bar.
        section.getSidebarGroupsObservable().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup item : sidebarGroups) {
                        List<Metric> metrics = item.metrics;
                        if (metrics != null && !metrics.isEmpty()) {
                            metricBar.removeMetric("placeholder");
                            // Follower metrics go to the profile header, and at most four other
                            // metrics per group reach the bar: for follower, articles,
                            // magazineCount, favorite, packageCount and one more, the header gets
                            // the follower value and the bar gets articles through packageCount,
                            // while the sixth is dropped.
                            List<Metric> filteredMetrics = new ArrayList<>(item.metrics.size());
                            int metricsCount = 0;
                            for (Metric metric : item.metrics) {
                                if ("follower".equals(metric.getType())) {
                                    profileHeader.setFollowersCount(
                                            StringFormatter.format(
                                                    getResources().getString(StringResources.follower_header_view_placeholder_format),
                                                    metric.getValue()));
                                } else if (metricsCount < 4) {
                                    filteredMetrics.add(metric);
                                    metricsCount++;
                                }
                            }
                            metricBar.addMetrics(filteredMetrics, new Function1<String, Boolean>() {
                                @Override
                                public Boolean invoke(String s) {
                                    return "articles".equals(s);
                                }
                            });
                            // Selects the articles metric by type after each group's metrics are
                            // added.
                            metricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // Tapping the follower count opens a bottom sheet listing the followers of the section's
        // user, built from its user id and author name.
        profileHeader.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                final Context context = getContext();
                BottomSheetDialog dialog = new BottomSheetDialog(context);
                dialog.setContentView(
                        new FollowersView(context, section.getUserId(), section.getAuthorName()).getView());
                dialog.show();
                return null;
            }
        });

        // The header is bound after its listeners are set, then attached and recorded so measuring
        // and layout pick it up.
        profileHeader.bind(section);
        addView(profileHeaderView);
        overlaid = true;
        bottomLine.setVisibility(View.VISIBLE);
        headerView = profileHeaderView;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomLine = findViewById(ResourceIds.bottom_line);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        final int x = getPaddingLeft();
        // This is the right edge inside the padding in local coordinates, not a width.
        final int maxWidth = right - left - getPaddingRight();

        final int topLocation = 1;
        final int toolbarHeight = layoutTop(toolbar, y, x, maxWidth, topLocation);
        // Only in non-overlaid mode does the bar move down by the toolbar's returned height; when
        // overlaid, both start at the same top.
        if (!overlaid) {
            y += toolbarHeight;
        }
        layoutTop(barView, y, x, maxWidth, topLocation);

        final int bottomLocation = 1;
        // Converts the bottom edge to local coordinates inside the padding; subtracting the
        // divider's returned height makes the header sit directly above the divider.
        bottom = bottom - top - getPaddingBottom();
        bottom -= layoutBottom(bottomLine, bottom, x, maxWidth, bottomLocation);
        layoutBottom(headerView, bottom, x, maxWidth, bottomLocation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // All four children are measured every pass, so each field is expected to hold a view by
        // the time measuring runs.
        measureChildWithMargins(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(barView, widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(headerView, widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(bottomLine, widthMeasureSpec, heightMeasureSpec);

        int height;
        // For a toolbar of 56, bar of 40, header of 200 and divider of 1, overlaid mode gives
        // max(56, 40, 201) = 201, while stacked mode gives 56 + 40 + 200 + 1 = 297.
        if (overlaid) {
            height = Math.max(Math.max(getChildHeight(toolbar), getChildHeight(barView)),
                    getChildHeight(headerView) + getChildHeight(bottomLine));
        } else {
            height = getChildHeight(toolbar) + getChildHeight(barView)
                    + getChildHeight(headerView) + getChildHeight(bottomLine);
        }
        // Width always takes the size from the parent's spec, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setToolbar(FLToolbar toolbar) {
        // Removing the previous toolbar keeps only one toolbar child attached when this is called
        // again.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(toolbar);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewGroup.MarginLayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTopicHeader(final Section section, final Section subSection, String displayFilter,
                               List<ValidSectionLink> refinements,
                               final Function1<ValidSectionLink, Unit> refinementListener) {
        // Unlike the community and profile headers, this leaves overlaid untouched, so the toolbar
        // and bar stay stacked above the topic header unless an earlier header set the flag.
        TopicHeaderView topicHeaderView = (TopicHeaderView) LayoutInflater.from(getContext()).inflate(LayoutRes.section_header_topic, null);
        topicHeaderView.bindSection(section, subSection, displayFilter, refinements, refinementListener);
        addView(topicHeaderView);
        bottomLine.setVisibility(View.VISIBLE);
        headerView = topicHeaderView;
    }

    public void showTopicBar(final String topic, int backgroundColor, final View.OnClickListener clickListener) {
        bottomLine.setVisibility(View.VISIBLE);
        // The bar is inflated and added only on the first call; later calls reuse it and only
        // refresh its title, colours and click listener.
        if (topicBarView == null) {
            topicBarView = LayoutInflater.from(getContext()).inflate(LayoutRes.section_header_bar_topic, this, false);
            barView = topicBarView;
            addView(topicBarView);
        }
        TextView topicTextView = topicBarView.findViewById(ResourceIds.section_header_bar_topic_title);
        topicTextView.setText(topic);
        // The given colour is applied as text colour to both the title and the more link.
        topicTextView.setTextColor(backgroundColor);
        TextView moreTextView = topicBarView.findViewById(ResourceIds.section_header_bar_topic_more);
        moreTextView.setOnClickListener(clickListener);
        moreTextView.setTextColor(backgroundColor);
    }

    /**
     * Builds a franchise header from the meta's title, optional more target and feed item,
     * including opt-out, header image, promoted line and more link; title and item must be
     * non-null because both are dereferenced directly.
     */
    public void addFranchiseHeader(final Section section, final FranchiseMeta franchiseMeta) {
        final Context context = getContext();
        View franchiseComponentsView = LayoutInflater.from(context).inflate(LayoutRes.actionbar_franchise_components, this, false);
        TextView promotedText = (FLTextView) franchiseComponentsView.findViewById(ResourceIds.actionbar_franchise_promoted_text);
        TextView titleText = (FLTextView) franchiseComponentsView.findViewById(ResourceIds.actionbar_franchise_title);
        TextView moreText = (FLTextView) franchiseComponentsView.findViewById(ResourceIds.actionbar_franchise_more_text);
        ImageView optOutImg = (FLChameleonImageView) franchiseComponentsView.findViewById(ResourceIds.actionbar_franchise_opt_out);
        ImageView headerImg = (FLChameleonImageView) franchiseComponentsView.findViewById(ResourceIds.actionbar_franchise_header_image);
        String title = franchiseMeta.title;
        final String more = franchiseMeta.more;
        final Note reason = franchiseMeta.item.getReason();
        final FeedItem item = franchiseMeta.item;
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title.toUpperCase());
        final FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
        // The opt-out button appears only when the item has an opt-out link, and tapping it hides
        // the franchise only when a section was given.
        if (optOutSectionLink != null) {
            optOutImg.setVisibility(View.VISIBLE);
            optOutImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        BoardActions.hideFranchise((BaseActivity) getContext(), section, item, optOutSectionLink, title);
                    }
                }
            });
        }
        FeedItemRenderHints renderHints = item.getGroupRenderHints();
        if (renderHints != null) {
            Image headerImage = renderHints.headerImage;
            if (headerImage != null) {
                // When a header image exists it is shown and the more link and opt-out button are
                // hidden afterward, so the image branch overrides the earlier opt-out visibility.
                headerImg.setVisibility(View.VISIBLE);
                // only click the logo when it is ad
                if (item.getFlintAd() != null) {
                    // Ad items load the image with fit and get a logo tap only when an author
                    // username exists, which reports the click to the native ad if any and opens
                    // the author's profile.
                    ImageLoader.with(context).fit().load(headerImage).into(headerImg);
                    if (item.getAuthorUsername() != null) {
                        headerImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.getDfpNativeCustomTemplateAd() != null) {
                                    item.getDfpNativeCustomTemplateAd().performClick("logo");
                                }
                                SectionLauncher.of("flipboard/username%2F" + item.getAuthorUsername(), "profile", null, null, null,
                                        null, null, item.findAdditionalUsage())
                                        .launch(context, "advertisement");
                            }
                        });
                    }
                } else {
                    ImageLoader.with(context).load(headerImage).into(headerImg);
                    // Clearing the listener means non-ad logos never react to taps.
                    headerImg.setOnClickListener(null);
                }
                moreText.setVisibility(View.GONE);
                optOutImg.setVisibility(View.GONE);

            }
        }
        String promotedTitle = null;

        // The promoted line is chosen in order: for an ad item the reason text, or else the
        // presented-by label (default string if missing), a space and the advertiser name; else
        // the commission disclaimer for button items; else the render hints subtitle. An ad with
        // no reason, no presented-by and advertiser name N yields the default label, a space, then
        // N.
        if (item.getFlintAd() != null) {
            // show the reason title for a FlintAd
            if (reason != null) {
                promotedTitle = reason.getText();
            } else if (item.getAdvertiserName() != null) {
                promotedTitle = (item.getPresentedBy() != null ? item.getPresentedBy() : context.getResources().getString(StringResources.presented_by)) + " " + item.getAdvertiserName();
            }
            promotedText.setAllCaps(false);
        } else if (ButtonLauncher.hasButtonDomainItem(item)) {
            promotedTitle = context.getResources().getString(StringResources.button_sdk_commission_disclaimer);
            promotedText.setAllCaps(false);
        } else if (renderHints != null) {
            promotedTitle = renderHints.subtitle;
        }

        // With no promoted title the text view keeps its inflated visibility.
        if (promotedTitle != null) {
            promotedText.setText(promotedTitle);
            promotedText.setVisibility(View.VISIBLE);
        }

        // Without a more target the link is hidden; with one, it only gets a listener, so it stays
        // hidden if the header image branch already hid it.
        if (more == null) {
            moreText.setVisibility(View.GONE);
        } else {
            // The selector background marks the component view as tappable when a more target
            // exists.
            franchiseComponentsView.setBackgroundResource(DrawableRes.rich_item_white_selector);
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SectionLauncher.of(more, null, title, null, null, item.getFlintAd(), section)
                            .launch(context, "franchise_more");
                    // The ad click is logged after the more section is launched, using the item's
                    // click value and tracking URLs.
                    AdManager2.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), false);
                }
            });
        }

        addView(franchiseComponentsView);
        // The franchise view becomes the header that onMeasure and onLayout position above the
        // divider.
        headerView = franchiseComponentsView;
    }
}
