/*
 * A ViewPager that shows card sections and moves between them on its own: setCardSections pads the
 * list with a copy of the last card in front and the first card at the end, and currentPosition
 * starts at 1, the first real card. Auto-scroll starts two seconds after attach, stops on detach
 * or touch, and resumes five seconds after release. Reflection swaps in a scroller that slows page
 * animations.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.CardAdapter
import flipboard.model.ConfigSection

class CardPager(context: Context) : ViewPager(context) {

    internal var cardCount: Int = 0
        private set
    /**
     * Index 1 because index 0 holds the copy of the last card.
     */
    internal var currentPosition = 1

    /**
     * Automatically change the position every so often.
     */
    private val autoScrollRunnable: AutoScrollRunnable

    init {
        autoScrollRunnable = AutoScrollRunnable(this)
        addOnPageChangeListener(CardPageChangeListener(this))

        try {
            val viewPager = ViewPager::class.java
            // If these private fields are missing, the exceptions are printed and the default
            // scroller stays.
            val scroller = viewPager.getDeclaredField("mScroller")
            scroller.isAccessible = true
            val interpolator = viewPager.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            val fixedSpeedScroller = FixedSpeedScroller(
                context,
                interpolator.get(null) as Interpolator
            )
            // Each page scroll runs three times its requested duration, so a 200 ms scroll takes
            // 600 ms.
            fixedSpeedScroller.scaleFactor = 3.0
            scroller.set(this, fixedSpeedScroller)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startAutoScroll(2000)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> stopAutoScroll()
            // Release waits longer than attach before resuming, so the user can read the card they
            // moved to.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000)
        }

        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        val pagerCardSections = ArrayList<ConfigSection>()
        // Needs at least one section, since an empty list fails at index -1; [A, B, C] becomes [C,
        // A, B, C, A].
        pagerCardSections.add(cardSections[cardSections.size - 1])
        pagerCardSections.addAll(cardSections)
        pagerCardSections.add(cardSections[0])
        val adapter = CardAdapter(context, pagerCardSections)
        setAdapter(adapter)
        cardCount = adapter.count
    }

    fun startAutoScroll(delayMillis: Long) {
        // Clearing first stops repeated calls from queueing two runnables.
        stopAutoScroll()
        // Before sections are set, cardCount is 0 and nothing is scheduled.
        if (cardCount > 0) {
            setCurrentItem(currentPosition)
            postDelayed(autoScrollRunnable, delayMillis)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    private class FixedSpeedScroller(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {

        var scaleFactor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * scaleFactor).toInt())
        }
    }

    companion object
}
