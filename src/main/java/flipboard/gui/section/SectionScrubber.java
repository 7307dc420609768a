/*
 * Horizontal page scrubber built from an inflated layout: a SeekBar with range 0–10000, a label on
 * each side and a busy spinner. onMeasure gives the labels and spinner their natural size, then
 * makes the seek bar pageCount dot-widths wide, capped by the space left. onLayout centres the row
 * horizontally and each child vertically. User drags are mapped from progress to a page index and
 * reported to the ScrubberListener, and the end of a drag is reported too. setPosition maps a page
 * back to progress, and drawForPage uses it to paint the labels and bar for another page.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;
import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.util.ShareUtil;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private FLBusyView spinner;
    private int pageCount = 5;
    /**
     * Last page index applied through setPosition or reported from a drag.
     */
    private int position;
    /**
     * Set in onMeasure to the largest of the spinner's height, the right label's height and the
     * seek bar's layout height.
     */
    private int measuredChildHeight;
    private ScrubberListener scrubberListener;

    /**
     * Covers every child regardless of visibility.
     */
    private int getMaxChildHeight() {
        int maxHeight = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            int childHeight = getChildAt(i).getMeasuredHeight();
            maxHeight = Math.max(childHeight, maxHeight);
        }
        return maxHeight;
    }

    private void initViews() {
        inflate(getContext(), LayoutRes.section_scrubber, this);
        leftLabel = (FLStaticTextView) findViewById(ResourceIds.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) findViewById(ResourceIds.section_scrubber_right_label);
        seekBar = (SeekBar) this.findViewById(ResourceIds.section_scrubber);
        seekBar.setOnSeekBarChangeListener(this);
        // onProgressChanged divides by a literal 10000 while setPosition uses getMax(), so the two
        // mappings agree only while the max stays 10000.
        seekBar.setMax(10000);
        spinner = (FLBusyView) findViewById(ResourceIds.section_scrubber_spinner);
    }

    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableHeight = b - t;
        int maxHeight = getMaxChildHeight();
        int availableWidth = r - l;

        int spinnerWidth = spinner.getMeasuredWidth();
        // Width left after the labels, seek bar and two item_space gaps, with a spinner width
        // reserved on each side. Half of it is added to l to centre the row: with width 1000,
        // spinner 40, labels 100 each, seek bar 500 and item_space 10, free = 1000 - 80 - 720 =
        // 200, so the row starts at l + 140.
        int freeWidth = availableWidth
                - spinnerWidth * 2
                - (leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth()
                + getResources().getDimensionPixelSize(DimenRes.item_space) * 2);
        l += spinnerWidth + freeWidth / 2;

        if (leftLabel.getVisibility() != GONE) {
            int[] verticalBounds = computeVerticalBounds(leftLabel, maxHeight, availableHeight);
            leftLabel.layout(l, verticalBounds[0], l + leftLabel.getMeasuredWidth(), verticalBounds[1]);
        }

        l += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(DimenRes.item_space);

        int[] verticalBounds = computeVerticalBounds(seekBar, maxHeight, availableHeight);
        seekBar.layout(l, verticalBounds[0], l + seekBar.getMeasuredWidth(), verticalBounds[1]);
        l += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(DimenRes.item_space);

        if (rightLabel.getVisibility() != GONE) {
            verticalBounds = computeVerticalBounds(rightLabel, maxHeight, availableHeight);
            rightLabel.layout(l, verticalBounds[0], l + rightLabel.getMeasuredWidth(), verticalBounds[1]);
        }

        // The spinner sits after the right label with the smaller item_space_mini gap.
        l += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(DimenRes.item_space_mini);
        verticalBounds = computeVerticalBounds(spinner, maxHeight, availableHeight);
        spinner.layout(l, verticalBounds[0], l + spinner.getMeasuredWidth(), verticalBounds[1]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;

        // UNSPECIFIED specs let the labels and spinner report their natural size.
        int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(zeroSpec, zeroSpec);
            rightLabel.measure(zeroSpec, zeroSpec);
        }

        spinner.measure(zeroSpec, zeroSpec);
        int spinnerWidth = spinner.getMeasuredWidth();
        measuredChildHeight = Math.max(spinner.getMeasuredHeight(), rightLabel.getMeasuredHeight());

        // 2x to reserve room for the spinner on both sides, which approximates the
        // centering implemented in onLayout()
        int spinnerSpace = spinnerWidth + getResources().getDimensionPixelSize(DimenRes.item_space) * 2;
        // Width left for the seek bar after the labels, the spinner space on both sides and
        // item_space_mini.
        availableWidth = availableWidth - leftLabel.getMeasuredWidth() - rightLabel.getMeasuredWidth()
                - spinnerSpace * 2
                - getResources().getDimensionPixelSize(DimenRes.item_space_mini);

        int seekBarHeight = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, seekBarHeight);

        // We want to give the seekbar spaces that look correct for the number of pages.
        int dotWidth = ResourcesCompat.getDrawable(getResources(), DrawableRes.scrub_graydot_single, null).getMinimumWidth();
        // Gives each page one dot's width: 5 pages with a 12px dot make a 60px bar, unless
        // availableWidth is smaller.
        int segmentWidth = pageCount * dotWidth;
        seekBar.measure(
                MeasureSpec.makeMeasureSpec(Math.min(segmentWidth, availableWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekBarHeight, MeasureSpec.EXACTLY));
        // Height is the tallest child, so the scrubber wraps its row.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMaxChildHeight());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are mapped, so setProgress calls from setPosition and drawForPage do not
        // report page changes.
        if (fromUser) {
            // Maps progress 0–10000 to a page 0..pageCount-1 and rounds it: with 5 pages, progress
            // 6000 gives 4 * 0.6 = 2.4, so page 2. position is updated and the listener called
            // only when a listener is set and the page differs.
            int newPosition = (int) Math.round((pageCount - 1) * 1d / 10000d * progress);
            if (scrubberListener != null && newPosition != position) {
                position = newPosition;
                scrubberListener.onPageChanged(newPosition);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (scrubberListener != null) {
            scrubberListener.onScrubFinished();
        }
    }

    public void setLeftLabelClick(OnClickListener mClickListener) {
        leftLabel.setOnClickListener(mClickListener);
    }

    /**
     * Indicates whether or not the scrubber is loading a section.
     */
    public void setLoading(boolean loading) {
        ShareUtil.checkUiThread("SectionScrubber:setLoading");
        if (loading) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the spinner's space so the row does not shift when
            // loading toggles.
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    public void setNumberOfPages(int pageCount) {
        ShareUtil.checkUiThread("SectionScrubber:setNumberOfPages");
        // An unchanged count does nothing. Otherwise the bar is laid out again because its width
        // depends on pageCount, and the current position is reapplied so progress matches the new
        // scale.
        if (pageCount != this.pageCount) {
            this.pageCount = pageCount;
            seekBar.requestLayout();
            setPosition(position);
        }
    }

    public void setPosition(int position) {
        ShareUtil.checkUiThread("SectionScrubber:setPosition");
        // Page to progress: position 2 of 5 pages gives 2 / 4 = 0.5, so progress 5000.
        float percent = position * 1f / (pageCount - 1);
        int progress = Math.round(seekBar.getMax() * percent);
        seekBar.setProgress(progress);
        this.position = position;
    }

    public void setRightLabelClick(OnClickListener mClickListener) {
        rightLabel.setOnClickListener(mClickListener);
    }

    public void setScrubberListener(ScrubberListener scrubberListener) {
        this.scrubberListener = scrubberListener;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public SectionScrubber(Context context) {
        super(context);
        initViews();
    }

    /**
     * Callers pass the tallest child's height as availableHeight and the container height as
     * height. The child is centred in a band that tall at the bottom of the container: with height
     * 50, availableHeight 40 and a 20px child, bottom = 50 - 10 = 40 and top = 20.
     */
    private int[] computeVerticalBounds(View childView, int availableHeight, int height) {
        int centeredBottom = height - (availableHeight - childView.getMeasuredHeight()) / 2;
        int centeredTop = centeredBottom - childView.getMeasuredHeight();
        return new int[]{centeredTop, centeredBottom};
    }


    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Paints the visible labels and the seek bar at their laid-out offsets; the spinner is not
     * drawn. The bar is set to page only for the draw, then the previous position is restored.
     */
    public void drawForPage(Canvas canvas, int page) {
        ShareUtil.checkUiThread("SectionScrubber:drawForPage");
        if (leftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }
        if (rightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }
        int oldPosition = position;
        setPosition(page);
        canvas.save();
        canvas.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(canvas);
        setPosition(oldPosition);
        canvas.restore();
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Receives page changes from user drags and a call when a drag ends.
     */
    public interface ScrubberListener {
        void onPageChanged(int newPosition);

        void onScrubFinished();
    }
}
