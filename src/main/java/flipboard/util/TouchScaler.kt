package flipboard.util

import android.view.MotionEvent
import android.view.View

/** Shrinks [view] to [pressedScale] while it is pressed and springs it back on release, over [durationMs]. */
class TouchScaler(private val view: View, private val pressedScale: Float, private val durationMs: Long) {

    constructor(view: View, pressedScale: Float, durationMs: Int) : this(view, pressedScale, durationMs.toLong())

    fun handleTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> scaleTo(pressedScale)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scaleTo(1f)
        }
    }

    private fun scaleTo(scale: Float) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(durationMs).start()
    }
}
