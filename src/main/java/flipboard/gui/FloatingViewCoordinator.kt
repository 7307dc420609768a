package flipboard.gui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.flip.FlipAnimator

/**
 * Keeps the floating views of a feed (ads that float over the list, [Floater]s) in [wrapper] above [recyclerView]:
 * puts each over the row that keeps its place (the [Countable] row counting its index), collapses it as that row
 * scrolls up past the top and then keeps it there, hides it while its row is not reached or the page is not shown
 * (telling it so), gives it the touches that start on it (the list gets the others) and removes them when the feed
 * starts over.
 */
class FloatingViewCoordinator(val wrapper: ViewGroup, private val recyclerView: RecyclerView) {
    private class Floating(val floater: Floater<out View>, val index: Int) {
        /** The top of its row in the list; above or below the list once the row is gone from it. */
        var top = Int.MAX_VALUE
        var shown = false
    }

    private val floaters = mutableListOf<Floating>()
    private var touchTarget: View? = null
    private var visible = false

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = place()
        })
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener { place() }
    }

    fun addFloater(floater: Floater<out View>, index: Int) {
        val view = floater.getView()
        (view.parent as? ViewGroup)?.removeView(view)
        floaters += Floating(floater, index)
        wrapper.addView(view)
        place()
    }

    fun clear() {
        floaters.forEach { wrapper.removeView(it.floater.getView()) }
        floaters.clear()
    }

    fun handleVisibility(visible: Boolean) {
        this.visible = visible
        place()
    }

    private fun place() {
        for (f in floaters) {
            val row = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
                .firstOrNull { (recyclerView.getChildViewHolder(it) as? Countable)?.count() == f.index }
            f.top = row?.top ?: if (f.top <= 0) Int.MIN_VALUE / 2 else Int.MAX_VALUE
            val view = f.floater.getView()
            val collapse = f.floater.getCollapseDistance()
            view.translationY = maxOf(f.top, -collapse).toFloat()
            f.floater.setDragProgress(if (collapse > 0) (-f.top / collapse.toFloat()).coerceIn(0f, 1f) else 0f)
            val shown = visible && f.top < recyclerView.height
            view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
            if (shown != f.shown) {
                f.shown = shown
                FlipAnimator.setFlipped(view, shown)
            }
        }
    }

    fun handleTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchTarget = floaters.map { it.floater.getView() }.lastOrNull {
                it.visibility == View.VISIBLE && ev.x >= it.x && ev.x < it.x + it.width && ev.y >= it.y && ev.y < it.y + it.height
            } ?: recyclerView.parent as? View ?: recyclerView
        }
        val target = touchTarget ?: return false
        val event = MotionEvent.obtain(ev)
        event.offsetLocation(wrapper.scrollX - target.x, wrapper.scrollY - target.y)
        val handled = target.dispatchTouchEvent(event)
        event.recycle()
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) touchTarget = null
        return handled
    }
}
