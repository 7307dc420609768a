package flipboard.gui

import android.widget.ViewFlipper
import app.resources.ResourceIds
import flipboard.StartRunner
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.testing.Screens
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Explore (C9): the content guide's tabs from the server, opened on the tab a link names; a tile opens its section. */
@RunWith(RobolectricTestRunner::class)
class ExploreTest {

    @Test
    fun contentGuideOpensOnTheNamedTabAndATileOpensItsSection() {
        val home = Screens.home("bruno")
        NavigationHelper.openContentGuide(home, "test")
        val target = shadowOf(home).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, target.component!!.className)

        val context = RuntimeEnvironment.getApplication()
        val explore = StartRunner.start(context, HomeCarouselActivity.createIntent(context, "test", HomeCarouselActivity.CarouselTarget.ContentGuideTarget("magazines")))
        val pages = explore.findViewById<ViewFlipper>(ResourceIds.bottom_nav_ui_view_flipper)
        assertEquals(2, pages.displayedChild)
        val tile = StandIn.waitFor { Screens.find(pages.getChildAt(2), "Lab Notes")?.takeIf { it.isShown } }
        Screens.tap(tile)
        val opened = shadowOf(explore).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("flipboard/magazine/mag3", opened.getStringExtra("extra_section_id"))
    }
}
