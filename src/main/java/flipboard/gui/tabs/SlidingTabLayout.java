/*
 * Builds a horizontally scrolling row of tabs, one per page reported by a TabProvider, and keeps
 * it in step with a ViewPager. setViewPager clears the TabStripLayout child and its tab
 * collections, stores the pager and provider, installs an InternalPageListener on the pager, and
 * creates icon or text tabs. While the pager scrolls, that listener moves the strip's indicator
 * and scrolls this view so the current tab stays near the left edge. It then forwards each event
 * to an optional PageChangeListener. Tapping a tab either switches the pager to it or reports a
 * reselection. Colors, text style and the border flag are handed to the strip only in the
 * constructor.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import flipboard.gui.TabItemView;
import flipboard.service.FlipboardManager;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.DrawableRes;

import app.util.ColorFilters;

/**
 * Horizontally scrolling strip of text or icon tabs bound to a {@link ViewPager}.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * 0 creates icon tabs and 1 creates text tabs; setViewPager sets it before the tabs are
     * populated.
     */
    private int tabMode = 1;
    public String textStyle = "normal";
    /**
     * -1 means 12sp; any other value is taken as pixels each time a text tab is created.
     */
    public int textSize = -1;
    public int indicatorColor = ContextCompat.getColor(getContext(), ColorRes.brand_red);
    public int unselectedColor = ContextCompat.getColor(getContext(), ColorRes.nav_gray);
    public int highlightColor = ContextCompat.getColor(getContext(), ColorRes.brand_red);
    private Typeface tabTypeface = Typeface.DEFAULT_BOLD;
    public boolean bottomBorderHidden;

    /**
     * Pager callbacks plus onTabReselected, which fires when the tab that is already current is
     * tapped.
     */
    public static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        public void onTabReselected(int position){}
    }

    /**
     * Gap in pixels kept to the left of the selected tab when scrolling to it: 24dp, for example
     * 48px at density 2.
     */
    private int tabScrollOffset;

    final TabStripLayout tabStrip;
    ViewPager viewPager;
    PageChangeListener pageChangeListener;
    TabProvider tabAdapter;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        final float density = getResources().getDisplayMetrics().density;
        tabScrollOffset = (int) (density * 24f);

        // Make sure that the Tab Strips fills this View
        tabStrip = new TabStripLayout(context);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        // The strip is the only child of this HorizontalScrollView; with fillViewport it is
        // stretched to at least the visible width.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        tabTypeface = FlipboardManager.getInstance().getTypeface(textStyle);
        tabStrip.setSelectedColor(indicatorColor);
        tabStrip.setUnselectedColor(unselectedColor);
        tabStrip.setBottomBorderHidden(bottomBorderHidden);
        setSelectedIndicatorColors(highlightColor);
    }

    /**
     * Binds the tabs to the given {@link ViewPager}; tab mode 0 shows icons, 1 shows titles.
     */
    public void setViewPager(int tabMode, ViewPager viewPager, TabProvider tabAdapter) {
        // The strip and its three side collections are reset together, so that indexes in
        // imageTabs, textTabs and tabBadges match the child indexes of the new tab set.
        tabStrip.removeAllViews();
        tabStrip.imageTabs.clear();
        tabStrip.textTabs.clear();
        tabStrip.tabBadges.clear();
        this.tabMode = tabMode;
        this.viewPager = viewPager;
        this.tabAdapter = tabAdapter;

        if (viewPager != null) {
            // Replaces any listener already on the pager; outside callers get the events through
            // setOnPageChangeListener instead.
            viewPager.setOnPageChangeListener(new InternalPageListener());
            populateTabStrip();
            // Places the indicator on the pager's current page with no partial offset.
            tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab into view again each time the view is attached to a window.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Set a {@link PageChangeListener} which will be forwarded through
     * the registered {@link ViewPager.OnPageChangeListener}.
     */
    public void setOnPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    private TabItemView createTextTab(Context context) {
        TabItemView textView = new TabItemView(context);
        textView.setGravity(Gravity.CENTER);
        if (textSize == -1) {
            textView.setTabTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            textView.setTabTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setTypeface(tabTypeface);
        textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.text_black));
        textView.setBackgroundResource(DrawableRes.rich_item_grey_selector);
        textView.setLines(1);
        textView.setAllCaps(true);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        int padding = getResources().getDimensionPixelSize(DimenRes.item_space_mini);
        textView.setPadding(padding, 0, padding, 0);
        return textView;
    }

    private ImageView createImageTab(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(DrawableRes.rich_item_grey_selector);
        return imageView;
    }

    private void populateTabStrip() {
        final TabClickListener tabClickListener = new TabClickListener();

        // Each tab view is added to the strip and registered in the list for its mode, and the
        // provider's badge count is stored under its index.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            View tabView = null;

            if (tabMode == 0) {
                ImageView imageView = createImageTab(getContext());
                tabView = imageView;
                imageView.setImageResource(tabAdapter.getIconResource(i));
                // Icon tabs start tinted gray; the strip applies the selected filter to the
                // nearest one in setScrollPosition.
                imageView.setColorFilter(ColorFilters.createColorFilter(getContext(), ColorRes.nav_gray));
                tabStrip.imageTabs.add(imageView);
            } else if (tabMode == 1) {
                TabItemView textTab = createTextTab(getContext());
                tabView = textTab;
                textTab.setText(tabAdapter.getPageTitle(i));
                tabStrip.textTabs.add(textTab);
            }

            tabView.setOnClickListener(tabClickListener);
            // The page title is the content description for icon and text tabs alike.
            tabView.setContentDescription(tabAdapter.getPageTitle(i));
            tabStrip.addView(tabView);
            tabStrip.tabBadges.put(i, tabAdapter.getBadgeCount(i));
        }
    }

    void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Indexes with no matching tab are ignored, so the call then does nothing.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab left of 300 with offset 0 and tabScrollOffset 48 gives scrollTo(252).
            // The first tab with no offset scrolls to its own left edge with no gap.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= tabScrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the page fraction into pixels of the current tab's width, so the row scrolls
            // smoothly toward the next tab. For example, 0.5 of a 200px tab adds 100px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell whether a drag or settle is in progress.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The strip is snapped straight to the selected page only while the last reported
            // state is idle; during a scroll, onPageScrolled keeps moving it.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }

            // Refreshes the selected tab's badge from the provider; the strip redraws only if the
            // count changed.
            tabStrip.setBadgeCount(position, tabAdapter.getBadgeCount(position));
        }
    }

    class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // The tapped tab's index is found by identity among the strip's children.
                if (v == tabStrip.getChildAt(i)) {
                    // A tap on a different tab switches pages; a tap on the current tab only
                    // notifies the listener, if one is set.
                    if (viewPager.getCurrentItem() != i)
                        viewPager.setCurrentItem(i);
                    else if (pageChangeListener != null)
                        pageChangeListener.onTabReselected(i);
                    return;
                }
            }
        }
    }
}
