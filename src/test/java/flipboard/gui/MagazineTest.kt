package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.resources.ResourceIds
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.shareSectionLink
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Magazines (F1, F2): made from the "make a magazine" sheet or a topic of the carousel; edited, shared, deleted. */
@RunWith(RobolectricTestRunner::class)
class MagazineTest {

    private val api get() = FlipboardManager.instance.flapNetwork
    private fun favoritesOnServer() = api.getFavorites(0, 0).blockingFirst().results.orEmpty().map { it.remoteid }
    private fun magazinesOnServer() = api.getUserMagazines(FlipboardManager.instance.user.uid).blockingFirst().magazines.orEmpty()

    /** The home's Profile tab, with the tile of the user's magazine [title]. */
    private fun profileTile(home: HomeCarouselActivity, title: String): View {
        home.findViewById<android.view.ViewGroup>(ResourceIds.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        val profile = home.findViewById<ViewFlipper>(ResourceIds.bottom_nav_ui_view_flipper).getChildAt(4)
        return StandIn.waitFor { Screens.find(profile, title) }.parent as View
    }

    /** Opens the edit menu of [title]'s tile and edits its title to [newTitle]: the dialog, for what it shows next. */
    private fun editTitle(home: HomeCarouselActivity, title: String, newTitle: String): android.app.Dialog {
        profileTile(home, title).findViewById<View>(ResourceIds.magazine_tile_options).performClick()
        Screens.tap(Screens.dialogWith("Edit title").window!!.decorView, "Edit title")
        val dialog = Screens.dialogWith("OK")
        StandIn.waitFor { dialog.findViewById<EditText>(ResourceIds.edit_text) }.setText(newTitle)
        Screens.tap(dialog.window!!.decorView, "OK")
        return dialog
    }

    private fun userWithMagazine(name: String, title: String): HomeCarouselActivity {
        Screens.newUser(name)
        StandIn.await<Any?> { done -> FlipboardManager.instance.flapClient.createMagazine(FlipboardManager.instance.user, title, "", flipboard.service.MagazineVisibility.publicMagazine, null, null,
            object : flipboard.service.FlapClient.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) = done(result)
                override fun onError(message: String) = done(message)
            }) }
        return Screens.home(name)
    }

    @Test
    fun aMagazineFromTheSheetAndABoardFromATopicJoinTheMagazinesBoardsAndFavourites() {
        Screens.newUser("nn_maker")
        val home = Screens.home("nn_maker")
        // the carousel's last page: its first tile opens the "make a magazine" sheet, the others are topics
        val carousel = home.findViewById<ViewPager>(ResourceIds.home_carousel_viewpager)
        StandIn.waitUntil { carousel.adapter!!.count == 2 }
        carousel.currentItem = 1
        val boards = StandIn.waitFor { home.findViewById<RecyclerView>(flipboard.app.R.id.board_creator_boards)?.takeIf { it.childCount > 1 } }
        Screens.tap(boards, "Make a magazine")
        Screens.tap(Screens.dialogWith("Collect stories").window!!.decorView, "Collect stories")
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        (StandIn.waitFor { Screens.editText(create.window.decorView) }).setText("Weekend Reads")
        Screens.tap(create.window.decorView, "Create")
        StandIn.waitUntil { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val made = shadowOf(create).resultIntent.getStringExtra("magazine_id")!!
        assertTrue(magazinesOnServer().any { it.title == "Weekend Reads" && it.remoteid == made })
        assertTrue(favoritesOnServer().contains(made))

        carousel.currentItem = carousel.adapter!!.count - 1
        val topicView = StandIn.waitFor { home.findViewById<RecyclerView>(flipboard.app.R.id.board_creator_boards)?.getChildAt(1) }
        val topic = topicView.tag as TopicInfo
        topicView.performClick()
        val board = StandIn.waitFor { api.fetchBoards().blockingFirst().results.firstOrNull { it.rootTopic?.remoteid == topic.remoteid } }
        StandIn.waitUntil { favoritesOnServer().contains(board.remoteid) }
        // the home takes the new favourite, turns to its page and shows its feed
        val shown = StandIn.waitFor { (carousel.adapter as CarouselPagerAdapter).getSectionAt(carousel.currentItem)?.takeIf { it.remoteId == board.remoteid } }
        StandIn.waitUntil { shown.lastUpdateTime > 0 }
    }

    @Test
    fun aMagazineIsRetitledSharedAndDeleted() {
        val home = userWithMagazine("nn_editor", "Old Title")
        editTitle(home, "Old Title", "New Title")
        StandIn.waitUntil { magazinesOnServer().map { it.title } == listOf("New Title") }

        val magazine = magazinesOnServer().first()
        val section = FlipboardManager.instance.user.getOrCreateSection(magazine.remoteid, "magazine", magazine.title, "flipboard", null, false)
        shareSectionLink(home, section, null, "test")
        val chooser = StandIn.waitFor { shadowOf(home).nextStartedActivity }
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("https://flip.it/"))

        profileTile(home, "New Title").findViewById<View>(ResourceIds.magazine_tile_options).performClick()
        Screens.tap(Screens.dialogWith("Edit title").window!!.decorView, "Delete")
        Screens.tap(Screens.dialogWith("Delete?").window!!.decorView, "Delete")
        StandIn.waitUntil { magazinesOnServer().isEmpty() }
    }

    @Test
    fun aMagazineTitleLeftEmptyIsNotSaved() {
        val home = userWithMagazine("nn_blank", "Keep Me")
        editTitle(home, "Keep Me", "")
        editTitle(home, "Keep Me", "Kept")
        StandIn.waitUntil { magazinesOnServer().map { it.title } == listOf("Kept") }
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == home.getString(flipboard.app.R.string.done_button) } // the app has the answer too
        val uid = FlipboardManager.instance.user.uid
        assertEquals("only the titled edit reached the server", 1, StandIn.server.requestLog.count { "editMagazine" in it && "userid=$uid" in it })
    }
}
