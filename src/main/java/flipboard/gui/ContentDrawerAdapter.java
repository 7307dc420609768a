/*
 * Binds a mixed list of content drawer items to list rows and picks a layout for each item from
 * its numeric item type. The layouts are headers, account rows, image bricks, a card carousel,
 * guide switcher rows, a loading row, search headers and a default section row. getItemViewType
 * and getView branch on the same item types, so a recycled row handed back by the list holds the
 * view holder that its branch expects in its tag. The backing list is changed through showLoading,
 * removeLoadingItem, addItem and setItems, which must run on the main thread and then call
 * notifyDataSetChanged. Taps on bricks and section rows launch the section through openGuide, and
 * guide switcher rows open a settings screen.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.util.DimensionUtil;
import app.util.StringFormatter;

import flipboard.activities.BaseActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.CardPager;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.util.FlipLogger;
import flipboard.util.ImageLoader;
import flipboard.util.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions, ids and view types follow the list adapter contract; ids here are positions and are
 * reported as not stable.
 */
public class ContentDrawerAdapter extends BaseAdapter {

    /**
     * View type codes returned by getItemViewType. The list keeps a separate recycle pool per
     * code, so each must lie between 0 and getViewTypeCount() - 1, which is 0 to 9 here.
     */
    private static final int VIEWTYPE_DEFAULT = 0;
    private static final int VIEWTYPE_ACCOUNT = 1;
    private static final int VIEWTYPE_HEADER = 2;
    private static final int VIEWTYPE_BRICK = 3;
    private static final int VIEWTYPE_GUIDE_SWITCHER = 4;
    private static final int VIEWTYPE_LOADING = 5;
    private static final int VIEWTYPE_SEARCH_HEADER = 6;
    private static final int VIEWTYPE_SEARCH_RESULT = 7;
    private static final int VIEWTYPE_HEADER_GUIDE_SWITCHER = 8;
    private static final int VIEWTYPE_CAROUSEL = 9;
    /**
     * Shared logger tagged "contentdrawer", used for debug output about icons, dual brick padding
     * and guide switcher layout.
     */
    private static FlipLogger log = FlipLogger.getOrCreate("contentdrawer");

