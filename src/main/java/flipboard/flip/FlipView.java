package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.util.view.Activatable;
import flipboard.app.flip.FlipEvents;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Shows the pages of a {@link FlipListener} one at a time. Dragging along the orientation (or a fling) turns the
 * page over to the next or previous one; setCurrentPage turns to any page. An optional header before the first
 * page and footer after the last can be pulled into view but never become the current page: their
 * {@link PullListener} hears how far they were pulled.
 */
public class FlipView extends FrameLayout implements Activatable {

    public enum Orientation { HORIZONTAL, VERTICAL }

    public enum State { IDLE, DRAGGING, SETTLING }

    /** Hears how far (0..1) the header or footer is being pulled, and how far it was when let go. */
    public interface PullListener {
        void onFlipping(float progress);

        void onFlipped(float progress);
    }

    private static final int NO_PAGE = Integer.MIN_VALUE;
    private static final int FLIP_DURATION_MS = 300;

    private Orientation orientation = Orientation.VERTICAL;
    private State state = State.IDLE;
    private FlipListener adapter;
    private SparseArray<Object> items = new SparseArray<>();
    private int currentPageIndex;
    private int offscreenPageLimit = 1;
    private int restoredPageIndex = -1;
    private boolean active;
    private boolean blockParentTouchesAfterFirstPage;

    private View headerView;
    private View footerView;
    private PullListener headerListener;
    private PullListener footerListener;

    // The page being turned to (NO_PAGE when none) and how far the turn has gone (0..1).
    private int flipTarget = NO_PAGE;
    private float flipProgress;
    private ValueAnimator animator;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private float downX;
    private float downY;
    private boolean dragging;

    private final List<Function1<State, Unit>> stateListeners = new ArrayList<>();
    private final List<Function2<Integer, Boolean, Unit>> pageListeners = new ArrayList<>();
    private final List<Function3<Float, Integer, Integer, Unit>> progressListeners = new ArrayList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    // ************ Adapter and pages ************//

    public FlipListener getAdapter() {
        return adapter;
    }

