/*
 * Holds one shared logger for the home carousel pager's debug output.
 */
package flipboard.gui.board

import flipboard.util.FlipLogger

object HomeCarouselLogs {
    val logger = FlipLogger.getOrCreate("home carousel pager")
}
