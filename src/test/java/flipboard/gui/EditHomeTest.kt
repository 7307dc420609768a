package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.resources.ResourceIds
import flipboard.gui.board.FavoritesReorderItemView
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Edit home (C4): the favourites reordered or removed, kept by the server; past the maximum, the "full" alert. */
@RunWith(RobolectricTestRunner::class)
class EditHomeTest {

    private fun favoritesOnServer() = FlipboardManager.instance.flapNetwork.getFavorites(0, 0).blockingFirst().results.orEmpty().map { it.remoteid }

    private fun userWithFavorites(name: String, ids: List<String>) {
        Screens.newUser(name)
        val user = FlipboardManager.instance.user
        StandIn.await<Any> { done -> FavoritesManager.addFavorites(ids.map { user.getOrCreateSection(it, "topic", null, "flipboard", null, false) }, "test").subscribe({ done(it) }, { done(it) }) }
    }

    /** What ItemTouchHelper tells its callback when the row at [from] is dragged onto the next one and dropped. */
    private fun dragDown(list: RecyclerView, from: Int) {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val dragged = list.findViewHolderForAdapterPosition(from)!!
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG)
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(from + 1)!!)
        callback.clearView(list, dragged)
    }

    @Test
    fun editHomeReordersAndRemovesFavouritesOnTheServer() {
        userWithFavorites("nn_edith", listOf("topic/technology", "topic/design", "topic/science"))
        val home = Screens.home("nn_edith")
        home.findViewById<View>(ResourceIds.home_carousel_header_edit_home).performClick()
        val list = Screens.dialogWith("3 of 10").findViewById<RecyclerView>(ResourceIds.favorites_reorder_recycler_view)
        StandIn.waitUntil { list.findViewHolderForAdapterPosition(3) != null }
        dragDown(list, 1)
        StandIn.waitUntil { favoritesOnServer() == listOf("topic/design", "topic/technology", "topic/science") }

        (list.findViewHolderForAdapterPosition(3)!!.itemView as FavoritesReorderItemView).removeButton.performClick()
        Screens.tap(Screens.dialogWith("Remove from Home").window!!.decorView, "Remove")
        StandIn.waitUntil { favoritesOnServer() == listOf("topic/design", "topic/technology") }
    }

    @Test
    fun aBoardPastTheMaximumShowsTheFullAlert() {
        val topics = listOf("technology", "science", "travel", "food", "design", "photography", "business", "sports", "music", "health")
        userWithFavorites("nn_fuller", topics.map { "topic/$it" })
        val home = Screens.home("nn_fuller")
        val carousel = home.findViewById<ViewPager>(ResourceIds.home_carousel_viewpager)
        StandIn.waitUntil { carousel.adapter!!.count == 12 }
        carousel.currentItem = 11
        val boards = StandIn.waitFor { home.findViewById<RecyclerView>(flipboard.app.R.id.board_creator_boards)?.takeIf { it.childCount > 1 } }
        boards.getChildAt(1).performClick() // a topic (the first tile makes a magazine)
        Screens.dialogWith("Your Home is full")
        StandIn.waitUntil { favoritesOnServer().size == 10 }
    }
}
