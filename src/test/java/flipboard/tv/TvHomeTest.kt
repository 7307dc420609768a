package flipboard.tv

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SettingsActivity
import flipboard.activities.TvVideoActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.testing.Screens
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** G1: the phone home's TV tab, where ThanksManager.shouldShowThanks holds (its settings row), shows the server's TV home. */
@RunWith(RobolectricTestRunner::class)
class TvHomeTest {

    private lateinit var home: HomeCarouselActivity
    private lateinit var list: RecyclerView

    /** [user]'s phone home on its TV tab, once the TV home has rows. */
    private fun openTvTab(user: String) {
        StandIn.app()
        assertEquals(null, StandIn.signIn(user))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, NavigationHelper.createSettingsIntent(RuntimeEnvironment.getApplication(), 0, "pref_key_show_thanks")).setup().get()
        Screens.tap(settings.window.decorView, "Show the Flipboard TV tab")
        home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        list = home.findViewById(R.id.flipboard_tv_home_recyclerview)
        StandIn.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        layOut()
    }

    private fun layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    private fun shown() = StandIn.texts(list)

    /** Taps the TV home's tile whose title is [title]. */
    private fun tap(title: String) {
        Screens.tap(list, title)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tvTabShowsTheNoSubscriptionHomeAndItsItemsPlayOrAreBlocked() {
        openTvTab("farah")
        val texts = shown()
        assertTrue(texts.toString(), texts.containsAll(listOf("Flipboard TV Preview", "Try free", "Trending on TV", "Categories", "Editors' Picks", "Local News", "Publishers", "Video Example TV")))

        tap("Sailing the fjords in winter")
        assertNotNull(home.supportFragmentManager.findFragmentByTag("flipboard_tv_subscription_roadblock"))

        tap("Unboxing the week's oddest gadget")
        assertEquals(TvVideoActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun theFollowingScreenSaysSoWhenNoTvSectionIsFollowed() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("farah"))
        val following = Robolectric.buildActivity(FlipboardTvTocActivity::class.java).setup().get()
        assertNotNull(Screens.find(following.window.decorView, following.getString(R.string.flipboard_tv_following_empty)))
    }
}
