package flipboard.settings

import android.app.Activity
import android.preference.Preference
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import flipboard.StartRunner
import flipboard.activities.ConnectSocialActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SettingsActivity
import flipboard.model.ConfigService
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** The accounts list (B4), opened from the settings, and the service sign-in (ServiceLoginActivity) it starts. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    /** The browser's part: [url] goes to the page's client first (as a tapped link or a redirect does), else it is fetched; null when the client took it. */
    private fun open(web: WebView, url: String): String? {
        if (shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)) return null
        val http = URL(url).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        val redirect = http.getHeaderField("Location")
        return if (redirect != null) open(web, redirect) else http.inputStream.reader().readText()
    }

    /** Shows the sign-in page of [login] and taps its link [text]; returns the page. */
    private fun tapOnPage(login: ServiceLoginActivity, text: String): String {
        val web = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val page = open(web, shadowOf(web).lastLoadedUrl)!!
        val href = Regex("href=\"([^\"]+)\">$text<").find(page)!!.groupValues[1]
        assertEquals(null, open(web, URI(shadowOf(web).lastLoadedUrl).resolve(href).toString()))
        return page
    }

    @Test
    fun connectingYouTubeTakesItsAccountAndOpensItsSection() {
        val uid = Screens.newUser("yusuf")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            NavigationHelper.createSettingsIntent(RuntimeEnvironment.getApplication(), 0, null)).setup().get()
        val prefs = settings.findViewById<ListView>(android.R.id.list)
        prefs.performItemClick(null, (0 until prefs.adapter.count).first { (prefs.adapter.getItem(it) as? Preference)?.key == "pref_key_accounts" }, 0)
        val accounts = Robolectric.buildActivity(ConnectSocialActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        val list = accounts.supportFragmentManager.fragments.first().view as ListView
        StandIn.waitUntil { StandIn.texts(list).contains("Add account") }
        assertFalse(StandIn.texts(list).contains("Your accounts"))
        val youtube = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ConfigService)?.id == "youtube" }
        list.performItemClick(null, youtube, 0)
        val started = shadowOf(accounts).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, started.component?.className)
        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, started).setup().get()

        assertTrue(tapOnPage(login, "Connect").contains("Connect your YouTube account to Flipboard?"))
        StandIn.waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(StandIn.server.state.user(uid).get("services").toString().contains("youtube"))
        // the session has the account (AccountAddedEvent rebuilt the list), and the service's section opens
        StandIn.waitUntil { StandIn.texts(list).contains("Your accounts") }
        val section = shadowOf(login).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, section.component?.className)
        assertEquals("youtube", section.getStringExtra("extra_section_id"))
        // with the service's stories
        val opened = Robolectric.buildActivity(SectionActivity::class.java, section).setup().get()
        StandIn.waitUntil { StartRunner.visibleTexts(opened.window.decorView).contains("Goal of the season, frame by frame") }
    }

    @Test
    fun aSubscriptionIsNotToBeHadAndChangesNothing() {
        val login = StartRunner.launch(false, true, "gus", "flipboard://showsignin?service=thanks&subscribe=true") as ServiceLoginActivity

        assertTrue(tapOnPage(login, "Close").contains("Not subscribed"))
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        assertFalse(StandIn.server.state.isSubscribed("1007", "thanks"))
        assertEquals(null, FlipboardManager.instance.user.findAccount("thanks"))
    }
}
