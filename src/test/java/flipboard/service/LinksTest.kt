package flipboard.service

import app.resources.R
import flipboard.StartRunner
import flipboard.activities.SectionActivity
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A2: links from outside the app, as the start command opens them (-Dopen), end on their section. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {

    @Test
    fun aSectionsFlipItLinkOpensTheSection() {
        StandIn.app()
        val link = FlipboardManager.instance.flapNetwork.shortenSection("topic/sports", "Sports", null, null, null).blockingFirst().permalink!!
        val opened = StartRunner.launch(false, true, "hana", link) as SectionActivity
        assertEquals("topic/sports", opened.getSection()!!.remoteId)
    }

    @Test
    fun aMagazinesFlipboardComPageOpensTheMagazine() {
        val section = (StartRunner.launch(false, true, "alice", "https://flipboard.com/@farah/contact-sheet-abc") as SectionActivity).getSection()!!
        StandIn.waitUntil { section.lastUpdateTime > 0 }
        assertEquals("Contact Sheet", section.title)
        assertTrue(section.items.isNotEmpty())
        // a page the server doesn't know ("No such section"): the section says it is empty, rather than loading on
        val unknown = StartRunner.launch(false, true, "alice", "https://flipboard.com/@farah/nothing-here")
        StandIn.waitFor { Screens.find(unknown.window.decorView, unknown.getString(R.string.toc_no_items_error_msg)) }
    }

    @Test
    fun anAuthorizeLinkHandsTheTokensBackOnlyToTheAppItNames() {
        StartRunner.launch(false, true, "alice", "flipboard://authorize?client_id=com.example.reader&redirect_uri=reader%3A%2F%2Fsigned-in")
        Screens.tap(Screens.dialogWith("Allow com.example.reader to use your Flipboard account?").window!!.decorView, "Allow")
        val back = StandIn.waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals("reader", back.data!!.scheme)
        assertEquals("com.example.reader", back.`package`)
    }
}
