package flipboard.gui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the floating views of a feed (ads that float over the list, [Floater]s) in [wrapper] above [recyclerView]:
 * adds them, shows or hides them with the page, gives them the touches that start on them (the list gets the
 * others) and removes them when the feed starts over.
 */
class FloatingViewCoordinator(private val wrapper: ViewGroup, private val recyclerView: RecyclerView) {
    private val floaters = mutableListOf<Floater<out View>>()
    private var touchTarget: View? = null

    fun addFloater(floater: Floater<out View>) {
        val view = floater.getView()
        (view.parent as? ViewGroup)?.removeView(view)
        floaters += floater
        wrapper.addView(view)
    }

    fun clear() {
        floaters.forEach { wrapper.removeView(it.getView()) }
        floaters.clear()
    }

    fun handleVisibility(visible: Boolean) {
        floaters.forEach { it.getView().visibility = if (visible) View.VISIBLE else View.INVISIBLE }
    }

    fun handleTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchTarget = floaters.map { it.getView() }.lastOrNull {
                it.visibility == View.VISIBLE && ev.x >= it.left && ev.x < it.right && ev.y >= it.top && ev.y < it.bottom
            } ?: recyclerView.parent as? View ?: recyclerView
        }
        val target = touchTarget ?: return false
        val event = MotionEvent.obtain(ev)
        event.offsetLocation(wrapper.scrollX - target.left.toFloat(), wrapper.scrollY - target.top.toFloat())
        val handled = target.dispatchTouchEvent(event)
        event.recycle()
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) touchTarget = null
        return handled
    }
}
