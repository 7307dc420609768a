package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager
import flipboard.util.FlipLogger

/**
 * Sets up the app's core once, from whichever entry point runs first (the launch activity, a widget,
 * a receiver or a service).
 */
object CoreInitializer {

    @JvmStatic
    fun init(context: Context) {
        flipboard.util.FlipLogger.init(context)
        FlipboardManager.create(context)
        FlipLogger.init(context)
    }
}
