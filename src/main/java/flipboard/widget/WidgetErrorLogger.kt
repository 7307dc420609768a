/*
 * Writes a debug line when the widget image stream reports an error, only when the widget logger
 * is enabled; the error itself is not logged.
 */
package flipboard.widget

import android.util.Log
import flipboard.util.FlipLogger
import io.reactivex.functions.Consumer

object WidgetErrorLogger : Consumer<Throwable> {
    override fun accept(err: Throwable) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name, "widget image onError")
        }
    }
}
