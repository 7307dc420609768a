package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.experiments.RemoteFlags
import com.usebutton.sdk.Button
import flipboard.activities.CommentsActivity
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.toValidItem
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.testing.Screens
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper2
import flipboard.util.SocialActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What a user does with one story of a feed (D3–D7, D10, J7, J8), against the Flap stand-in. */
@RunWith(RobolectricTestRunner::class)
class ItemActionsTest {
    private lateinit var app: FlipboardManager
    private lateinit var section: Section
    private lateinit var feed: SectionActivity

    private fun openSection(user: String = "farah", remoteId: String = "topic/technology") {
        app = StandIn.app()
        assertEquals(null, StandIn.signIn(user))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of(remoteId, remoteId).launch(context, "test")
        feed = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        section = app.user.getSection(remoteId)!!
        StandIn.waitUntil { section.items.isNotEmpty() }
    }

    private fun item(id: String): FeedItem = section.findItem(id)!!

    /** A tap on the story in the feed; the screen it starts. */
    private fun tap(itemId: String): Intent {
        ItemOpener.openFeedItem(item(itemId).toValidItem()!!, section, 0, feed, false, null, "layout")
        return shadowOf(feed).nextStartedActivity
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** What the server's feed of [remoteId] holds now. */
    private fun serverFeed(remoteId: String): List<FeedItem> =
        app.flapNetwork.updateFeed(listOf(remoteId), null, null, emptyMap()).blockingFirst().sections!!.first().items.orEmpty()

    private fun toolbar(root: View): FLToolbar? = when (root) {
        is FLToolbar -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { toolbar(root.getChildAt(it)) }
        else -> null
    }

    /** The comment thread of [itemId], as the feed's comment button opens it. */
    private fun comments(itemId: String): CommentsActivity {
        SocialActions.openComments(item(itemId), section, feed, "layout", false)
        return open(CommentsActivity::class.java, shadowOf(feed).nextStartedActivity)
    }

    private fun replies() = StandIn.server.requestLog.count { "/v1/social/reply" in it }

    @Test
    fun d3_aTapOpensTheStoryByItsType() {
        openSection()
        assertEquals(DetailActivity::class.java.name, tap("item-01").component?.className)
        assertEquals(SectionActivity::class.java.name, tap("item-48").component?.className)
        assertEquals(CommentsActivity::class.java.name, tap("item-41").component?.className)
    }

    @Test
    fun d4_theReaderModeItemOpensTheReaderSheet() {
        openSection()
        AppPrefs.prefs.edit().putBoolean("pref_key_enable_reader_view", true).commit()
        val detail = open(DetailActivity::class.java, tap("item-01"))
        toolbar(detail.window.decorView)!!.menu.performIdentifierAction(R.id.menu_reader_view_mode, 0)
        val sheet = StandIn.waitFor { detail.supportFragmentManager.findFragmentByTag("reader_view") as ReaderBottomSheetDialog? }
        assertTrue(sheet.dialog!!.isShowing)
    }

    @Test
    fun d5_aReportFromTheItemMenuReachesTheServerAndTheStoryLeavesTheFeed() {
        openSection()
        FeedItemMenus.showReportMenu(feed, item("item-02"), section, "layout")
        Screens.tap(Screens.dialogWith("Hateful or offensive").window!!.decorView, "Hateful or offensive")
        Screens.tap(Screens.dialogWith("Why are you reporting this story?").window!!.decorView, "Report")
        StandIn.waitUntil { serverFeed("topic/technology").none { it.id == "item-02" } }
    }

    @Test
    fun d6_shareHandsTheChosenAppThePackageWithTheServersShortLink() {
        openSection()
        val chat = ResolveInfo().apply {
            nonLocalizedLabel = "Chat"
            activityInfo = ActivityInfo().apply { packageName = "com.example.chat"; name = "com.example.chat.Send"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat" } }
        }
        shadowOf(feed.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), chat)
        SocialActions.shareItem(feed, item("item-02"), section, "layout")
        Screens.tap(Screens.dialogWith("Chat").window!!.decorView, "Chat")
        val sent = StandIn.waitFor { shadowOf(feed).nextStartedActivity }
        assertEquals("com.example.chat.Send", sent.component?.className)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://flip.it/"))
    }

    @Test
    fun d7_flippingIntoAMagazineAddsTheStoryToIt() {
        openSection()
        val story = item("item-20")
        StandIn.waitUntil { app.user.allMagazines.any { it.title == "Contact Sheet" } }
        SocialActions.flipOrOpenItem(feed, null, section, story, "layout", null)
        val flip = open(ShareActivity::class.java, shadowOf(feed).nextStartedActivity)
        Screens.tap(flip.window.decorView, "Contact Sheet")
        StandIn.waitUntil { flip.isFinishing }
        assertTrue(serverFeed("flipboard/magazine/mag8").any { it.sourceURL == story.sourceURL })
    }

    @Test
    fun d10_theThreadListsCommentsAndTheUsersOwnIsAddedAndDeleted() {
        openSection()
        val thread = comments("item-01")
        val list = thread.findViewById<RecyclerView>(R.id.comments_list)
        StandIn.waitFor { Screens.find(list, "Great read, thanks for sharing.") }
        thread.findViewById<EditText>(R.id.comments_input).setText("Agreed, a good one")
        Screens.tap(thread.window.decorView, "Send")
        var row: View = StandIn.waitFor { Screens.find(list, "Agreed, a good one") }
        while (row.parent !== list) row = row.parent as View
        row.performLongClick()
        Screens.tap(Screens.dialogWith("Copy").window!!.decorView, "Remove")
        Screens.tap(Screens.dialogWith("Remove this comment?").window!!.decorView, "Remove")
        StandIn.waitUntil { Screens.find(list, "Agreed, a good one") == null }
        val again = comments("item-01").findViewById<RecyclerView>(R.id.comments_list)
        StandIn.waitFor { Screens.find(again, "Great read, thanks for sharing.") }
        assertNull(Screens.find(again, "Agreed, a good one"))
    }

    @Test
    fun j7_theButtonSdkIsConfiguredWhenTheAppStarts() {
        StandIn.app()
        assertEquals(RemoteFlags.flipboardAppId, Button.getApplicationId())
    }

    @Test
    fun j8_theFlipboardAppOpensForASignedInUser() {
        openSection()
        NavigationHelper2.openApp(feed, "single_item_back", "briefing_plus_read_more_on_flipboard")
        val started = shadowOf(feed).nextStartedActivity
        assertEquals("flipboard.activities.LaunchActivityAlias", started.component?.className)
        assertEquals("flipboard.activities.LaunchActivity", feed.packageManager.resolveActivity(started, 0)?.activityInfo?.targetActivity)
    }

    @Test
    fun aFlipTheServerRefusesIsReportedAndTheFlipScreenStays() {
        openSection()
        StandIn.waitUntil { app.user.allMagazines.any { it.title == "Contact Sheet" } }
        // a magazine the user's list still shows, though the user may not flip into it (another's)
        app.user.magazines.add(Magazine().apply { remoteid = "flipboard/magazine/mag1"; magazineTarget = remoteid; title = "Tech Picks"; magazineVisibility = MagazineVisibility.publicMagazine })
        SocialActions.flipOrOpenItem(feed, null, section, item("item-02"), "layout", null)
        val flip = open(ShareActivity::class.java, shadowOf(feed).nextStartedActivity)
        Screens.tap(flip.window.decorView, "Tech Picks")
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == "You can't flip into Tech Picks" }
        assertFalse(flip.isFinishing)
    }

