package flipboard.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Clears the app's system notifications once the user has seen them in the notifications list. */
object NotificationCanceller {
    @JvmStatic
    fun cancel(context: Context) = NotificationManagerCompat.from(context).cancelAll()
}
