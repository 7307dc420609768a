package flipboard.toolbox.usage

import flipboard.gui.search.SearchAnalytics
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageEventTest {

    @Test
    fun searchResultsEventReachesTheUsageServerWithTheSignedInUsersUid() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("alice"))
        val before = StandIn.server.state.usageEvents().size

        SearchAnalytics.logReceive("astronomy", "astro", 7, "topic", 1, "search_bar", 1200, 1, null)
        app.usageManager.flush()

        val event = StandIn.waitFor {
            StandIn.server.state.usageEvents().drop(before).firstOrNull { it["event_category"].asString == "search" && it["event_action"].asString == "receive" }
        }
        assertEquals("astronomy", event.getAsJsonObject("event_data")["search_term"].asString)
        assertEquals(app.user.uid, event.getAsJsonObject("properties")["uid"].asString)
    }
}
