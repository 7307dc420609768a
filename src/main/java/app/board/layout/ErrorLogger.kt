/*
 * Rx error consumer that records each throwable as a non-fatal crash, with null for the second
 * argument.
 */
package app.board.layout

import flipboard.util.CrashReporter
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        CrashReporter.recordNonFatal(it, null)
    }
}
