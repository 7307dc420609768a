package flipboard.util

import android.content.Context
import flipboard.app.R
import java.util.concurrent.TimeUnit

/** Times as the app shows them: relative ages ("5 minutes ago" / "5m") and media durations ("03:07"). */
object TimeUtil {

    /** The current wall-clock time in the user's time zone, as seconds since the epoch. */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        return (now + java.util.TimeZone.getDefault().getOffset(now)) / 1000
    }

    /** How long ago [timeMillis] was; [short] gives the compact form used in dense rows. */
    @JvmStatic
    @JvmOverloads
    fun formatTime(context: Context, timeMillis: Long, short: Boolean = false): String {
        val delta = (System.currentTimeMillis() - timeMillis).coerceAtLeast(0)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(delta)
        val hours = TimeUnit.MILLISECONDS.toHours(delta)
        val days = TimeUnit.MILLISECONDS.toDays(delta)
        return when {
            minutes < 1 -> context.getString(R.string.just_now)
            hours < 1 -> if (short) context.getString(R.string.n_m_format, minutes)
                else if (minutes == 1L) context.getString(R.string._1_minute_ago)
                else context.getString(R.string.n_minutes_ago_format, minutes)
            days < 1 -> if (short) context.getString(R.string.n_h_format, hours)
                else if (hours == 1L) context.getString(R.string._1_hour_ago)
                else context.getString(R.string.n_hours_ago_format, hours)
            else -> if (short) context.getString(R.string.n_d_format, days)
                else if (days == 1L) context.getString(R.string.yesterday)
                else context.getString(R.string.n_days_ago_format, days)
        }
    }

    /** A duration in seconds as minutes and seconds, with hours in front when there are any. */
    @JvmStatic
    fun formatDuration(durationSeconds: Long): CharSequence {
        val hours = durationSeconds / 3600
        val minutes = durationSeconds % 3600 / 60
        val seconds = durationSeconds % 60
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds) else String.format("%02d:%02d", minutes, seconds)
    }
}
