/*
 * Puts a false launched_by_flipboard_activity extra on an intent, either through addLaunchExtras
 * or by invoking the object itself.
 */
package flipboard.gui.actionbar

import android.content.Intent

internal object LaunchExtrasSetter : (Intent) -> Unit {

    fun addLaunchExtras(intent: Intent) {
        intent.putExtra("launched_by_flipboard_activity", false)
    }

    override fun invoke(intent: Intent) = addLaunchExtras(intent)
}
