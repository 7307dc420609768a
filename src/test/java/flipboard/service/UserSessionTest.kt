package flipboard.service

import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserSessionTest {

    @Test
    fun signInMakesTheSeedUserCurrentWithHerAccountAndFollowedSections() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("alice"))

        val user = app.user
        assertEquals("1001", user.uid)
        assertFalse(user.needsFlipboardLogin())
        val followed = user.sections.map { it.remoteId }
        assertTrue(followed.toString(), followed.containsAll(listOf("topic/technology", "topic/design", "topic/business")))
        // the next start loads the same user
        assertEquals("1001", app.sharedPreferences.getString("uid", null))
    }

    @Test
    fun wrongPasswordIsRefusedAndKeepsTheUserSignedOut() {
        val app = StandIn.app()
        val error = StandIn.signIn("bruno", "not-his-password")

        assertEquals("The username or password you entered is incorrect.", error)
        assertTrue(app.user.needsFlipboardLogin())
        assertEquals("0", app.user.uid)
    }

    @Test
    fun paywalledServiceStaysLockedForAUserWithoutASubscription() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("gus"))
        // the first read of a service's config fetches the server's services.json
        app.getConfigService("thanks")
        StandIn.waitUntil { app.getConfigService("thanks").fromServer }

        assertEquals("needsSubscription", app.user.getSubscriptionStatus("thanks"))
        assertEquals(null, app.user.getSubscriptionStatus("flipboard"))
    }

    @Test
    fun removingTheLastFollowedSectionKeepsItRemovedAtTheNextStart() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("alice"))
        val user = app.user
        for (section in user.sections.filter { it != user.coverStories }) assertTrue(user.removeSection(section))

        assertEquals(listOf(user.coverStories.remoteId), UserSession(user.uid).sections.map { it.remoteId })
    }

    @Test
    fun aChangeMadeOfflineIsStillToBeSentAtTheNextStart() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("alice"))
        val user = app.user
        app.networkManager.pauseNetworking()
        assertTrue(user.removeSection(user.sections.last()))

        assertTrue(UserSession(user.uid).syncNeededTime > 0)
    }
}
