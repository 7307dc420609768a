package flipboard.gui.people

import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** E4 and A6: a magazine's contributors open from its cover; the owner removes one, with undo, and invites by link. */
@RunWith(RobolectricTestRunner::class)
class ContributorsTest {

    /** Clicks the snackbar action [text] (the snackbar is still sliding in: not shown yet). */
    private fun click(activity: SectionActivity, text: String) = StandIn.waitFor {
        generateSequence(listOf(activity.window.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }.takeIf { it.isNotEmpty() } }
            .flatten().firstOrNull { it is TextView && it.text.toString() == text }
    }.performClick()

    private fun contributors() = StandIn.server.state.section("flipboard/magazine/mag6").getAsJsonArray("contributors").map { it.asString }

    private val id = { name: String -> RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "flipboard.app") }

    /** Julia, the owner, opens her magazine mag6 ([viaLink]: by a showsection link without feedType): its cover's view [name]. */
    private fun openCover(viaLink: Boolean, name: String): Pair<ActivityController<SectionActivity>, View> {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("julia"))
        app.setShowFirstLaunch(false)
        StandIn.waitUntil { app.user.getMagazineByTarget("mag6") != null } // her magazines, fetched at sign-in
        val context = RuntimeEnvironment.getApplication()
        if (viaLink) FlipboardUrlHandler.handleUrl(context, Uri.parse("flipboard://showsection/flipboard%2Fmagazine%2Fmag6"), "test", null)
        else SectionLauncher.of(Section("flipboard/magazine/mag6", "magazine", "Run Club", "flipboard", null, false)).launch(context, "test")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        return controller to StandIn.waitFor(45_000) { Screens.find(controller.get().window.decorView) { it.id == id(name) } } // the cover comes slowly on a busy machine
    }

    /** [openCover], then a tap on the cover's contributors line. */
    private fun openContributors(viaLink: Boolean): Pair<ActivityController<SectionActivity>, ListView> {
        val (controller, info) = openCover(viaLink, "section_cover_contributors_info")
        info.performClick()
        return controller to StandIn.waitFor { Screens.find(controller.get().window.decorView) { it.id == id("magazine_contributors_list") } as ListView? }
    }

    @Test
    fun ownerRemovesAContributorFromTheCoverWithUndo() {
        val (controller, list) = openContributors(false)
        val activity = controller.get()
        val row = { generateSequence(StandIn.waitFor { Screens.find(list) { it is TextView && it.text.toString() == "Alice Moreno" } }) { it.parent as? View }.first { it.parent === list } }
        row()
        assertTrue(StandIn.texts(list).contains("Julia Santos"))

        row().performLongClick()
        click(activity, "Remove")
        click(activity, "Undo")
        controller.pause().resume()
        assertTrue("1001" in contributors())

        row().performLongClick()
        click(activity, "Remove")
        controller.pause()
        StandIn.waitUntil { "1001" !in contributors() }
    }

    /** The cover's invite button attaches a picture of the cover, as a content address the picked app may read. */
    @Test
    fun ownerInvitesFromTheCoverWithAPictureOfIt() {
        val (controller, invite) = openCover(false, "section_cover_invite_contributors")
        val activity = controller.get()
        invite.performClick()
        val chooser = StandIn.waitFor { shadowOf(activity).nextStartedActivity }
        val picture = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", picture.scheme)
        assertTrue(activity.contentResolver.openInputStream(picture)!!.use { it.readBytes().isNotEmpty() })
    }

    /** A6: the owner's invite menu shares the server's invite link; the chooser's callback, InviteContributorReceiver, logs the share. */
    @Test
    fun ownerInvitesByShareLinkFromAMagazineOpenedWithoutFeedType() {
        val usage = LinkedBlockingQueue<String>()
        val endpoint = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        endpoint.createContext("/usage") { usage.add(it.requestBody.readBytes().decodeToString()); it.sendResponseHeaders(200, -1); it.close() }
        endpoint.start()
        try {
            val activity = openContributors(true).first.get()
            val app = FlipboardManager.instance
            app.sharedPreferences.edit().putString("usage_url", "http://127.0.0.1:${endpoint.address.port}/usage").commit()
            Screens.tap(activity.window.decorView, "Invite contributors")
            val chooser = StandIn.waitFor { shadowOf(activity).nextStartedActivity }
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            val invite = Regex("https://flip.it/\\w+").find(text)!!.value
            val token = StandIn.server.state.section("flipboard/magazine/mag6").get("inviteToken").asString
            assertEquals("flipboard://showsection/" + Uri.encode("flipboard/magazine/mag6?inviteToken=$token"), app.flapNetwork.lengthenUrl(invite).blockingFirst().result!!.url)

            val picked = chooser.extras!!.let { extras -> extras.keySet().firstNotNullOf { extras.get(it) as? IntentSender } } // the chooser's callback (its key varies by SDK)
            picked.sendIntent(activity, 0, null, null, null) // an app was picked
            ShadowLooper.idleMainLooper()
            app.usageManager.flush()
            generateSequence { usage.poll(15, TimeUnit.SECONDS) }.first { "invite_contributor" in it && "mag6" in it }
        } finally {
            endpoint.stop(0)
        }
    }
}
