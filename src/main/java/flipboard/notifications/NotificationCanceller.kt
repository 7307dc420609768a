package flipboard.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Takes the app's notifications off the status bar once the user has opened what they announced. */
object NotificationCanceller {

    /** Cancels the notification [id]; without an id (-1), all of the app's notifications. */
    @JvmStatic
    @JvmOverloads
    fun cancel(context: Context, id: Int = -1) {
        val manager = NotificationManagerCompat.from(context)
        if (id == -1) manager.cancelAll() else manager.cancel(id)
    }
}
