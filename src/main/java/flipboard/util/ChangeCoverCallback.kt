/*
 * Handles the server reply to a request to promote an item to a section's cover. In both outcomes
 * it writes a debug line when section-item logging is enabled and records a change_cover section
 * edit.
 */
package flipboard.util

import flipboard.gui.board.logSectionEdit
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class ChangeCoverCallback(private val section: Section, private val method: UsageEvent.MethodEventData, private val navFrom: String) : FlapClient.Callback<Map<String, *>> {

    override fun onSuccess(result: Map<String, *>) {
        if (FeedLogs.sectionItems.isEnabled) {
            FeedLogs.sectionItems.d("item has been successfully promoted to cover: $result")
        }
        // The final argument is 1 here and 0 in onError, so one event type records both success
        // and failure.
        logSectionEdit(section, UsageEvent.EventDataType.change_cover, method, navFrom, 1)
    }

    override fun onError(message: String) {
        if (FeedLogs.sectionItems.isEnabled) {
            FeedLogs.sectionItems.d("promoting to cover has failed: $message")
        }
        logSectionEdit(section, UsageEvent.EventDataType.change_cover, method, navFrom, 0)
    }
}
