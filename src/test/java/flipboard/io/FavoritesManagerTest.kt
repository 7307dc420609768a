package flipboard.io

import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {

    private fun favorites(change: () -> io.reactivex.Observable<List<Section>>): List<String> = StandIn.await { done ->
        change().subscribe({ done(it.map { section -> section.remoteId }) }, { done(listOf(it.toString())) })
    }

    @Test
    fun addedFavoriteIsKeptByTheServerAndRemovingItTakesItOut() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("emeka"))
        FavoritesManager.clearCache() // this device's cache may hold another test user's favourites
        assertEquals(listOf("topic/design", "topic/technology"), favorites { FavoritesManager.fetchFavorites() })

        val photography = app.user.getSection("topic/photography")!!
        val added = favorites { FavoritesManager.addFavorite(photography, "test") }
        assertTrue(added.toString(), added.containsAll(listOf("topic/design", "topic/technology", "topic/photography")))
        val onServer = app.flapNetwork.getFavorites(0, 0).blockingFirst().results.orEmpty().map { it.remoteid }
        assertTrue(onServer.toString(), onServer.contains("topic/photography"))

        val removed = favorites { FavoritesManager.removeFavorite(FavoritesManager.findSection("topic/photography")!!, "test") }
        assertFalse(removed.toString(), removed.contains("topic/photography"))
    }
}
