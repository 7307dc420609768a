/*
 * Holds the tab views of a SlidingTabLayout in a left-to-right row and draws the bottom border,
 * the selected indicator and badge dots over them. setScrollPosition records the current page and
 * its fractional offset, recolors the nearest icon tab and requests a redraw. onDraw then blends
 * the indicator's bounds and color between the current tab and the next one. SlidingTabLayout
 * fills imageTabs, textTabs and tabBadges directly, with list indexes matching child indexes.
 * onMeasure widens narrow tabs so that a short row spans the full width.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.gui.TabItemView;

import app.resources.ColorRes;
import app.resources.DimenRes;

import app.util.ColorFilters;
import app.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

class TabStripLayout extends LinearLayout {

    /**
     * Page index and fraction from the last setScrollPosition call, read by onDraw.
     */
    private int selectedPosition;
    private float positionOffset;
    private boolean bottomBorderHidden;

    /**
     * Index of the icon tab currently tinted with the selected filter; -1 until the first
     * highlight.
     */
    private int highlightedIndex = -1;
    public final List<ImageView> imageTabs = new ArrayList<>(5);
    public ArrayList<TabItemView> textTabs = new ArrayList<>();
    /**
     * Badge counts keyed by tab index; onDraw draws dots only over icon tabs.
     */
    public final SparseIntArray tabBadges = new SparseIntArray(5);

    /**
     * Scratch list reused by onMeasure and emptied at the end of each pass.
     */
    private final List<View> pendingMeasureViews = new ArrayList<>(5);

    private int selectedColor;
    private int unselectedColor;
    private ColorFilter unselectedFilter;
    private ColorFilter selectedFilter;

    private final ColorPalette colorPalette;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorHeight;
    private final Paint selectedIndicatorPaint;

    private final int badgeRadius;
    private final Paint badgePaint;

    // Tabs are always laid out left to right.
    @Override
    public int getLayoutDirection() {
        return View.LAYOUT_DIRECTION_LTR;
    }

    TabStripLayout(Context context) {
        this(context, null);
    }

    TabStripLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so drawing is turned on here for the border and the
        // indicator.
        setWillNotDraw(false);

        Resources res = getResources();
        final float density = res.getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        // The theme's foreground color at alpha 11 out of 255 gives a faint border.
        final int defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x0B);
        final int defaultSelectedColor = ContextCompat.getColor(context, ColorRes.brand_red);
        this.selectedColor = defaultSelectedColor;
        this.unselectedColor = ContextCompat.getColor(context, ColorRes.nav_gray);
        this.unselectedFilter = ColorFilters.createColorFilter(context, ColorRes.nav_gray);
        this.selectedFilter = ColorFilters.createColorFilter(selectedColor);

        colorPalette = new ColorPalette();
        colorPalette.setColors(defaultSelectedColor);

        // 2dp, for example 4px at density 2.
        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        selectedIndicatorHeight = res.getDimensionPixelSize(DimenRes.tab_strip_selected_indicator_height);
        selectedIndicatorPaint = new Paint();

        badgeRadius = (int) (density * 3);
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(defaultSelectedColor);
    }

    /**
     * Colors are assigned to tabs by position, cycling through the palette.
     */
    void setIndicatorColors(int... colors) {
        // Make sure that the custom indicator draw is invalidated
        colorPalette.setColors(colors);
        invalidate();
    }

    public void setSelectedColor(int selected) {
        this.selectedColor = selected;
        // The filter is rebuilt together with the color and applies to icon tabs highlighted after
        // this call.
        this.selectedFilter = ColorFilters.createColorFilter(selected);
    }

    public void setUnselectedColor(int unselected) {
        this.unselectedColor = unselected;
        this.unselectedFilter = ColorFilters.createColorFilter(unselected);
    }

    public void setBottomBorderHidden(boolean bottomBorderHidden) {
        this.bottomBorderHidden = bottomBorderHidden;
    }

    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;

        // Adding 0.5 rounds to the nearer tab. Position 2 with offset 0.6 gives 3.1 and tab 3;
        // with offset 0.4 it gives 2.9 and tab 2.
        int tabIndex = (int) (position + positionOffset + 0.5f);
        // Icon filters change only when the nearest tab differs, and the previously highlighted
        // tab goes back to the unselected filter.
        if (!imageTabs.isEmpty() && tabIndex != highlightedIndex) {
            if (highlightedIndex != -1) imageTabs.get(highlightedIndex).setColorFilter(unselectedFilter);
            imageTabs.get(tabIndex).setColorFilter(selectedFilter);
            highlightedIndex = tabIndex;
        }

        invalidate();
    }

    void setBadgeCount(int position, int count) {
        // An unchanged count skips the redraw.
        if (tabBadges.get(position) != count) {
            tabBadges.put(position, count);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Children narrower than an equal share of the parent width are measured again
        // with an exact spec so that together they fill the width left by the wider ones,
        // as long as all children together are narrower than the parent.
        int childCount = getChildCount();
        if (childCount > 0) {
            // Example: a width of 1000 and four tabs of 100, 100, 100 and 400 give a share of 250.
            // The three narrow tabs become pending and 600px remain. The total of 700 is below
            // 1000, so each pending tab is remeasured to 200px.
            int equalShare = parentWidth / childCount;
            int remainingWidth = parentWidth;
            int totalWidth = 0;

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                if (childWidth < equalShare) {
                    pendingMeasureViews.add(child);
                } else {
                    remainingWidth -= childWidth;
                }
                totalWidth += childWidth;
            }

            // When the tabs already fill or overflow the width, all keep their natural sizes and
            // the enclosing scroll view scrolls them.
            if (totalWidth < parentWidth && !pendingMeasureViews.isEmpty()) {
                int pendingWidth = remainingWidth / pendingMeasureViews.size();
                for (View pendingView : pendingMeasureViews) {
                    pendingView.measure(
                            MeasureSpec.makeMeasureSpec(pendingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(pendingView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }

            pendingMeasureViews.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // Thick colored bottom border
        if (!bottomBorderHidden) {
            // The border spans the full strip width and is drawn before the indicator, so the
            // indicator covers it.
            canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
        }

        if (childCount > 0) {
            // The indicator starts at the current tab's bounds and the palette color for its
            // position.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorPalette.getColor(selectedPosition);

            // Bounds and color are blended only when there is a partial offset and a following tab
            // exists.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = colorPalette.getColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = ScreenUtil.interpolateColor(color, nextColor, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear blend of the edges: offset 0.25 from a left of 0 toward a next left of
                // 200 gives 50.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorHeight, right, height,
                    selectedIndicatorPaint);

            for (int i = 0; i < tabBadges.size(); i++) {
                // Dots are drawn only for positive counts whose index has an icon tab.
                if (tabBadges.get(i) > 0 && i < imageTabs.size()) {
                    ImageView tab = imageTabs.get(i);
                    // The dot is centered 30 percent of the tab's width in from its right edge and
                    // 30 percent of its height down from its top.
                    canvas.drawCircle(tab.getRight() - tab.getWidth() * 0.3f, tab.getTop() + tab.getHeight() * 0.3f, badgeRadius, badgePaint);
                }
            }

            for (TabItemView tabItem : textTabs) {
                // Indicator bounds are passed in each text tab's own coordinates, together with
                // both colors.
                int leftOffset = left - tabItem.getLeft();
                int rightOffset = right - tabItem.getLeft();
                tabItem.setIndicator(unselectedColor, selectedColor, leftOffset, rightOffset);
            }
        }
    }

    private static int withAlpha(int color, byte alpha) {
        // The byte widens to an int, so 0x0B becomes an alpha of 11.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Cycles through the indicator colors by tab position.
     */
    static class ColorPalette {
        private int[] colors;

        public final int getColor(int position) {
            // Positions wrap around the array: with three colors, tab 4 uses colors[1].
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            // The varargs array is stored as passed, so a caller that passes an array keeps
            // sharing it.
            this.colors = colors;
        }
    }
}
