package flipboard.gui

import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import app.resources.ResourceIds
import android.content.Context
import flipboard.StartRunner
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.board.BoardActions
import flipboard.gui.board.showCreateMagazineDialog
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.Screens
import flipboard.testing.StandIn
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Boards (F3): sources picked in SelneLixView; settings and the topic sheet, saved with the board's version. */
@RunWith(RobolectricTestRunner::class)
class BoardTest {

    private val api get() = FlipboardManager.instance.flapNetwork
    private fun boardOnServer(boardId: String?) = api.getBoardInfo(boardId).blockingFirst().results.first()

    @Test
    fun aBoardOfSourcesPickedInSelneLixIsRetitledAndItsTopicsSavedWithItsVersion() {
        Screens.newUser("nn_boarder")
        val home = Screens.home("nn_boarder")
        val user = FlipboardManager.instance.user
        for (topic in listOf("Music", "Travel")) user.addSection(user.getOrCreateSection("topic/${topic.lowercase()}", "topic", topic, "flipboard", null, false), false, false, "test", null, null)
        showCreateMagazineDialog(home, false, "test")
        Screens.tap(Screens.dialogWith("Follow specific sources").window!!.decorView, "Follow specific sources")
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        StandIn.waitFor { Screens.editText(create.window.decorView) }.setText("My Sounds")
        Screens.tap(create.window.decorView, "Music")
        Screens.tap(create.window.decorView, "Travel")
        Screens.tap(create.window.decorView, "Create")
        StandIn.waitUntil { create.isFinishing }
        val made = api.fetchBoards().blockingFirst().results.first { it.title == "My Sounds" }
        assertEquals(setOf("topic/music", "topic/travel"), made.subsections.orEmpty().map { it.remoteid }.toSet())

        BoardActions.showEditMenu(home, Section(made), UsageEvent.MethodEventData.overflow_menu, "test")
        Screens.tap(Screens.dialogWith("Edit title").window!!.decorView, "Edit title")
        val edit = Screens.dialogWith("OK")
        StandIn.waitFor { edit.findViewById<EditText>(ResourceIds.edit_text) }.setText("Gadgets")
        Screens.tap(edit.window!!.decorView, "OK")
        StandIn.waitUntil { boardOnServer(made.boardId).title == "Gadgets" }
        val version = boardOnServer(made.boardId).version
        assertEquals(made.version + 1, version)

        // the topic sheet: Music dropped, the board saved with the version it had
        BoardActions.showBoardSheet(home, Section(boardOnServer(made.boardId)), UsageEvent.MethodEventData.personalize, "test")
        val sheet = home.bottomSheet.getChildAt(home.bottomSheet.childCount - 1)
        Screens.tap(sheet, "#MUSIC")
        Screens.tap(sheet, "Done")
        StandIn.waitUntil { boardOnServer(made.boardId).subsections.orEmpty().map { it.remoteid } == listOf("topic/travel") }
        assertEquals(version + 1, boardOnServer(made.boardId).version)
    }

    @Test
    fun boardsThatFailToLoadShowTheFailureOnTheCarouselsLastPage() {
        StandIn.newProcess()
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putBoolean("show_first_launch", false).commit()
        System.setProperty(FlipboardManager.PROP_SERVER_BASEURL, "http://127.0.0.1:9") // no server there
        CoreInitializer.init(context)
        val home = StartRunner.start(context, HomeCarouselActivity.createIntent(context, "test"))
        val carousel = home.findViewById<ViewPager>(ResourceIds.home_carousel_viewpager)
        StandIn.waitUntil { carousel.adapter!!.count == 2 }
        carousel.currentItem = 1
        Screens.tap(StandIn.waitFor { home.findViewById<View>(ResourceIds.loading_failed_action_button)?.takeIf { it.isShown } }) // tries again
        StandIn.waitFor { home.findViewById<View>(ResourceIds.loading_failed_title)?.takeIf { it.isShown } }
    }
}
