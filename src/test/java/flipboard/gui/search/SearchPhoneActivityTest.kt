package flipboard.gui.search

import android.content.Intent
import flipboard.StartRunner
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchPhoneActivityTest {

    @Test
    fun searchForATopicShowsItFromTheServer() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("bruno"))
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("search_term", "travel")
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get()

        StandIn.waitUntil { StandIn.server.requestLog.any { it.contains("sectionSearch") && it.contains("travel") } }
        val shown = StandIn.waitFor { StartRunner.visibleTexts(activity.window.decorView).takeIf { texts -> texts.any { it.contains("Slow Travel") } } }
        assertTrue(shown.toString(), shown.any { it.contains("TRAVEL", ignoreCase = true) } && shown.any { it.contains("Slow Travel") })
    }
}