    @Test
    fun anEmptyCommentIsNotSent() {
        openSection()
        val thread = comments("item-01")
        val before = replies()
        thread.findViewById<EditText>(R.id.comments_input).setText("   ")
        Screens.tap(thread.window.decorView, "Send")
        assertEquals(before, replies())
    }

    @Test
    fun aStoryWithoutALinkIsNotSharedAndTheUserIsTold() {
        openSection()
        SocialActions.shareItem(feed, item("item-48"), section, "layout")
        assertEquals(feed.getString(R.string.share_unavailable), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(feed).nextStartedActivity)
    }

    @Test
    fun sharingAStoryOnItsOwnServiceCountsTheUsersShare() {
        openSection()
        val story = item("item-02")
        val shares = story.commentary.shareCount
        SocialActions.shareToService(feed, section, story, "layout")
        StandIn.waitUntil { story.commentary.shareCount == shares + 1 }
    }

    @Test
    fun retweetUnderATweetSharesItAndDoesNotLikeIt() {
        openSection()
        item("item-41").canShare = true
        val thread = comments("item-41")
        val retweet = thread.getString(R.string.social_button_retweet)
        val header = StandIn.waitFor { Screens.find(thread.window.decorView, retweet, partial = true) as TextView? }
        val text = header.text as Spanned
        fun sent(path: String) = StandIn.server.requestLog.count { path in it }
        val (shares, likes) = sent("/v1/social/share") to sent("/v1/social/like")
        text.getSpans(0, text.length, ClickableSpan::class.java).first { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == retweet }.onClick(header)
        StandIn.waitUntil { sent("/v1/social/share") == shares + 1 }
        assertEquals(likes, sent("/v1/social/like"))
    }
}
