package flipboard.util

import android.os.SystemClock

/** Times how long a view is seen: when it goes out of sight, its listener hears for how long it was in sight. */
class VisibilityHelper(private val listener: VisibilityListener) {
    private var visibleSince = -1L

    interface VisibilityListener {
        fun onViewTimeElapsed(viewTimeMs: Long) {}

        /** It came into sight. */
        fun onVisible() {}
    }

    fun setVisible(visible: Boolean) {
        if (visible && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.onVisible()
        } else if (!visible && visibleSince >= 0) {
            listener.onViewTimeElapsed(SystemClock.elapsedRealtime() - visibleSince)
            visibleSince = -1
        }
    }
}
