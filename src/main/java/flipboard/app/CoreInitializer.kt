package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Sets up the app's core once, from whichever entry point runs first (the launch activity, a widget,
 * a receiver or a service).
 */
object CoreInitializer {

    @JvmStatic
    fun init(context: Context) {
        flipboard.util.FlipLogger.init(context)
        FlipboardManager.create(context)
    }
}
