package flipboard.io

import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {

    private fun favorites(change: () -> io.reactivex.Observable<List<Section>>): Any = StandIn.await { done ->
        change().subscribe({ done(it.map { section -> section.remoteId }) }, { done(it) })
    }

    @Test
    fun addedFavoriteIsKeptByTheServerAndRemovingItTakesItOut() {
        val app = StandIn.app()
        FavoritesManager.clearCache() // this device's cache holds another test user's favourites
        assertEquals(null, StandIn.signIn("dana"))
        assertEquals(listOf("topic/food", "topic/travel"), favorites { FavoritesManager.fetchFavorites() })

        val health = app.user.getSection("topic/health")!!
        assertEquals(listOf("topic/food", "topic/travel", "topic/health"), favorites { FavoritesManager.addFavorite(health, "test") })
        val onServer = app.flapNetwork.getFavorites(0, 0).blockingFirst().results.orEmpty().map { it.remoteid }
        assertTrue(onServer.toString(), onServer.contains("topic/health"))

        val added = FavoritesManager.findSection("topic/health")!!
        assertEquals(listOf("topic/food", "topic/travel"), favorites { FavoritesManager.removeFavorite(added, "test") })
    }
}
