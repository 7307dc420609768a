package flipboard.settings

import android.preference.Preference
import android.widget.ListView
import flipboard.activities.ConnectSocialActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SettingsActivity
import flipboard.model.ConfigService
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The accounts list (B4), opened from the settings. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    @Test
    fun anUnconnectedServiceStartsItsSignIn() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("gus"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            NavigationHelper.createSettingsIntent(RuntimeEnvironment.getApplication(), 0, null)).setup().get()
        val prefs = settings.findViewById<ListView>(android.R.id.list)
        prefs.performItemClick(null, (0 until prefs.adapter.count).first { (prefs.adapter.getItem(it) as? Preference)?.key == "pref_key_accounts" }, 0)
        val accounts = Robolectric.buildActivity(ConnectSocialActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        val list = accounts.supportFragmentManager.fragments.first().view as ListView
        StandIn.waitUntil { StandIn.texts(list).contains("Add account") }
        val twitter = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ConfigService)?.id == "twitter" }
        list.performItemClick(null, twitter, 0)
        val started = shadowOf(accounts).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, started.component?.className)
        assertEquals("twitter", started.getStringExtra("service"))
    }
}
