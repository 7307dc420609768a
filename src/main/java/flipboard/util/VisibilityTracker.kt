package flipboard.util

import android.os.SystemClock

/** Times how long something is seen: tells [listener] when it starts being seen and, when that ends, for how long it was. */
class VisibilityTracker(private val listener: VisibilityListener) {
    private var visibleSince = -1L

    fun setUserVisible(visible: Boolean) {
        if (visible && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.bindAdTracking()
        } else if (!visible && visibleSince >= 0) {
            val shownMs = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            listener.onPageLeave(shownMs)
        }
    }

    interface VisibilityListener {
        /** It started being seen. */
        fun bindAdTracking() {}

        /** It is no longer seen, after [timeInfoScreenMs] ms on screen. */
        fun onPageLeave(timeInfoScreenMs: Long)
    }
}