    /**
     * Suffix for the launch source that openGuide reports; when it is null the plain
     * "simple_content_guide" is used.
     */
    public String source;
    /**
     * Points at the carousel pager bound most recently by getView so outside code can reach it.
     * setItems resets it to null because the old carousel row no longer belongs to the new list.
     */
    public CardPager cardPager;
    protected BaseActivity activity;
    private LayoutInflater inflater;
    /**
     * Placeholder row added by showLoading. isEnabled and removeLoadingItem find it by identity,
     * not by equality, so only this exact object is treated as the loading row.
     */
    private ContentDrawerListItem loadingItem;
    /**
     * Backing list for every position-based call. The constructor keeps the list it is given
     * rather than copying it, so adds and clears here also change the caller's list.
     */
    private List<ContentDrawerListItem> items;
    /**
     * Package used to resolve an icon string as a bundled drawable name in getView.
     */
    private final String packageName;
    /**
     * When true, setItems keeps only folders that have a remote id.
     */
    private boolean foldersOnly;
    /**
     * Shared by the guide switcher title, arrow and row root. It opens the settings screen on the
     * international content guide preference with request code 3, then plays a slide-in
     * transition.
     */
    private View.OnClickListener guideSwitcherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.startActivityForResult(NavigationHelper.createSettingsIntent(activity, 0, "pref_international_content_guides"), 3);
            activity.overridePendingTransition(AnimRes.slide_in_from_end, AnimRes.stack_push);
        }
    };

    public ContentDrawerAdapter(BaseActivity activity, List<ContentDrawerListItem> items, String source) {
        this.activity = activity;
        // Inflater for every row layout; rows are inflated against the parent without being
        // attached, leaving attachment to the list.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;

        // A null list becomes an empty one, so getCount and the item lookups work on an empty list
        // instead of null.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        packageName = FlipboardManager.getInstance().getAppContext().getPackageName();
        this.source = source;
    }

    /**
     * Returns a new list holding only ConfigFolder entries whose remoteid is set, in their
     * original order. Anything else is dropped, including folders without a remote id. Example:
     * [folder A with an id, section B, folder C without an id] gives [A]. The input is copied
     * first and not modified.
     */
    private static List<ContentDrawerListItem> filterFolders(List<ContentDrawerListItem> list) {
        List<ContentDrawerListItem> copy = new ArrayList<>(list);
        List<ContentDrawerListItem> result = new ArrayList<>();
        for (ContentDrawerListItem i : copy) {
            if (i instanceof ConfigFolder) {
                ConfigFolder f = (ConfigFolder) i;
                if (f.remoteid != null) {
                    result.add(i);
                }
            }
        }

        return result;
    }

    /**
     * Title for the first brick tile. It is the section title when there is no brick or the brick
     * asks for a title; otherwise it is an empty string so the tile stays blank.
     */
    private static String sectionTitle(ConfigSection section) {
        if (section.brick == null || section.brick.showTitle) {
            return section.title;
        } else {
            return "";
        }
    }

    /**
     * Title for a secondary brick tile; it stays empty unless the brick shows titles and points at
     * a section.
     */
    private static String brickTitle(ConfigBrick brick) {
        String ret = "";
        if (brick.showTitle && brick.section != null) {
            ret = brick.section.title;
        }
        return ret;
    }

    /**
     * Compares the main looper's thread with the calling thread and throws when they differ. The
     * mutators call it because the list reads items during layout on the main thread, and
     * notifyDataSetChanged belongs there too.
     */
    private static void assertUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Must be one more than the highest VIEWTYPE code, which is 9; otherwise the list would index
     * outside its recycle pools.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    @Override
    public ContentDrawerListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Maps an item's numeric type to a view type: 1 header, 13 header with guide switcher, 10
     * guide switcher, 2 account, 4 brick or default depending on whether the section has a brick,
     * 14 carousel, 11 loading, 12 top or other search header, and anything else default. Positions
     * outside the list fall back to default. These choices must match the branches of getView,
     * because getView casts a recycled row's tag to the holder type of its own branch.
     */
    @Override
    public int getItemViewType(int position) {
        int ret = VIEWTYPE_DEFAULT;

        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);

            // item types mapped to the adapter's view types
            if (item.getItemType() == 1) {
                return VIEWTYPE_HEADER;
            } else if (item.getItemType() == 13) {
                return VIEWTYPE_HEADER_GUIDE_SWITCHER;
            } else if (item.getItemType() == 10) {
                return VIEWTYPE_GUIDE_SWITCHER;
            } else if (item.getItemType() == 2) {
                return VIEWTYPE_ACCOUNT;
            } else if (item.getItemType() == 4) {
                // Type 4 items are treated as ConfigSection. Only those carrying a brick use the
                // brick layout, mirroring the brick test in getView.
                ConfigSection section = (ConfigSection) item;
                if (section.brick != null) {
                    ret = VIEWTYPE_BRICK;
                } else {
                    ret = VIEWTYPE_DEFAULT;
                }
            } else if (item.getItemType() == 14) {
                ret = VIEWTYPE_CAROUSEL;
            } else if (item.getItemType() == 11) {
                ret = VIEWTYPE_LOADING;
            } else if (item.getItemType() == 12) {
                SearchResultHeader header = (SearchResultHeader) item;
                // A top-level search header gets its own layout with a service icon; every other
                // search header uses the plain header layout.
                ret = header.type == SearchResultHeader.HeaderType.Top ? VIEWTYPE_SEARCH_HEADER : VIEWTYPE_SEARCH_RESULT;
            } else {
                ret = VIEWTYPE_DEFAULT;
            }
        }

        return ret;
    }

    /**
     * Decides which rows respond to taps. The loading placeholder, plain headers (type 1), search
     * headers (type 12) and positions outside the list are disabled; every other row is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);

            if (item == loadingItem) {
                return false;
            }

            if (item.getItemType() == 1
                    || item.getItemType() == 12) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The id is just the position, which is why hasStableIds reports false: adding the loading row
     * or replacing the list shifts the ids.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Builds or rebinds the row at a position. Each branch reuses convertView when one is given,
     * reading its holder from the tag, or inflates the branch's layout and stores a new holder;
     * then it fills the holder from the item. After the branch, the row is hidden but kept in
     * place when the item is invisible. A position outside the list returns convertView untouched,
     * which may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < items.size() && !items.isEmpty()) {
            final ContentDrawerListItem section = items.get(position);

            // Carousel rows use a pager that is full width and 200 dp tall, with a small top
            // padding when item spacing is on. Those settings are applied only when a pager is
            // created, so a recycled pager keeps them.
            if (section.getItemType() == 14) {
                CardPager pager;
                if (convertView != null) {
                    pager = (CardPager) convertView;
                } else {
                    pager = new CardPager(activity);
                    pager.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtil.dpToPx(200f, activity)));
                    if (FlipboardManager.getInstance().isItemSpacingEnabled()) {
                        pager.setPadding(0, activity.getResources().getDimensionPixelSize(DimenRes.item_space_mini), 0, 0);
                    }
                }
                CarouselCard card = (CarouselCard) section;
                // Rebinding replaces the pager's cards, and the public field remembers this pager
                // for outside callers.
                pager.setCardSections(card.sections);
                cardPager = pager;
                convertView = pager;
            } else if (section.getItemType() == 11) {
                // The loading row has no bound data, so a recycled view is returned as it is.
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_loading, parent, false);
                }
            } else if (section.getItemType() == 13) {
                GuideSwitcherViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_header_with_guide_switcher, parent, false);
                    holder = new GuideSwitcherViewHolder();
                    holder.titleView = convertView.findViewById(ResourceIds.toptext);
                    holder.arrowView = convertView.findViewById(ResourceIds.arrowDown);
                    // Both the title and the arrow open settings, so a tap on either part of the
                    // header works.
                    holder.titleView.setOnClickListener(guideSwitcherClickListener);
                    holder.arrowView.setOnClickListener(guideSwitcherClickListener);
                    convertView.setTag(holder);
                } else {
                    holder = (GuideSwitcherViewHolder) convertView.getTag();
                }
                ContentDrawerListItemHeaderWithGuideSwitcher switcherHeader = (ContentDrawerListItemHeaderWithGuideSwitcher) section;
                holder.titleView.setText(switcherHeader.guideSwitch.title);
            } else if (section.getItemType() == 1) {
                HeaderViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_header, parent, false);
                    holder = new HeaderViewHolder();
                    holder.titleView = convertView.findViewById(ResourceIds.title);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                ContentDrawerListItemHeader header = (ContentDrawerListItemHeader) section;
                // A header whose category matches the add-more-favorites title, ignoring case, is
                // relabelled with the user's account name for the service key checked here. When
                // that name is empty it falls back to the username, and without such an account
                // the title is hidden. Other headers show their own title.
                if (header.category != null && header.category.equalsIgnoreCase(activity.getResources().getString(StringRes.add_more_favorites_title))) {
                    UserSession session = FlipboardManager.getInstance().getUser();
                    if (session.hasAccount("flipboard")) {
                        Account account = session.findAccount("flipboard");
                        String label = account.getName();
                        if (TextUtils.isEmpty(label)) {
                            label = account.getUsername();
                        }
                        holder.titleView.setText(label);
                    } else {
                        holder.titleView.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleView.setText(header.title);
                }
            } else if (section.getItemType() == 2) {
                DefaultViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_account, parent, false);
                    holder = new DefaultViewHolder();
                    convertView.setTag(holder);
                    holder.iconView = convertView.findViewById(ResourceIds.listview_icon);
                    holder.titleView = convertView.findViewById(ResourceIds.toptext);
                    holder.descriptionView = convertView.findViewById(ResourceIds.bottomtext);
                    holder.rootView = convertView.findViewById(ResourceIds.content_drawer_row_root);
                } else {
                    holder = (DefaultViewHolder) convertView.getTag();
                    // Clears the recycled icon first so the previous row's image does not show
                    // while the new one loads.
                    holder.iconView.clear();
                }


                FLMediaView iconView = holder.iconView;
                iconView.setVisibility(View.VISIBLE);
                log.debug("o.getIcon %s", section.getIcon());
                ImageLoader.with(inflater.getContext())
                        .load(section.getIcon())
                        .into(iconView);
                // Forces the account icon to a fixed square size from dimension resources. The
                // params object is changed in place and takes effect at the next layout.
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                layoutParams.width = activity.getResources().getDimensionPixelSize(DimenRes.content_drawer_flaccount_icon_size);
                layoutParams.height = activity.getResources().getDimensionPixelSize(DimenRes.content_drawer_flaccount_icon_size);

                holder.titleView.setText(section.getName());
                holder.descriptionView.setText(section.getDescription());
            } else if (section.getItemType() == 4 &&
                    ((ConfigSection) section).brick != null) {
                // Brick row: the first tile is bound on every pass, and dual and triple bricks add
                // up to two more tiles. Each image loads with a light gray placeholder.
                final ConfigSection configSection = (ConfigSection) section;
                BrickViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_bricks, parent, false);
                    holder = new BrickViewHolder();
                    convertView.setTag(holder);

                    // Looks up the three tiles once and pulls the same child ids out of each, so
                    // the holder keeps direct references and later rebinding needs no lookups.
                    // Each image gets a white selector foreground for press feedback.
                    View firstSection = convertView.findViewById(ResourceIds.firstSectionTile);
                    View secondSection = convertView.findViewById(ResourceIds.secondSectionTile);
                    View thirdSection = convertView.findViewById(ResourceIds.thirdSectionTile);
                    Context context = inflater.getContext();
                    holder.firstImage = firstSection.findViewById(ResourceIds.brickImage);
                    holder.firstImage.setForeground(ContextCompat.getDrawable(context, DrawableRes.rich_item_white_selector));
                    holder.secondImage = secondSection.findViewById(ResourceIds.brickImage);
                    holder.secondImage.setForeground(ContextCompat.getDrawable(context, DrawableRes.rich_item_white_selector));
                    holder.thirdImage = thirdSection.findViewById(ResourceIds.brickImage);
                    holder.thirdImage.setForeground(ContextCompat.getDrawable(context, DrawableRes.rich_item_white_selector));
                    holder.firstTitle = firstSection.findViewById(ResourceIds.brickTitle);
                    holder.secondTitle = secondSection.findViewById(ResourceIds.brickTitle);
                    holder.thirdTitle = thirdSection.findViewById(ResourceIds.brickTitle);
                    holder.firstAuthor = firstSection.findViewById(ResourceIds.brickAuthor);
                    holder.secondAuthor = secondSection.findViewById(ResourceIds.brickAuthor);
                    holder.thirdAuthor = thirdSection.findViewById(ResourceIds.brickAuthor);
                    holder.imageContainer = convertView.findViewById(ResourceIds.brickImageContainer);
                    holder.secondTile = secondSection;
                    holder.thirdTile = thirdSection;
                    holder.subheadDivider = convertView.findViewById(ResourceIds.subhead_divider);
                    holder.subhead = convertView.findViewById(ResourceIds.subhead);
                    holder.firstGradient = firstSection.findViewById(ResourceIds.brick_gradient);
                    holder.secondGradient = secondSection.findViewById(ResourceIds.brick_gradient);
                    holder.thirdGradient = thirdSection.findViewById(ResourceIds.brick_gradient);
                } else {
                    holder = (BrickViewHolder) convertView.getTag();
                }

                // The subhead and its divider are shown together, and only when the subhead text
                // is non-empty.
                if (!TextUtils.isEmpty(configSection.subhead)) {
                    holder.subhead.setText(configSection.subhead);
                    holder.subhead.setVisibility(View.VISIBLE);
                    holder.subheadDivider.setVisibility(View.VISIBLE);
                } else {
                    holder.subheadDivider.setVisibility(View.GONE);
                    holder.subhead.setVisibility(View.GONE);
                }


                holder.firstImage.clear();
                ImageLoader.with(activity)
                        .load(configSection.brick.getImageURL())
                        .fit()
                        .placeholder(DrawableRes.light_gray_box)
                        .into(holder.firstImage);
                holder.firstAuthor.setText(sectionByline(configSection));
                holder.firstTitle.setText(sectionTitle(configSection));
                // Drops the gradient behind the text when the brick shows neither author nor
                // title, since nothing is drawn on it.
                boolean gradientHidden = !configSection.brick.showAuthor && !configSection.brick.showTitle;
                holder.firstGradient.setVisibility(gradientHidden ? View.GONE : View.VISIBLE);
                // Scales the first image to the list's inner width while keeping the brick's
                // aspect ratio. This is skipped until the parent has been laid out, and when the
                // brick has no width, which also avoids dividing by zero. Example: parent 1080 px
                // and container padding 24 plus 24 give maxWidth 1032; a 500 by 300 brick gives a
                // factor of 2.064, width 1032 and height round(619.2) = 619.
                if (parent.getWidth() > 0 && configSection.brick.width > 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.firstImage.getLayoutParams();

                    float maxWidth = parent.getWidth() - (holder.imageContainer.getPaddingLeft() + holder.imageContainer.getPaddingRight());
                    float brickWidth = configSection.brick.width;
                    float brickHeight = configSection.brick.height;

                    float widthScaleFactor = maxWidth / brickWidth;

                    if (params == null) {
                        params = new RelativeLayout.LayoutParams(Math.round(brickWidth * widthScaleFactor), Math.round(brickHeight * widthScaleFactor));
                    } else {
                        params.width = Math.round(brickWidth * widthScaleFactor);
                        params.height = Math.round(brickHeight * widthScaleFactor);
                    }

                    holder.firstImage.setLayoutParams(params);
                    // The first image's tap handler is set only inside this block, so it is
                    // attached once the size has been computed.
                    holder.firstImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openGuide(activity, configSection);
                        }
                    });

                }

                // Dual brick: halves the first image's computed size and gives the same size to
                // the second image. Continuing the example, 1032 by 619 becomes 516 by 309, since
                // integer division drops the remainder. The third tile is hidden.
                if (configSection.brick.isDualBrick()) {
                    final DualBrick brick = (DualBrick) configSection.brick;
                    if (brick.childBrick != null) {
                        int width = holder.firstImage.getLayoutParams().width;
                        int height = holder.firstImage.getLayoutParams().height;
                        // Both sizes must already be positive, which holds once the scaling step
                        // above has run for this row.
                        if (width > 0 & height > 0) {
                            // dual bricks are half wide, half tall
                            width = width / 2;
                            height = height / 2;
                            holder.firstImage.getLayoutParams().width = width;
                            holder.firstImage.getLayoutParams().height = height;
                            log.debug("dual brick padding %s", holder.secondImage.getPaddingLeft());
                            holder.secondImage.getLayoutParams().width = width;
                            holder.secondImage.getLayoutParams().height = height;
                        }
                        holder.secondImage.clear();
                        ImageLoader.with(activity)
                                .load(brick.childBrick.getImageURL())
                                .fit()
                                .placeholder(DrawableRes.light_gray_box)
                                .into(holder.secondImage);
                        holder.secondTile.setVisibility(View.VISIBLE);
                        holder.thirdTile.setVisibility(View.GONE);

                        holder.secondAuthor.setText(brickByline(brick.childBrick));
                        holder.secondTitle.setText(brickTitle(brick.childBrick));
                        boolean hasDualGradient = !brick.childBrick.showAuthor && !brick.childBrick.showTitle;
                        holder.secondGradient.setVisibility(hasDualGradient ? View.GONE : View.VISIBLE);

                        holder.secondImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openGuide(activity, brick.childBrick.section);
                            }
                        });
                    } else {
                        // Without a child brick the row shows the first tile alone.
                        holder.secondTile.setVisibility(View.GONE);
                        holder.thirdTile.setVisibility(View.GONE);
                    }
                } else if (configSection.brick.isTripleBrick()) {
                    // Removes any row-level tap handler from the recycled row.
                    convertView.setOnClickListener(null);

                    int width = holder.firstImage.getLayoutParams().width;
                    int height = holder.firstImage.getLayoutParams().height;
                    // Triple brick: each image gets a third of the width, and a third of the
                    // height minus the minimum header title dimension. From 1032 by 619, the width
                    // becomes 344 and the height becomes 206 minus that dimension; the second and
                    // third images copy the first.
                    if (width > 0 & height > 0) {
                        // each of the three bricks takes a third, minus the header title height
                        holder.firstImage.getLayoutParams().width = width / 3;
                        holder.firstImage.getLayoutParams().height = height / 3 - activity.getResources().getDimensionPixelSize(DimenRes.header_title_minimum);
                        holder.secondImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
                        holder.secondImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
                        holder.thirdImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
                        holder.thirdImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
                    }

                    final TripleBrick brick = (TripleBrick) configSection.brick;

                    // With both columns present, all three tiles are bound and each image opens
                    // its own column's section when tapped.
                    if (brick.secondColumn != null && brick.thirdColumn != null) {
                        holder.secondImage.clear();
                        ImageLoader.with(activity)
                                .load(brick.secondColumn.getImageURL())
                                .fit()
                                .placeholder(DrawableRes.light_gray_box)
                                .into(holder.secondImage);

                        holder.thirdImage.clear();
                        ImageLoader.with(activity)
                                .load(brick.thirdColumn.getImageURL())
                                .fit()
                                .placeholder(DrawableRes.light_gray_box)
                                .into(holder.thirdImage);

                        holder.secondImage.setVisibility(View.VISIBLE);
                        holder.thirdImage.setVisibility(View.VISIBLE);
                        holder.secondTile.setVisibility(View.VISIBLE);
                        holder.thirdTile.setVisibility(View.VISIBLE);

                        holder.secondAuthor.setText(brickByline(brick.secondColumn));
                        holder.secondTitle.setText(brickTitle(brick.secondColumn));
                        holder.thirdAuthor.setText(brickByline(brick.thirdColumn));
                        holder.thirdTitle.setText(brickTitle(brick.thirdColumn));
                        boolean hasTripleGradient = !brick.secondColumn.showAuthor && !brick.secondColumn.showTitle;
                        holder.secondGradient.setVisibility(hasTripleGradient ? View.GONE : View.VISIBLE);
                        boolean gradientVisibility = !brick.thirdColumn.showAuthor && !brick.thirdColumn.showTitle;
                        holder.thirdGradient.setVisibility(gradientVisibility ? View.GONE : View.VISIBLE);

                        holder.secondImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openGuide(activity, brick.secondColumn.section);
                            }
                        });

                        holder.thirdImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openGuide(activity, brick.thirdColumn.section);
                            }
                        });
                    } else if (brick.secondColumn != null) {
                        // With only the second column, the third tile is made invisible rather
                        // than gone. An invisible view keeps its layout space, so the visible
                        // tiles keep their third-width slots.
                        holder.secondImage.clear();
                        ImageLoader.with(activity)
                                .load(brick.secondColumn.getImageURL())
                                .fit()
                                .placeholder(DrawableRes.light_gray_box)
                                .into(holder.secondImage);

                        holder.secondImage.setVisibility(View.VISIBLE);
                        holder.thirdImage.setVisibility(View.INVISIBLE);
                        holder.secondTile.setVisibility(View.VISIBLE);
                        holder.thirdTile.setVisibility(View.INVISIBLE);

                        holder.secondAuthor.setText(brickByline(brick.secondColumn));
                        holder.secondTitle.setText(brickTitle(brick.secondColumn));
                        boolean gradientVisibility = !brick.secondColumn.showAuthor && !brick.secondColumn.showTitle;
                        holder.secondGradient.setVisibility(gradientVisibility ? View.GONE : View.VISIBLE);

                        // In this case the second image receives the section as its tag rather
                        // than a tap handler of its own.
                        holder.secondImage.setTag(brick.secondColumn.section);
                    } else {
                        // With no extra columns, both extra images are cleared and both tiles made
                        // invisible, again keeping their space.
                        holder.secondImage.clear();
                        holder.thirdImage.clear();
                        holder.secondImage.setVisibility(View.INVISIBLE);
                        holder.thirdImage.setVisibility(View.INVISIBLE);
                        holder.secondTile.setVisibility(View.INVISIBLE);
                        holder.thirdTile.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A brick that is neither dual nor triple shows only the first tile.
                    holder.secondTile.setVisibility(View.GONE);
                    holder.thirdTile.setVisibility(View.GONE);
                }
            } else if (section.getItemType() == 10) {
                DefaultViewHolder holder;
                log.debug("item type guideswitch convertview %s - %s", convertView, (convertView != null) ? convertView.getTag() : null);
                // A recycled guide switcher row is reused only if its root has a positive width. A
                // row that was never laid out is replaced by a fresh inflation.
                if (convertView == null || ((DefaultViewHolder) convertView.getTag()).rootView.getWidth() <= 0) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_guideswitcher, parent, false);
                    holder = new DefaultViewHolder();
                    convertView.setTag(holder);
                    holder.titleView = convertView.findViewById(ResourceIds.toptext);
                    holder.descriptionView = convertView.findViewById(ResourceIds.bottomtext);
                    holder.rootView = convertView.findViewById(ResourceIds.root_container);
                } else {
                    holder = (DefaultViewHolder) convertView.getTag();
                }

                holder.titleView.setText(section.getTitle());
                holder.descriptionView.setText(section.getDescription());
                // The click handler is set again on every bind, so a recycled root opens the
                // settings screen too.
                holder.rootView.setOnClickListener(guideSwitcherClickListener);
                log.debug("parent %s and root %s", parent.getWidth(), holder.rootView.getWidth());
                // When the list already has a width but the root has not been measured, the root
                // is given full-width, wrap-content list params and a layout is requested.
                if (parent.getWidth() > 0 && holder.rootView.getWidth() == 0) {
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.rootView.setLayoutParams(layoutParams);
                    holder.rootView.requestLayout();
                }
            } else if (section.getItemType() == 12) {
                SearchResultHeader h = (SearchResultHeader) section;
                // Search headers come in two layouts: a top header with a service icon and title,
                // and a plain title header. The view type split in getItemViewType keeps each
                // layout's holder in its own recycle pool.
                if (h.type == SearchResultHeader.HeaderType.Top) {
                    SearchTopHeaderViewHolder holder;
                    if (convertView != null) {
                        holder = (SearchTopHeaderViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(LayoutRes.content_drawer_row_search_header, parent, false);
                        holder = new SearchTopHeaderViewHolder();
                        holder.iconView = convertView.findViewById(ResourceIds.icon);
                        holder.titleView = convertView.findViewById(ResourceIds.title);
                        convertView.setTag(holder);
                    }
                    holder.titleView.setText(h.title);
                    // The icon comes from the config service named by the header; without a
                    // service or an icon the image is hidden.
                    ConfigService s = FlipboardManager.getInstance().getConfigService(h.service);
                    if (s != null && s.getIcon() != null) {
                        ImageLoader.with(inflater.getContext())
                                .load(s.getIcon())
                                .into(holder.iconView);
                        holder.iconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconView.setVisibility(View.GONE);
                    }
                } else {
                    SearchHeaderViewHolder holder;
                    if (convertView != null) {
                        holder = (SearchHeaderViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(LayoutRes.content_drawer_row_header, parent, false);
                        holder = new SearchHeaderViewHolder();
                        holder.titleView = convertView.findViewById(ResourceIds.title);
                        convertView.setTag(holder);
                    }
                    String t = h.title;
                    // Strips the category list prefix from the title and trims it; for example,
                    // with the prefix "Sports" the title "Sports Football" becomes "Football".
                    // Titles without the prefix are shown unchanged.
                    if (t.startsWith(h.categoryList)) {
                        t = t.substring(h.categoryList.length()).trim();
                    }
                    holder.titleView.setText(t);
                }
            } else {
                // Default row: a title with an optional suffix and description, an icon, a
                // verified badge, an unread count, and a follow button for config sections.
                DefaultViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutRes.content_drawer_row_default, parent, false);
                    holder = new DefaultViewHolder();
                    convertView.setTag(holder);
                    holder.titleView = convertView.findViewById(ResourceIds.toptext);
                    holder.suffixView = convertView.findViewById(ResourceIds.toptext_suffix);
                    holder.descriptionView = convertView.findViewById(ResourceIds.bottomtext);
                    holder.verifiedView = convertView.findViewById(ResourceIds.verified_image);
                    holder.iconView = convertView.findViewById(ResourceIds.listview_icon);
                    holder.unreadCountView = convertView.findViewById(ResourceIds.unreadCount);
                    holder.followButton = convertView.findViewById(ResourceIds.follow_button);
                    holder.rowLayout = convertView.findViewById(ResourceIds.content_drawer_row_default_layout);
                    holder.rootView = convertView.findViewById(ResourceIds.content_drawer_row_root);
                } else {
                    holder = (DefaultViewHolder) convertView.getTag();
                    holder.iconView.clear();
                }

                // A config section needs a Section object for its follow button. The user's
                // existing one is looked up by the remote id as a string, so a null remote id is
                // looked up as "null". When none exists, a new Section is built from the config
                // and registered as pending. It is then bound to the button with the
                // "simple_content_guide" origin, and a tap on the row opens the guide.
                final boolean isConfigSection = section instanceof ConfigSection;
                if (isConfigSection) {
                    final ConfigSection configSection = (ConfigSection) section;
                    String id = String.valueOf(configSection.remoteid);
                    Section s = FlipboardManager.getInstance().getUser().getSection(id);
                    if (s == null) {
                        s = new Section(configSection);
                        FlipboardManager.getInstance().getUser().addPendingSection(s);
                    }
                    final Section sidebarSection = s;
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setFrom("simple_content_guide");
                    holder.followButton.setSection(sidebarSection);
                    holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openGuide(activity, configSection);
                        }
                    });
                } else {
                    // Other items hide the follow button and drop the recycled row's tap handler,
                    // so a reused row does not open an earlier section.
                    holder.followButton.setVisibility(View.GONE);
                    holder.rowLayout.setOnClickListener(null);
                    holder.rowLayout.setClickable(false);
                }

                FLTextView sectionTitleView = holder.titleView;
                FLTextView sectionDescriptionView = holder.descriptionView;
                FLMediaView sectionIconView = holder.iconView;
                if (sectionTitleView != null) {
                    sectionTitleView.setText(section.getName());
                    int color;
                    // Disabled items get the grey subtitle colour for their title, and others get
                    // the normal title colour. The colour is set on every bind because rows are
                    // recycled.
                    if (section.isDisabled()) {
                        color = ColorRes.content_drawer_subtitle_grey;
                    } else {
                        color = ColorRes.content_drawer_title;
                    }
                    sectionTitleView.setTextColor(ContextCompat.getColor(activity, color));
                }

                if (sectionDescriptionView != null) {
                    // The description is collapsed when its text is null or empty.
                    if (section.getDescription() != null && !section.getDescription().isEmpty()) {
                        sectionDescriptionView.setVisibility(View.VISIBLE);
                        sectionDescriptionView.setText(section.getDescription());
                    } else {
                        sectionDescriptionView.setVisibility(View.GONE);
                    }
                }

                // The icon string is first looked up as a drawable name in the app package;
                // getIdentifier returns 0 when no such drawable exists. Otherwise a string
                // starting with "http" is loaded as a URL, drawn as a circle for profile feeds.
                // Any other string clears and hides the icon.
                if (sectionIconView != null && section.getIcon() != null) {
                    sectionIconView.setVisibility(View.VISIBLE);
                    // the icon may name a bundled drawable
                    int resId = activity.getResources().getIdentifier(section.getIcon(), "drawable", packageName);
                    if (resId != 0) {
                        sectionIconView.setImageResource(resId);
                    } else {
                        String url = section.getIcon();
                        if (url != null) {
                            if (url.startsWith("http")) {
                                ImageLoader.LoadImageRequestBuilder builder = ImageLoader.with(inflater.getContext());
                                if (isConfigSection) {
                                    if ("profile".equals(((ConfigSection) section).feedType)) {
                                        builder.circle();
                                    }
                                }
                                builder.load(url).into(sectionIconView);
                            } else {
                                sectionIconView.clear();
                                sectionIconView.setVisibility(View.GONE);
                            }
                        } else {
                            if (isConfigSection) {
                                ConfigSection configSection = (ConfigSection) section;
                                if (configSection.remoteid != null) {
                                    ConfigService service = FlipboardManager.getInstance().getConfigService(String.valueOf(configSection.remoteid));
                                    if (service != null) {
                                        ImageLoader.LoadImageRequestBuilder builder = ImageLoader.with(inflater.getContext());

                                        if ("profile".equals(configSection.feedType)) {
                                            builder.circle();
                                        }
                                        builder.load(service.getIcon()).into(sectionIconView);
                                    }
                                } else {
                                    sectionIconView.clear();
                                    sectionIconView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // Every shown icon is forced to the row icon size, whichever source filled it.
                    ViewGroup.LayoutParams layoutParams = sectionIconView.getLayoutParams();
                    layoutParams.width = activity.getResources().getDimensionPixelSize(DimenRes.row_icon_size);
                    layoutParams.height = activity.getResources().getDimensionPixelSize(DimenRes.row_icon_size);
                } else {
                    sectionIconView.setVisibility(View.GONE);
                }

                // The suffix is reset on each bind, to null when absent, so text from a recycled
                // row does not linger.
                if (holder.suffixView != null) {
                    String suffix = section.getTitleSuffix();
                    if (suffix != null) {
                        holder.suffixView.setText(suffix);
                    } else {
                        holder.suffixView.setText(null);
                    }
                }

                // Looks up the config service for the item's service name. That service supplies
                // the verified badge image and decides whether unread counts apply.
                ConfigService s = FlipboardManager.getInstance().getConfigService(String.valueOf(section.getService()));
                if (holder.verifiedView != null) {
                    // The badge is shown only for verified items that name a service.
                    if (section.isVerified() && section.getService() != null) {
                        ImageLoader.with(inflater.getContext())
                                .load(s.verifiedImageURL)
                                .into(holder.verifiedView);
                        holder.verifiedView.setVisibility(View.VISIBLE);
                    } else {
                        holder.verifiedView.setVisibility(View.GONE);
                    }
                }

                FLTextView un = holder.unreadCountView;
                // Unread counts appear only for services that support them, and only when
                // positive. Counts of 1000 or more show as "999+", so 1500 gives "999+" and 42
                // gives "42".
                if (s.supportsUnreadCounts) {
                    if (section.getUnreadCount() > 0) {
                        un.setText(section.getUnreadCount() >= 1000 ? "999+" : Integer.toString(section.getUnreadCount()));
                        un.setVisibility(View.VISIBLE);
                    } else {
                        un.setVisibility(View.GONE);
                    }
                } else {
                    un.setVisibility(View.GONE);
                }

                // hideImageURL is checked last, so it overrides every icon decision above.
                if (section.hideImageURL()) {
                    sectionIconView.setVisibility(View.GONE);
                }
            }

            // Invisible items keep their row height but draw nothing. Every other item is set back
            // to visible, because the view may be recycled from an invisible row.
            if (section.isInvisible()) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            return convertView;
        } else {
            return convertView;
        }
    }

    /**
     * Launches the section through SectionLauncher with the source "simple_content_guide", plus
     * "_" and this.source when one is set; for example, the source "search" gives
     * "simple_content_guide_search".
     */
    private void openGuide(Context context, ConfigSection section) {
        String source = (this.source != null ? "simple_content_guide_" + this.source : "simple_content_guide");

        SectionLauncher.of(section)
                .launch(context, source);
    }

    /**
     * Formats the byline resource with the author's display name for a secondary tile. It stays
     * empty unless the brick shows authors and the section, the author and the name are all
     * present.
     */
    private String brickByline(ConfigBrick brick) {
        String ret = "";
        if (brick.showAuthor && brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null) {
            ret = StringFormatter.format(activity.getResources().getString(StringRes.toc_magazine_byline),
                    brick.section.author.authorDisplayName);
        }
        return ret;
    }

    /**
     * Byline for the first tile: empty when a brick hides authors. Otherwise it is formatted with
     * the author's display name when known, which also covers sections without a brick.
     */
    private String sectionByline(ConfigSection section) {
        if (section.brick != null && !section.brick.showAuthor) {
            return "";
        }

        String ret = "";
        if (section.author != null && section.author.authorDisplayName != null) {
            ret = StringFormatter.format(activity.getResources().getString(StringRes.toc_magazine_byline),
                    section.author.authorDisplayName);
        }
        return ret;
    }

    /**
     * Removes the placeholder by identity and clears the field so showLoading can add a new one.
     * With no placeholder present it does nothing and skips the refresh.
     */
    public void removeLoadingItem() {
        assertUiThread();
        if (loadingItem != null) {
            items.remove(loadingItem);
            loadingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends one placeholder titled with the loading string to the end of the list. A second call
     * while one exists does nothing, so only one loading row is added at a time.
     */
    public void showLoading() {
        assertUiThread();
        if (loadingItem == null) {
            loadingItem = new SectionListItem();
            loadingItem.setTitle(activity.getString(StringRes.loading));

            items.add(loadingItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without filtering, even when foldersOnly is set, and refreshes the list.
     */
    public void addItem(ContentDrawerListItem item) {
        assertUiThread();
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the existing backing list rather than swapping the reference, so
     * the list given to the constructor follows the change. The new items are filtered down to
     * folders first when foldersOnly is set. A null argument is logged and ignored, leaving the
     * current rows in place.
     */
    public void setItems(List<ContentDrawerListItem> items) {
        assertUiThread();

        if (items != null) {
            List<ContentDrawerListItem> filtered;
            if (this.foldersOnly) {
                filtered = filterFolders(items);
            } else {
                filtered = items;
            }

            this.items.clear();
            this.items.addAll(filtered);
            this.cardPager = null;
            notifyDataSetChanged();
        } else {
            FlipLogger.MAIN.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    /**
     * Holder for plain header rows; only the title is rebound.
     */
    static class HeaderViewHolder {
        FLTextView titleView;
    }

    /**
     * Holder for non-top search headers, which reuse the plain header layout.
     */
    static class SearchHeaderViewHolder {
        FLTextView titleView;
    }

    /**
     * Holder for the top search header and its service icon.
     */
    static class SearchTopHeaderViewHolder {
        FLMediaView iconView;
        FLTextView titleView;
    }

    /**
     * Holder for headers with a guide switcher; the arrow is kept so it can share the settings
     * click handler with the title.
     */
    static class GuideSwitcherViewHolder {
        FLTextView titleView;
        ImageView arrowView;
    }

    /**
     * Shared by the account, guide switcher and default rows. Each branch fills only the fields
     * its layout has, and the others stay null.
     */
    static class DefaultViewHolder {
        FLMediaView iconView;
        FLTextView titleView;
        FLTextView suffixView;
        FLTextView descriptionView;
        FLMediaView verifiedView;
        FLTextView unreadCountView;
        FollowButton followButton;
        ViewGroup rootView;
        View rowLayout;
    }

    /**
     * References into the three-tile brick layout. secondTile and thirdTile are the tile
     * containers whose visibility decides how many tiles show; the image, title, author and
     * gradient fields are children of each tile.
     */
    static class BrickViewHolder {
        FLMediaView firstImage;
        FLMediaView secondImage;
        FLMediaView thirdImage;
        FLStaticTextView firstTitle;
        FLStaticTextView secondTitle;
        FLStaticTextView thirdTitle;
        FLStaticTextView firstAuthor;
        FLStaticTextView secondAuthor;
        FLStaticTextView thirdAuthor;
        LinearLayout imageContainer;
        View secondTile;
        View thirdTile;
        FLStaticTextView subhead;
        View subheadDivider;
        View firstGradient;
        View secondGradient;
        View thirdGradient;
    }
}
