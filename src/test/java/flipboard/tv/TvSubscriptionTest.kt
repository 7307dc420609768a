package flipboard.tv

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import flipboard.StartRunner
import flipboard.activities.AccountLoginActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FirstRunActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.activities.FlipboardTvPitchActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.TvVideoActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.FirstRunSection
import flipboard.service.ConfigSettings
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** G2 and the subscription check: the subscribe flow, manage/resubscribe, the pitch and the red dot. */
@RunWith(RobolectricTestRunner::class)
class TvSubscriptionTest {

    private lateinit var homeController: ActivityController<HomeCarouselActivity>
    private val home get() = homeController.get()
    private lateinit var list: RecyclerView

    private fun showThanks() = RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        .edit().putBoolean("pref_key_show_thanks", true).commit()

    /** The phone home where the TV tab is on, for [user] (null: signed out). */
    private fun openHome(user: String?) {
        StandIn.app()
        if (user != null) assertEquals(null, StandIn.signIn(user))
        showThanks()
        homeController = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test")).setup()
    }

    private fun tvTab() = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3)

    /** Opens the TV tab and waits until its home shows [text]. */
    private fun openTvTab(text: String) {
        tvTab().performClick()
        list = home.findViewById(R.id.flipboard_tv_home_recyclerview)
        StandIn.waitUntil {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            text in StandIn.texts(list)
        }
    }

    /** Taps the view under [root] showing [title] (or the nearest clickable view holding it). */
    private fun tap(root: View, title: String) {
        Screens.tap(root, title)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun signedOutCtaSignsInFirstThenOpensTheThanksServiceLoginAndTheTabClearsItsRedDot() {
        openHome(null)
        val dot = tvTab().findViewById<View>(R.id.bottom_nav_view_dot)
        assertEquals(View.VISIBLE, dot.visibility)
        openTvTab("Try free")
        assertEquals(View.GONE, dot.visibility)

        tap(list, "Try free")
        val login = shadowOf(home).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component?.className)
        assertEquals(null, StandIn.signIn("farah"))
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null)
        val thanks = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(ServiceLoginActivity::class.java.name, thanks.component?.className)
        assertEquals("thanks", thanks.getStringExtra("service"))
    }

    @Test
    fun roadblockTryFreeOpensTheThanksServiceLogin() {
        openHome("farah")
        openTvTab("Sailing the fjords in winter")
        tap(list, "Sailing the fjords in winter")
        val roadblock = home.supportFragmentManager.findFragmentByTag("flipboard_tv_subscription_roadblock")!!
        val state = Bundle().also { homeController.saveInstanceState(it) }
        tap(roadblock.requireView(), "Try free")
        assertEquals("thanks", shadowOf(home).nextStartedActivityForResult.intent.getStringExtra("service"))
        // the system brings the roadblock back in a new process, from the state saved while it was shown
        val restored = Robolectric.buildActivity(HomeCarouselActivity::class.java, home.intent).setup(state).get()
        tap(restored.supportFragmentManager.findFragmentByTag("flipboard_tv_subscription_roadblock")!!.requireView(), "Try free")
        assertEquals("thanks", shadowOf(restored).nextStartedActivityForResult.intent.getStringExtra("service"))
    }

    @Test
    fun expiredAccountReadsRestartWhichResubscribesAndManageOpensItsUrl() {
        openHome("emeka")
        StandIn.waitUntil { ConfigSettings.instance.ManageThanksResubscriptionUrl == "https://tv.example/resubscribe" }
        openTvTab("Restart")
        tap(list, "Restart")
        assertEquals("https://tv.example/resubscribe", shadowOf(home).nextStartedActivity.getStringExtra("detail_open_url"))
        home.findViewById<View>(ResourceIds.flipboard_tv_home_settings).performClick()
        val manage = shadowOf(home).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, manage.component?.className)
        assertEquals("https://tv.example/manage", manage.getStringExtra("detail_open_url"))
    }

    @Test
    fun afterTheTestsOwnSubscriptionTheHomeShowsTheSubscribedContentsAndAPremiumItemPlays() {
        StandIn.server.state.setSubscription("1003", "thanks", true)
        try {
            openHome("chen")
            openTvTab("Editors' Picks")
            assertFalse(StandIn.texts(list).contains("Try free"))
            tap(list, "How a telescope mirror is polished")
            val player = shadowOf(home).nextStartedActivity
            assertEquals(TvVideoActivity::class.java.name, player.component?.className)
            assertEquals("https://video.example/v/2.mp4", player.getStringExtra("video_url"))
            assertEquals(null, home.supportFragmentManager.findFragmentByTag("flipboard_tv_subscription_roadblock"))
            tap(list, "Local News")
            assertEquals(FlipboardLocalTvActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        } finally {
            StandIn.server.state.setSubscription("1003", "thanks", false)
        }
    }

    @Test
    fun firstLaunchEndsWithThePitchWhereTheTvTabIsOn() {
        showThanks()
        val picker = StartRunner.launch(true, false, null, null) as FirstRunActivity
        picker.findViewById<View>(ResourceIds.first_launch_flipboard_logo).performClick()
        val grid = picker.findViewById<ViewGroup>(ResourceIds.first_run_categories_grid)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { (it.tag as FirstRunSection).title == "Travel" }.performClick()
        picker.findViewById<View>(ResourceIds.first_run_done_button).performClick()
        val last = StandIn.waitFor { shadowOf(picker).nextStartedActivity }
        // the pitch opens over the new home
        assertEquals(FlipboardTvPitchActivity::class.java.name, last.component?.className)
        assertEquals(TabletTocActivity::class.java.name, shadowOf(picker).nextStartedActivity.component?.className)
    }
}
