/*
 * Draws thin light-gray divider lines between the item views of a section page, using the page
 * template's areas to decide which edges lie inside the page. setPageData stores the template,
 * feed items and column views and requests a redraw. onDraw pairs each column view with the
 * template area at the same index, for the orientation set by setSubViewsOrientation. An area
 * whose right or bottom edge ends before 1.0 gets a line along that pixel edge of its view.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.resources.ColorRes;
import app.resources.DimenRes;
import flipboard.gui.section.item.SectionItemView;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

public class PageDividerView extends View {

    private SectionPageTemplate pageTemplate;
    private List<FeedItem> feedItems;
    private Paint paint;
    private List<SectionItemView> itemViews;
    private boolean subViewsVertical;
    private boolean hideMedia;

    public PageDividerView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.lightgray));
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width of zero makes Android draw a one-pixel hairline whatever the canvas
        // scale.
        paint.setStrokeWidth(0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (itemViews != null) {
            int colMargin = getResources().getDimensionPixelSize(DimenRes.item_space);
            for (int i = 0; i < itemViews.size(); i++) {
                // Needs a template whose area list for this orientation is at least as long as
                // itemViews.
                SectionPageTemplate.Area a = pageTemplate.getAreas(subViewsVertical).get(i);
                View columnView = itemViews.get(i).getView();
                // The test reads only the first feed item, so when it passes every divider on the
                // page is skipped.
                if (feedItems != null && feedItems.size() > 1) {
                    FeedItem feed = feedItems.get(0);
                    if (FlipboardManager.getInstance().shouldHideMediaDividers() && (hideMedia || feed.isImage() || feed.isVideo())) {
                        continue;
                    }
                }
                float y = a.getY(subViewsVertical);
                float x = a.getX(subViewsVertical);
                // Rounding to three decimals makes sums like 0.6666667 + 0.33333334 (1.0000001)
                // count as 1.0, so no divider is drawn at the page edge.
                float right = roundToDecimals(x + a.getWidth(subViewsVertical), 3);
                float left = columnView.getLeft();
                float rightm = columnView.getRight();
                float topm = columnView.getTop();
                float bottom = roundToDecimals(y + a.getHeight(subViewsVertical), 3);
                float bottomm = columnView.getBottom();

                // Areas that end before the page edge get a divider on that side.
                if (right < 1.0f) {
                    canvas.drawLine(rightm, topm, rightm, bottomm, paint);
                }

                if (bottom < 1.0f) {
                    // The line is inset by the item spacing at any end that touches a page edge.
                    canvas.drawLine(left + (x > 0 ? 0 : colMargin), bottomm, rightm - (right < 1.0f ? 0 : colMargin), bottomm, paint);
                }
            }
        }
    }


    protected void setSubViewsOrientation(boolean isVertical) {
        subViewsVertical = isVertical;
    }


    /**
     * Return rounded value to given decimal.
     */
    private float roundToDecimals(float d, int c) {
        // With c = 3 the factor is 1000, so 0.99996 becomes round(999.96) / 1000 = 1.0.
        float factor = (int) Math.pow(10, c);
        return Math.round(d * factor) / factor;
    }


    /**
     * Set the page data, data is required to draw proper lines.
     */
    public void setPageData(SectionPageTemplate template, List<FeedItem> items, List<SectionItemView> columnViews, boolean hideMedia) {
        this.pageTemplate = template;
        this.feedItems = items;
        this.itemViews = columnViews;
        this.hideMedia = hideMedia;
        invalidate();
    }
}
