/*
 * Error handler that prints the throwable's stack trace to standard error.
 */
package flipboard.gui

import io.reactivex.functions.Consumer

object StackTraceConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
