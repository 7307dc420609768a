package flipboard

import flipboard.activities.FirstRunActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, as the start command runs it: LaunchActivity picks the screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchOpensTheFirstLaunchScreen() {
        assertEquals(FirstRunActivity::class.java, StartRunner.launch(false, false, null, null).javaClass)
    }

    @Test
    fun laterLaunchOpensTheHomeCarouselOnAPhone() {
        assertEquals(HomeCarouselActivity::class.java, StartRunner.launch(false, true, "hana", null).javaClass)
    }

    @Test
    fun laterLaunchOpensTheTableOfContentsOnATablet() {
        val toc = StartRunner.launch(true, true, "ivan", null)
        assertEquals(TabletTocActivity::class.java, toc.javaClass)
        // the page after the cover: the signed-in user and the sections he follows on the server
        val texts = StandIn.texts(toc.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Ivan Petrov", "#Music", "#Photography", "#Travel")))
    }
}
