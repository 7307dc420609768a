package flipboard.service

import flipboard.model.UserInfo
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlapClientTest {

    /** What a FlapClient call hands to its callback: the result, or the error message. */
    private fun call(start: (FlapClient.Callback<Map<String, Any>>) -> Unit): Any? = StandIn.await { done ->
        start(object : FlapClient.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = done(result)
            override fun onError(message: String) = done(message)
        })
    }

    @Test
    fun createdMagazineIsAmongTheUsersMagazinesAndASecondOneWithItsTitleIsRefused() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("chen"))
        val user = app.user

        val created = call { app.flapClient.createMagazine(user, "Night markets", "Street food after dark", MagazineVisibility.publicMagazine, null, null, it) }
        assertTrue(created.toString(), created is Map<*, *>)
        val magazines = app.flapNetwork.getUserMagazines(user.uid).blockingFirst().magazines.orEmpty()
        assertTrue(magazines.any { it.title == "Night markets" })

        val again = call { app.flapClient.createMagazine(user, "Night markets", null, MagazineVisibility.publicMagazine, null, null, it) }
        assertEquals("You already have a magazine called Night markets", again)
    }

    @Test
    fun editingAMagazineKeepsItsCategory() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("chen"))
        val user = app.user
        call { app.flapClient.createMagazine(user, "Tide pools", null, MagazineVisibility.publicMagazine, "science", null, it) }
        val magazine = app.flapNetwork.getUserMagazines(user.uid).blockingFirst().magazines.orEmpty().first { it.title == "Tide pools" }
        magazine.title = "Tide pools at dawn"
        assertTrue(call { app.flapClient.editMagazine(user, magazine, it) } is Map<*, *>)
        val edited = app.flapNetwork.getUserMagazines(user.uid).blockingFirst().magazines.orEmpty().first { it.remoteid == magazine.remoteid }
        assertEquals(listOf("Tide pools at dawn", "science"), listOf(edited.title, edited.magazineCategory))
    }

    @Test
    fun passwordSignInSendsThePasswordInTheBodyNotInTheUrl() {
        val app = StandIn.app()
        val signedIn = StandIn.await<Any?> { done ->
            app.flapClient.xauthLogin(app.user, app.getConfigService("flipboard"), "chen", "chen-secret", object : FlapClient.LoginCallback() {
                override fun onSuccess(result: UserInfo) = done(result.userid)
                override fun onFailure(errorCode: Int, apiErrorcode: Int, errormessage: String) = done(errormessage)
            })
        }
        assertEquals("1003", signedIn)
        val request = StandIn.server.requestLog.last { "xauthLogin" in it }
        assertTrue(request, "chen-secret" !in request)
    }
}
