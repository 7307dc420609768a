package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.FirstRunActivity

object NavigationHelper {

    /** The first-launch activity. */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, FirstRunActivity::class.java)

    /** The first-launch activity as the start of a new task (the caller finishes itself). */
    @JvmStatic
    fun createLaunchIntent(context: Context): Intent =
        createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
}
