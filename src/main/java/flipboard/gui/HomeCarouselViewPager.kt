package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import app.util.view.Activatable
import flipboard.flip.FlipAnimator
import flipboard.gui.board.CarouselPagerAdapter

/**
 * A view-pager with custom behavior for page transition animations
 */
class HomeCarouselViewPager : ViewPager, Activatable {

    var active: Boolean = false
    // Scroll duration for transition animations
    private var scrollDuration: Int = -1
    private val scrollInterpolator: Interpolator
    private var pendingCallback: (() -> Unit)?
    private var carouselScroller: Scroller? = null

    // Touches are ignored while a page scroll started by scrollToPage is running
    private var touchEnabled: Boolean
    var scrollEnabled: Boolean = true

    /**
     * Constructor for inflaters.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        scrollDuration = -1
        scrollInterpolator = QuintOutInterpolator
        pendingCallback = null
        touchEnabled = true

        // Replace the pager's scroller via reflection to control the scroll duration
        try {
            // If any of the caught errors occurs, the pager keeps its own scroller, duration
            // overrides have no effect, and carouselScroller stays null.
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            val customScroller = CarouselScroller(context, scrollInterpolator)
            scroller.set(this, customScroller)
            carouselScroller = customScroller
        } catch (ex: NoSuchFieldException) {
        } catch (ex: IllegalArgumentException) {
        } catch (ex: IllegalAccessException) {
        }

        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    onScrollIdle()
                }
            }
        })
    }

    private fun onScrollIdle() {
        scrollDuration = -1
        touchEnabled = true
        // Clear before invoking, so a callback that calls scrollToPage keeps its new pending
        // callback.
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke()
    }

    private fun moveToPage(page: Int) {
        setCurrentItem(page)
        // If setCurrentItem starts no scroll, no idle event arrives, so reset here. This check is
        // false when the scroller replacement failed.
        if (carouselScroller?.isFinished == true) {
            onScrollIdle()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false drops the whole gesture while a programmatic scroll runs.
        return if (!touchEnabled) {
            false
        } else super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollEnabled) {
            false
        } else super.onInterceptTouchEvent(ev)

    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollEnabled) {
            false
        } else super.onTouchEvent(ev)

    }

    override fun onActiveChanged(active: Boolean): Boolean {
        this.active = active
        val adapter = getAdapter() as? CarouselPagerAdapter
        if (adapter != null) {
            val currentPage = adapter.getCurrentPage()
            // The last position holds the create-board view rather than a feed page.
            if (currentPage != adapter.getLastPosition()) {
                (adapter.getFeedPageAt(currentPage))?.setVisible(active, true)
            } else {
                FlipAnimator.setFlipped(adapter.getCreateBoardView()?.contentView, active)
            }
        }
        return active
    }

    /**
     * Scrolls to given page over a given duration (in milliseconds).
     * Calls the callback given once the scrolling is complete, or right away if the page is already shown.
     *
     * @param page     Page to scroll to.
     * @param duration Duration for the scrolling in milliseconds.
     * @param delay    The initial delay before animation starts. If it is not more than 0 the page
     *                 is set right away.
     * @param callback Function to be run once scrolling is complete.
     */
    fun scrollToPage(page: Int, duration: Int, delay: Long = 0, callback: (() -> Unit)? = null) {
        // Already on the page: the callback runs at once and touch stays enabled.
        if (currentItem == page) {
            callback?.invoke()
            return
        }

        scrollDuration = duration
        touchEnabled = false
        // Run the previous scroll's callback now, since it is about to be replaced and would
        // otherwise never fire.
        pendingCallback?.invoke()
        pendingCallback = callback

        if (delay > 0) {
            val runnable = object : Runnable {
                override fun run() {
                    moveToPage(page)
                }
            }
            postDelayed(runnable, delay)
        } else {
            moveToPage(page)
        }
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // -1 means no override. It is reset on idle, so user drags and flings keep the default
            // timing.
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }

    /**
     * Quintic ease-out curve.
     */
    private object QuintOutInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            val f = input - 1.0f
            // Example: input 0.5 gives f = -0.5, f^5 = -0.03125, result 0.96875. Inputs 0 and 1
            // map to 0 and 1.
            return f * f * f * f * f + 1.0f
        }
    }

}