    public void setAdapter(FlipListener newAdapter) {
        stopAnimation();
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++) {
                adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            }
            adapter.finishUpdate(this);
            items.clear();
        }
        adapter = newAdapter;
        currentPageIndex = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            if (restoredPageIndex >= 0 && restoredPageIndex < adapter.getCount()) {
                currentPageIndex = restoredPageIndex;
            }
            restoredPageIndex = -1;
            populate();
            if (active) {
                FlipAnimator.INSTANCE.setFlipped(pageView(currentPageIndex), true);
            }
        }
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int index) {
        setCurrentPage(index, false);
    }

    /** Shows page [index], turning to it when [animate], else at once. */
    public void setCurrentPage(int index, boolean animate) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        stopAnimation();
        if (index == currentPageIndex) {
            showPage(index, false);
        } else if (animate) {
            flipTarget = index;
            flipProgress = 0f;
            populate();
            settle(1f);
        } else {
            showPage(index, false);
        }
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    /** How many pages on each side of the current one are kept ready. */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
        populate();
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        for (int i = 0; i < getChildCount(); i++) {
            turn(getChildAt(i), 0f, 1);
        }
        updatePages();
    }

    public State getState() {
        return state;
    }

    public void setHeaderView(View view, PullListener listener) {
        removeView(headerView);
        headerView = view;
        headerListener = listener;
        addExtraPage(view);
    }

    public void setFooterView(View view, PullListener listener) {
        removeView(footerView);
        footerView = view;
        footerListener = listener;
        addExtraPage(view);
    }

    private void addExtraPage(View view) {
        if (view != null) {
            view.setVisibility(INVISIBLE);
            addView(view);
        }
    }

    /** While on a page after the first, keeps the parent (e.g. a pull-to-refresh layout) from taking the touches. */
    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    // ************ Listeners ************//

    public void addStateChangedListener(Function1<State, Unit> listener) {
        stateListeners.add(listener);
    }

    public void removeStateChangedListener(Function1<State, Unit> listener) {
        stateListeners.remove(listener);
    }

    /** The listener gets the new page index and whether the page was turned to with an animation. */
    public void addOnPageChangedListener(Function2<Integer, Boolean, Unit> listener) {
        pageListeners.add(listener);
    }

    public void removeOnPageChangedListener(Function2<Integer, Boolean, Unit> listener) {
        pageListeners.remove(listener);
    }

    /** The listener gets how far the turn has gone (0..1), the current page, and the turn in pixels (signed). */
    public void addOnFlipProgressListener(Function3<Float, Integer, Integer, Unit> listener) {
        progressListeners.add(listener);
    }

    public void removeOnFlipProgressListener(Function3<Float, Integer, Integer, Unit> listener) {
        progressListeners.remove(listener);
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            for (Function1<State, Unit> listener : new ArrayList<>(stateListeners)) {
                listener.invoke(newState);
            }
        }
    }

    // ************ Pages ************//

    private boolean isPage(int position) {
        return adapter != null && position >= 0 && position < adapter.getCount();
    }

    private View pageView(int position) {
        if (position == -1) {
            return headerView;
        }
        if (adapter == null) {
            return null;
        }
        if (position == adapter.getCount()) {
            return footerView;
        }
        Object item = items.get(position);
        if (item == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, item)) {
                return child;
            }
        }
        return null;
    }

    private PullListener pullListener(int position) {
        if (position == -1) {
            return headerListener;
        }
        return adapter != null && position == adapter.getCount() ? footerListener : null;
    }

    /** Makes the pages around the current one (and the one being turned to) and drops the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int first = currentPageIndex - offscreenPageLimit;
        int last = currentPageIndex + offscreenPageLimit;
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if ((position < first || position > last) && position != flipTarget) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = Math.max(0, first); position <= Math.min(count - 1, last); position++) {
            makePage(position);
        }
        if (isPage(flipTarget)) {
            makePage(flipTarget);
        }
        Object current = items.get(currentPageIndex);
        if (current != null) {
            adapter.setPrimaryItem(this, currentPageIndex, current);
        }
        adapter.finishUpdate(this);
        updatePages();
    }

    private void makePage(int position) {
        if (items.get(position) == null) {
            items.put(position, adapter.instantiateItem(this, position));
        }
    }

    private void dataSetChanged() {
        int count = adapter.getCount();
        SparseArray<Object> kept = new SparseArray<>();
        adapter.startUpdate(this);
        for (int i = 0; i < items.size(); i++) {
            int position = items.keyAt(i);
            Object item = items.valueAt(i);
            int newPosition = adapter.getItemPosition(item);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
                newPosition = position;
            }
            if (newPosition == PagerAdapter.POSITION_NONE || newPosition >= count) {
                adapter.destroyItem(this, position, item);
            } else {
                kept.put(newPosition, item);
            }
        }
        adapter.finishUpdate(this);
        items = kept;
        if (flipTarget != NO_PAGE && pageView(flipTarget) == null && !isPage(flipTarget)) {
            stopAnimation();
        }
        currentPageIndex = Math.max(0, Math.min(currentPageIndex, count - 1));
        populate();
    }

    /** Shows only the page on top: the current page in the first half of a turn, the target in the second half. */
    private void updatePages() {
        View current = pageView(currentPageIndex);
        View target = flipTarget == NO_PAGE ? null : pageView(flipTarget);
        boolean secondHalf = target != null && flipProgress >= 0.5f;
        View shown = secondHalf ? target : current;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == shown ? VISIBLE : INVISIBLE);
        }
        int direction = flipTarget != NO_PAGE && flipTarget < currentPageIndex ? -1 : 1;
        if (secondHalf) {
            turn(target, flipProgress - 1f, direction);
        } else if (current != null) {
            turn(current, target == null ? 0f : flipProgress, direction);
        }
    }

    /** Rotates a page about its middle: [amount] of half a turn (-0.5..0.5), fading as it comes edge-on. */
    private void turn(View page, float amount, int direction) {
        float degrees = amount * 180f * direction;
        page.setCameraDistance(8000f * getResources().getDisplayMetrics().density);
        if (orientation == Orientation.HORIZONTAL) {
            page.setRotationX(0f);
            page.setRotationY(-degrees);
        } else {
            page.setRotationY(0f);
            page.setRotationX(degrees);
        }
        page.setAlpha(1f - Math.abs(amount));
    }

    private void showPage(int index, boolean animated) {
        int previous = currentPageIndex;
        View old = pageView(previous);
        currentPageIndex = index;
        flipTarget = NO_PAGE;
        flipProgress = 0f;
        populate();
        if (previous != index) {
            if (active) {
                FlipAnimator.INSTANCE.setFlipped(old, false);
                FlipAnimator.INSTANCE.setFlipped(pageView(index), true);
            }
            for (Function2<Integer, Boolean, Unit> listener : new ArrayList<>(pageListeners)) {
                listener.invoke(index, animated);
            }
        }
    }

    private void setFlip(int target, float progress) {
        if (target != flipTarget) {
            flipTarget = target;
            populate();
        }
        flipProgress = target == NO_PAGE ? 0f : progress;
        updatePages();
        int size = orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
        int direction = target < currentPageIndex ? 1 : -1;
        int offsetPx = Math.round(flipProgress * size * direction);
        for (Function3<Float, Integer, Integer, Unit> listener : new ArrayList<>(progressListeners)) {
            listener.invoke(flipProgress, currentPageIndex, offsetPx);
        }
    }

    /** Finishes the turn in progress: to the target page when [to] is 1, back to the current page when 0. */
    private void settle(final float to) {
        final int target = flipTarget;
        setState(State.SETTLING);
        animator = ValueAnimator.ofFloat(flipProgress, to);
        animator.setDuration((long) (FLIP_DURATION_MS * Math.abs(to - flipProgress)));
        animator.addUpdateListener(animation -> setFlip(target, (Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (to == 1f && isPage(target)) {
                    showPage(target, true);
                } else {
                    setFlip(NO_PAGE, 0f);
                }
                setState(State.IDLE);
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        dragging = false;
        flipTarget = NO_PAGE;
        flipProgress = 0f;
        setState(State.IDLE);
    }

    // ************ Touch ************//

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (state == State.SETTLING) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                if (blockParentTouchesAfterFirstPage && currentPageIndex > 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || state == State.SETTLING) {
            return state == State.SETTLING;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    drag(along(ev));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    release(orientation == Orientation.HORIZONTAL
                            ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private float along(MotionEvent ev) {
        return orientation == Orientation.HORIZONTAL ? ev.getX() - downX : ev.getY() - downY;
    }

    private void checkDragStart(MotionEvent ev) {
        float across = orientation == Orientation.HORIZONTAL ? ev.getY() - downY : ev.getX() - downX;
        float distance = along(ev);
        if (!dragging && adapter != null && Math.abs(distance) > touchSlop && Math.abs(distance) > Math.abs(across)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setState(State.DRAGGING);
        }
    }

    /** A drag towards the start or end (negative) turns to the previous or next page, header or footer. */
    private void drag(float distance) {
        int size = orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
        if (size == 0) {
            return;
        }
        int target = distance < 0 ? currentPageIndex + 1 : currentPageIndex - 1;
        boolean exists = isPage(target) || (target == -1 && headerView != null)
                || (adapter != null && target == adapter.getCount() && footerView != null);
        float progress = Math.min(1f, Math.abs(distance) / size);
        setFlip(exists ? target : NO_PAGE, progress);
        PullListener pull = pullListener(flipTarget);
        if (pull != null) {
            pull.onFlipping(progress);
        }
    }

    private void release(float velocity) {
        dragging = false;
        if (flipTarget == NO_PAGE) {
            setState(State.IDLE);
            return;
        }
        if (!isPage(flipTarget)) {
            PullListener pull = pullListener(flipTarget);
            if (pull != null) {
                pull.onFlipped(flipProgress);
            }
            settle(0f);
            return;
        }
        boolean towardsTarget = (flipTarget > currentPageIndex) == (velocity < 0);
        boolean turnOver = Math.abs(velocity) > minFlingVelocity ? towardsTarget : flipProgress > 0.5f;
        settle(turnOver ? 1f : 0f);
    }

    // ************ Active state and saved state ************//

    /** The whole view was shown or hidden: tells the current page. */
    @Override
    public boolean onActiveChanged(boolean active) {
        if (this.active != active) {
            this.active = active;
            FlipAnimator.INSTANCE.setFlipped(pageView(currentPageIndex), active);
        }
        return active;
    }

    /** Leaving the flipped feed: work for its pages can stop ({@link FlipEvents.Exit}). */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipEvents.INSTANCE.post(FlipEvents.Exit.INSTANCE);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putInt("page", currentPageIndex);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        int page = bundle.getInt("page");
        if (isPage(page)) {
            setCurrentPage(page, false);
        } else {
            restoredPageIndex = page;
        }
    }
}
