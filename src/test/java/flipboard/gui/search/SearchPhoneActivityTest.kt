package flipboard.gui.search

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchPhoneActivityTest {

    private fun texts(view: View): List<String> = when {
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun searchForATopicShowsItFromTheServer() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("bruno"))
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java).putExtra("search_term", "travel")
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get()

        val shown = StandIn.await<List<String>> { done ->
            Thread {
                while (StandIn.server.requestLog.none { it.contains("sectionSearch") && it.contains("travel") }) Thread.sleep(20)
                Thread.sleep(300)
                done(emptyList())
            }.start()
        }.let { ShadowLooper.idleMainLooper(); texts(activity.window.decorView) }
        assertTrue(shown.toString(), shown.any { it.contains("TRAVEL", ignoreCase = true) } && shown.any { it.contains("Slow Travel") })
    }
}
