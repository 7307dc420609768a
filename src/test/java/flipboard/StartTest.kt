package flipboard

import flipboard.activities.FirstRunActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import org.junit.Assert.assertEquals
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
    }
}
