/*
 * Hosts a transparent GLSurfaceView in which a PageRenderer draws page-flip animations, and turns
 * touch drags into flips for subclasses that supply the pages and views. Touches enter through
 * onInterceptTouchEvent and onTouchEvent. checkSwipe starts a flip once movement along the flip
 * axis passes the touch slop. prepareFlip then sets the starting angle, pivot offset and edge
 * flag, and updateFlip turns each later position into an angle on the active FlipPage and releases
 * it with a velocity. prepareFlip must run before updateFlip because angle, velocity, offset,
 * remainder, flipDirection and atEdge are shared by both for one gesture. runningFlips counts
 * outstanding flips, and onPageDone calls finishFlip when that count reaches zero.
 */
package flipboard.app.flip;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import app.util.MathUtil;
import app.util.ScreenUtil;
import flipboard.app.flip.FlipEvents.Direction;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlipView2 extends FrameLayout {
    protected GLSurfaceView glView;
    protected PageRenderer renderer;

    public int flipScale;

    // ************ State ************//
    protected int currentIndex;

    /**
     * Selects the Y axis (true) or X axis for touch position, drag distance and the half-size used
     * as the pivot centre.
     */
    protected final boolean vertical;
    /**
     * A drag must exceed this platform slop along the flip axis to start a flip, and three times
     * it is the cancel distance on the other axis.
     */
    protected final int touchSlop;
    protected float downX;
    protected float downY;

    /**
     * Page angle in radians: prepareFlip starts it at PI for NEXT and 0 for PREVIOUS, and dragging
     * moves it toward the other end.
     */
    protected float angle;
    protected float velocity;
    protected float previousAngle;

    /**
     * Pivot distance from the view centre; its magnitude is at least a quarter of the view's
     * length along the flip axis, and remainder holds how far the touch sat inside that minimum.
     */
    protected float offset;
    protected float remainder;
    /**
     * Last touch offset from centre; an event at the same offset skips the angle update.
     */
    private float lastPosition;

    /**
     * Copied into the page's cachedIndex each time a flip is prepared.
     */
    protected int savedValue;
    protected Direction flipDirection;
    /**
     * True when flipping NEXT from the last page or PREVIOUS from the first; it turns on damping,
     * angle bounds and the refresh triggers.
     */
    protected boolean atEdge;

    /**
     * Cleared by prepareFlip; while false, onTouchEvent sends every event straight to updateFlip.
     */
    protected boolean idle = true;
    /**
     * Set by a long press or a cross-axis cancel, and cleared only by the next ACTION_DOWN in
     * checkSwipe.
     */
    protected boolean ignoreTouch;
    private final GestureDetector gestureDetector;

    // Allow blocking of refresh.
    protected boolean flipToRefresh = true;

    /**
     * Atomic because onPageDone posts its decrement to another thread while prepareFlip increments
     * it.
     */
    protected AtomicInteger runningFlips = new AtomicInteger();
    protected long lastFlipTime;
    protected int viewWidth, viewHeight;
    /**
     * Set on resume; checkIdle ignores calls made within 350 ms after it.
     */
    protected long flipStartTime;
    protected boolean paused;

    public FlipView2(Context context, boolean vertical, Drawable front, Drawable back) {
        super(context);
        this.vertical = vertical;
        // FlipHelper is initialised before any view or renderer is built.
        FlipHelper.init();

        // Reporting non-opaque, with an RGBA8888 config, a translucent surface and top Z order,
        // lets content under the unflipped parts show through.
        glView = new GLSurfaceView(context) {
            @Override
            public boolean isOpaque() {
                return false;
            }
        };
        // 8 bits per colour and alpha channel, a 16-bit depth buffer and no stencil.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setZOrderOnTop(true);
        addView(glView);

        renderer = new PageRenderer(this, context, vertical, front, back);
        glView.setRenderer(renderer);
        renderer.setTextureCount(getDesiredNumberOfTextures());
        // Frames are drawn only on requestRender, so each release in updateFlip must request one.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        currentIndex = 0;

        flipScale = 1;

        // A long press marks the gesture ignored, and updateFlip then releases any page being
        // dragged.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                ignoreTouch = true;
            }
        });
    }

    public abstract View getCurrentView();

    public abstract int getNumberOfPages();

    public abstract void onFlip(Direction direction);

    public abstract void notifyFlip(Direction flipNext);

    protected abstract View getNextView();

    protected abstract View getPreviousView();

    protected abstract void onIdle();

    // ************ Rendering ************//
    private void pauseRendering() {
        // Stops the GL thread, turns rendering off, frees textures and marks pages not ready; the
        // trace is ended even if a step throws.
        glView.onPause();
        renderer.beginTrace("onPause");
        try {
            renderer.setRendering(false);
            renderer.releaseTextures();
            int left = -1;
            if (renderer.getPageCount() > 0) {
                for (int i = left; i < renderer.getPageCount(); i++) {
                    renderer.getPage(i).setReady(false);
                }
            }
        } finally {
            renderer.endTrace();
        }
    }

    private void resumeRendering() {
        // Resumes the GL thread, prepares the renderer and marks every page idle again.
        glView.onResume();
        renderer.beginTrace("onResume");
        renderer.prepare();
        try {
            int left = 0;
            for (int i = left; i < renderer.getPageCount(); i++) {
                renderer.getPage(i).idle = true;
            }
        } finally {
            renderer.endTrace();
        }
    }

    // ************ Flipping ************//
    protected FlipPage startFlip(final Direction direction, float x, float y) {
        return prepareFlip(direction, x, y, false);
    }

    protected void updateFlip(final MotionEvent e) {
        FlipPage page = null;
        renderer.beginTrace("onTouchEvent");
        try {
            // NEXT drags the current page; PREVIOUS drags the page before it back over.
            if (flipDirection == Direction.NEXT) {
                page = renderer.getPage(currentIndex);
            } else {
                page = renderer.getPage(currentIndex - 1);
            }
        } finally {
            renderer.endTrace();
        }
        if (page == null) {
            Log.w("Flipping", "No valid page in onTouchEvent, this is probably a bug.");
            return;
        }

        final boolean ignoreUpdate;
        final float newAngle;
        if (e.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == e.getAction() || MotionEvent.ACTION_UP == e.getAction()) {
            page.setReady(true);
            final float pos = getTouchOffset(e);
            ignoreUpdate = (lastPosition == pos);
            if (!ignoreUpdate) {
                lastPosition = pos;
                // Maps the touch to an angle with acos of a ratio clamped to [-1, 1]. For example,
                // with width 800 and a NEXT start at x=700, offset is 300 and remainder 0. At
                // x=700 (pos 300) the ratio is -1, giving PI; at x=400 it is 0, giving PI/2; at
                // x=100 it is 1, giving 0.
                newAngle = (float) (Math.acos(MathUtil.clamp((flipDirection == Direction.NEXT ? (offset - pos + remainder - Math.abs(offset))
                        : (offset - pos + remainder + Math.abs(offset))) / Math.abs(offset), -1, 1)));
            } else {
                newAngle = 0;
            }
        } else {
            ignoreUpdate = false;
            newAngle = 0;
        }

        if (!ignoreUpdate && (MotionEvent.ACTION_MOVE == e.getAction() || MotionEvent.ACTION_UP == e.getAction())) {
            // Raw angle change plus a tenth of the previous velocity, which smooths jittery moves.
            velocity = newAngle - previousAngle + velocity / 10.0f;
            // At an edge the step is divided by a factor that depends on the current angle, making
            // the page resist the drag.
            if (atEdge) {
                velocity /= (flipDirection == Direction.PREVIOUS ? (1.1f * angle + 1) : (float) (4.455751918948772 - angle));
            }
            angle += velocity;
            // At an edge the angle is held by fixed bounds, so the page only lifts part way.
            if (atEdge) {
                if (flipDirection == Direction.NEXT) {
                    angle = (float) Math.max(angle, 1.7453292519943295);
                } else {
                    angle = (float) Math.min(angle, 1.427996660722633);
                }
            }
            page.setAngle(angle);
            previousAngle = newAngle;
        }

        // A long press, lift or cancel releases the page to animate on its own from the current
        // velocity.
        if (ignoreTouch || e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            if (atEdge) {
                if (flipDirection == Direction.NEXT) {
                    // A positive velocity sends a NEXT page back toward PI, so an edge page always
                    // springs back; refresh fires only when the drag passed the trigger angle.
                    velocity = 0.1f;
                    if (renderer.getConfig().nextRefreshEnabled && angle < NextRefreshTrigger.angle) {
                        onRefreshNext();
                    }
                } else {
                    velocity = -0.1f;
                    if (flipToRefresh && angle > PreviousRefreshTrigger.angle) {
                        onRefreshPrevious();
                    }
                }
            }
            // A zero velocity on release gets a small push toward completing the flip: negative
            // for NEXT (toward 0), positive for PREVIOUS.
            if ((velocity == 0) && !atEdge) {
                velocity = (flipDirection == Direction.NEXT ? -0.006f : 0.006f);
            }
            page.startFlip(flipDirection, true, velocity);
            page.setReady(false);
            glView.requestRender();
        }
    }

    /**
     * 检查用户是否刚刚滑动了电子杂志
     */
    protected boolean checkSwipe(final MotionEvent e) {
        SystemClock.elapsedRealtime();
        // A new gesture clears any cancel left from the previous one.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            ignoreTouch = false;
        }
        if (ignoreTouch) {
            return false;
        }
        final int action = e.getAction() & MotionEvent.ACTION_MASK;
        FlipPage page = renderer.getPage(currentIndex);
        // Without a current page, or with more than one pointer, no swipe starts.
        if (page == null
                || e.getPointerCount() > 1) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                downX = e.getX();
                lastPosition = getTouchOffset(e);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!canFlip() && runningFlips.get() > 0) {
                    return false;
                }
                final float distance;
                final float distanceHiddenAxis;
                // Distance is positive when the finger moves toward smaller coordinates (left or
                // up), which means NEXT.
                if (vertical) {
                    distance = downY - e.getY();
                    distanceHiddenAxis = Math.abs(downX - e.getX());
                } else {
                    distance = downX - e.getX();
                    distanceHiddenAxis = Math.abs(downY - e.getY());
                }
                /*
                 * 当在隐藏轴上移动得足够远，而且其移动距离大于在翻页轴上的
                 * 移动距离时，取消这个滑动手势。
                 */
                if (distanceHiddenAxis > getCancelDistance()
                        && distanceHiddenAxis > Math.abs(distance)) {
                    ignoreTouch = true;
                    return false;
                }
                // Returning true lets onInterceptTouchEvent take the gesture from child views.
                if (distance > touchSlop) {
                    getNextView();
                    FlipPage nextPage = startFlip(Direction.NEXT, e.getX(), e.getY());
                    if (nextPage != null) {
                        updateFlip(e);
                    }
                    return true;
                } else if (distance < -touchSlop) {
                    getPreviousView();
                    FlipPage nextPage = startFlip(Direction.PREVIOUS, e.getX(), e.getY());
                    if (nextPage != null) {
                        updateFlip(e);
                    }
                    return true;
                }
                // Tracks position while still under the slop, so the first flip update measures
                // from the latest point.
                lastPosition = getTouchOffset(e);
            }
            break;
        }
        return false;
    }

    public void pauseView() {
        glView.onPause();
    }

    protected void finishFlip() {
        FlipHelper.flipFinished(this);
    }

    /**
     * 翻页判断操作
     */
    protected boolean canFlip() {
        return true;
    }

    /**
     * flipboardView滑动时，可以触发 Refresh PreviousPage 的事件
     */
    protected void onRefreshPrevious() {
    }

    /**
     * 类似 onRefreshPrevious（）！
     */
    protected void onRefreshNext() {
    }

    protected int getCancelDistance() {
        return 3 * touchSlop;
    }

    /**
     * 获取当前 FlipView 的Index索引
     */
    public int getCurrentViewIndex() {
        return currentIndex;
    }

    /**
     * 返回最近一次开始翻页的时间。
     */
    public long getLastFlipTime() {
        return lastFlipTime;
    }

    public PageRenderer getRenderer() {
        return renderer;
    }

    /**
     * 生成指定页的页面数据。
     */
    public abstract PageBitmap createPage(int page);

    /**
     * 返回正在进行的翻页数量。
     */
    public int getRunningFlips() {
        return runningFlips.get();
    }

    // ************ Lifecycle ************//
    public void pause() {
        paused = true;
        pauseRendering();
    }

    public void resume() {
        paused = false;
        flipStartTime = System.currentTimeMillis();
        resumeRendering();
        // The 350 ms delay matches the window in checkIdle, so this call passes its time check.
        ScreenUtil.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkIdle();
            }
        }, 350);
    }

    // ************ Utilities ************//
    public void checkIdle() {
        // Calls within 350 ms of flipStartTime are dropped; otherwise onIdle is posted to run
        // through ScreenUtil.
        if (System.currentTimeMillis() < flipStartTime + 350) {
            return;
        }
        ScreenUtil.post(new Runnable() {
            @Override
            public void run() {
                onIdle();
            }
        });
    }

    protected final boolean isBusy() {
        // Busy means more than three flips are outstanding.
        return runningFlips.get() > 3;
    }

    // ************ Hooks ************//
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent e) {
        // The detector sees events on both paths so a long press is noticed before and after
        // interception.
        gestureDetector.onTouchEvent(e);
        return checkSwipe(e);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            int w = right - left;
            int h = bottom - top;
            glView.layout(0, 0, w, h);
            viewWidth = w;
            viewHeight = h;
        }
        // Pages are rebuilt only when the size changed and the view is not paused.
        if (!paused && changed) {
            renderer.initPages();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // During a flip, events go to updateFlip; otherwise checkSwipe may start one. The view
        // returns false only for a cancelled gesture and keeps every other gesture.
        if (!ignoreTouch && !idle) {
            updateFlip(e);
        } else if (!checkSwipe(e)) {
            if (ignoreTouch) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    public void setShouldHaveFlipToRefresh(boolean should) {
        flipToRefresh = should;
    }

    /**
     * Read once in the constructor for the renderer's texture count; subclasses may override it.
     */
    protected int getDesiredNumberOfTextures() {
        return 4;
    }

    /**
     * With fromRenderer true, the page is taken from the renderer as is, without loading bitmaps
     * through getPage.
     */
    protected FlipPage prepareFlip(final Direction direction, float x, float y, boolean fromRenderer) {

        FlipHelper.flipStarted(this, direction);
        final int viewCurrent;
        final int viewFuture;
        switch (direction) {
            case NEXT:
                viewCurrent = currentIndex;
                viewFuture = currentIndex + 1;
                atEdge = currentIndex == getNumberOfPages() - 1;
                previousAngle = (float) Math.PI;
                angle = (float) Math.PI;
                velocity = 0;
                break;
            case PREVIOUS:
                viewCurrent = currentIndex - 1;
                viewFuture = currentIndex;
                atEdge = currentIndex == 0;
                previousAngle = 0;
                angle = 0;
                velocity = 0;
                break;
            default:
                viewCurrent = -1;
                viewFuture = -1;
        }

        if (atEdge) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        final FlipPage pageCurrent;
        if (!fromRenderer) {
            // The future page is fetched only so its bitmap is loaded before it is revealed.
            pageCurrent = getPage(viewCurrent);
            getPage(viewFuture);
        } else {
            pageCurrent = renderer.getPage(viewCurrent);
        }
        if (pageCurrent == null) {
            // A null return makes checkSwipe skip updateFlip.
            return null;
        }
        renderer.setRendering(true);

        final int idx = savedValue;
        idle = false;
        final float pos, half;
        if (vertical) {
            // Integer division: a height of 801 gives a half of 400.
            half = viewHeight / 2;
            pos = y;
        } else {
            half = viewWidth / 2;
            pos = x;
        }
        // For example, with width 800, x=500 gives clamped 100, offset 200 and remainder -100,
        // while x=50 gives clamped -350, offset -350 and remainder 0.
        final float clamped = MathUtil.clamp(pos - half, -half, half);
        if (clamped >= 0) {
            offset = Math.max(clamped, half / 2);
        } else {
            offset = Math.min(clamped, half / -2);
        }
        remainder = clamped - offset;
        flipDirection = direction;
        lastFlipTime = System.currentTimeMillis();
        // The count rises only when a page first receives content, and onPageDone undoes it.
        if (!pageCurrent.hasContent) {
            runningFlips.incrementAndGet();
            pageCurrent.hasContent = true;
        }
        pageCurrent.setReady(true);
        pageCurrent.drawCount = 0;
        pageCurrent.cachedIndex = idx;
        pageCurrent.dirty = false;
        pageCurrent.setAngle(angle);
        return pageCurrent;
    }

    public boolean isVertical() {
        return vertical;
    }

    protected void recyclePage(int position) {
    }

    protected boolean isPageValid(FlipPage page, int position) {
        // Valid means inside [0, page count) and idle.
        return (position >= 0 && position < getNumberOfPages() && page.idle);
    }

    public void onPageDone(final FlipPage page) {
        ScreenUtil.post(new Runnable() {
            @Override
            public void run() {
                // The decrement runs through ScreenUtil.post, and the flip is reported finished
                // when the last running flip ends.
                if (runningFlips.decrementAndGet() == 0) {
                    finishFlip();
                }
            }
        });
        // Rendering stays on if the page reversed direction.
        if (!page.directionChanged) {
            renderer.setRendering(false);
        }
        checkIdle();
    }

    public void setIdle(boolean idle) {
        this.idle = true;
    }

    protected FlipPage getPage(final int idx) {
        FlipPage page = renderer.getPage(idx);
        // Only valid pages that do not share buffers are refilled, and recyclePage runs after a
        // new bitmap is set.
        if (page != null && !page.sharedBuffers) {
            if (isPageValid(page, idx)) {
                PageBitmap pd = createPage(idx);
                if (pd != null) {
                    page.setBitmap(pd);
                    recyclePage(idx);
                }
            }
        }
        return page;
    }

    float getTouchOffset(final MotionEvent e) {
        final float half, pos;
        if (vertical) {
            half = viewHeight / 2;
            pos = e.getY();
        } else {
            half = viewWidth / 2;
            pos = e.getX();
        }
        // Signed distance from the centre, negative on the left or top half.
        return pos - half;
    }
}
