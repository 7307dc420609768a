package flipboard.gui

import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import app.resources.ResourceIds
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone home: the bottom navigation (C2) and its Home tab, the carousel of favourites (C3). */
@RunWith(RobolectricTestRunner::class)
class PhoneHomeTest {

    @Test
    fun tabsOpenTheirPagesTheCurrentOneReloadsAndBackReturnsHome() {
        val home = Screens.home("alice")
        val nav = home.findViewById<ViewGroup>(ResourceIds.bottom_nav_ui_bottom_nav)
        val pages = home.findViewById<ViewFlipper>(ResourceIds.bottom_nav_ui_view_flipper)
        val shown = mapOf(1 to "#Technology", 2 to "MAGAZINES", 3 to "Shared with you", 4 to "Alice Moreno")
        for ((tab, text) in shown) {
            nav.getChildAt(tab).performClick()
            assertEquals(tab, pages.displayedChild)
            StandIn.waitFor { Screens.find(pages.getChildAt(tab), text) }
        }
        home.onBackPressed()
        assertEquals(0, pages.displayedChild)

        val carousel = home.findViewById<ViewPager>(ResourceIds.home_carousel_viewpager)
        StandIn.waitUntil { carousel.adapter!!.count > 2 }
        carousel.currentItem = 2
        nav.getChildAt(0).performClick() // Home again: back to its first page
        assertEquals(0, carousel.currentItem)
    }

    @Test
    fun carouselHasCoverStoriesThenTheFavouritesEachShowingItsFeed() {
        val home = Screens.home("alice")
        val carousel = home.findViewById<ViewPager>(ResourceIds.home_carousel_viewpager)
        val adapter = carousel.adapter as CarouselPagerAdapter
        StandIn.waitUntil { adapter.count == 4 }
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "topic/design"), (0..2).map { adapter.getSectionAt(it)!!.remoteId })
        StandIn.waitFor { Screens.find(home.window.decorView, "COVER STORIES") } // the title strip, with the server's title
        for (page in 0..1) {
            carousel.currentItem = page
            val section = adapter.getSectionAt(page)!!
            StandIn.waitUntil { section.items.isNotEmpty() }
            StandIn.waitFor { section.items.firstNotNullOfOrNull { item -> item.title?.let { Screens.find(carousel, it) } } }
        }
    }
}
