package flipboard.gui.people

import android.net.Uri
import android.view.View
import flipboard.activities.FirstRunActivity
import flipboard.activities.SectionActivity
import flipboard.gui.PrivateMagazineAcceptCoverView
import flipboard.service.FlipboardUrlHandler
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

/** E5: a magazine's invite link opens the accept sheet; accepting makes the user a contributor on the server. */
@RunWith(RobolectricTestRunner::class)
class InviteTest {

    private fun openInvite(magazine: String, token: String): SectionActivity {
        val context = RuntimeEnvironment.getApplication()
        FlipboardUrlHandler.handleUrl(context, Uri.parse("flipboard://showsection/" + Uri.encode("flipboard/magazine/$magazine?inviteToken=$token") + "?private=true"), "test", null)
        return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
    }

    private fun contributors(magazine: String) = StandIn.server.state.section("flipboard/magazine/$magazine").getAsJsonArray("contributors").map { it.asString }

    @Test
    fun acceptingAnInviteMakesTheUserAContributor() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("bruno"))
        app.setShowFirstLaunch(false)
        val activity = openInvite("mag10", "invite-mag10")
        val sheet = StandIn.waitFor { activity.bottomSheet.sheetView as? PrivateMagazineAcceptCoverView }
        assertTrue(StandIn.texts(sheet).containsAll(listOf("Reading Later", "Contribute to this magazine?")))

        sheet.findViewById<View>(app.resources.getIdentifier("edu_sheet_action_primary", "id", "flipboard.app")).performClick()
        StandIn.waitUntil { activity.bottomSheet.sheetView == null }
        assertTrue(app.user.uid in contributors("mag10"))
    }

    @Test
    fun anInviteTheServerRefusesSaysSoAndJoinsNothing() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("chen"))
        app.setShowFirstLaunch(false)
        val activity = openInvite("mag10", "expired-token")
        val sheet = StandIn.waitFor { activity.bottomSheet.sheetView as? PrivateMagazineAcceptCoverView }
        sheet.findViewById<View>(app.resources.getIdentifier("edu_sheet_action_primary", "id", "flipboard.app")).performClick()
        StandIn.waitFor { activity.supportFragmentManager.findFragmentByTag("accept_invite") }
        assertFalse(app.user.uid in contributors("mag10"))
    }

    @Test
    fun aSignedOutUserIsSentToSignInFirst() {
        StandIn.app()
        val activity = openInvite("mag10", "invite-mag10")
        val next = StandIn.waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(FirstRunActivity::class.java.name, next.component?.className) // the first run, which ends with an account
        assertTrue(next.getBooleanExtra("extra_show_invite_dialog", false))
    }
}
