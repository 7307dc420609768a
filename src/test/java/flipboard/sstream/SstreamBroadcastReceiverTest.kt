package flipboard.sstream

import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Samsung's news stream hands the app its signed-in user and chosen categories (A4). */
@RunWith(RobolectricTestRunner::class)
class SstreamBroadcastReceiverTest {

    private fun broadcast(token: String, vararg categories: String) {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("sstream.app.broadcast.SYNC_USER_CHANGE").setPackage(app.packageName)
            .putExtra("tuuid", "stream-tuuid").putExtra("oauth_token", token).putExtra("logged_in_to_service", "flipboard")
            .putExtra("sync_categories", true).putStringArrayListExtra("news_stream_categories", arrayListOf(*categories)))
    }

    @Test
    fun theStreamsUserIsSignedInWithItsAccountAndCategorySections() {
        // a Samsung user whose Flipboard account the stream signed in with
        val uid = StandIn.app().flapNetwork.connectWithSsoToken("samsung", "samsung-token-stream", null, null).blockingFirst().userid
        broadcast("samsung-token-stream", "Travel", "Food")
        val user = StandIn.waitFor { FlipboardManager.instance.user.takeIf { it.uid == uid } }
        // the account's section and the starter sections of the chosen categories
        StandIn.waitUntil { listOf(uid, "topic/travel", "topic/food").all { user.getSection(it) != null } }
    }

    @Test
    fun aTokenTheServerCantConvertChangesNothing() {
        StandIn.app()
        broadcast("no-such-token", "Travel")
        StandIn.waitUntil { StandIn.server.requestLog.any { "convertToken" in it && "no-such-token" in it } }
        repeat(30) { Thread.sleep(10); ShadowLooper.idleMainLooper() } // the answer comes back
        val user = FlipboardManager.instance.user
        assertEquals("0", user.uid)
        assertNull(user.getSection("topic/travel"))
    }
}
