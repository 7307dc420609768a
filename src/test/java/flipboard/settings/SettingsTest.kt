package flipboard.settings

import android.app.Activity
import android.preference.Preference
import android.widget.EditText
import android.widget.ListView
import app.resources.R
import app.resources.ResourceIds
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.GenericActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SettingsActivity
import flipboard.gui.requestlog.RequestLogFragment
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.pm.ActivityInfo

/** The settings screen (I1), change password (B3) and the request log (I4). */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun settings(page: Int, key: String? = null): Activity =
        Robolectric.buildActivity(SettingsActivity::class.java, NavigationHelper.createSettingsIntent(context, page, key)).setup().get()

    /** Taps the row of the preference [key], as the list does. */
    private fun tap(activity: Activity, key: String) {
        val list = activity.findViewById<ListView>(android.R.id.list)
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        list.performItemClick(null, position, 0)
    }

    @Test
    fun rotationSettingTurnsTheLaunchScreen() {
        StandIn.app()
        val activity = settings(0, "pref_reduce_data")
        assertTrue(StandIn.texts(activity.window.decorView).contains("Use mobile data"))
        tap(activity, "always_allow_rotation")
        assertTrue(FlipboardManager.instance.sharedPreferences.getBoolean("always_allow_rotation", false))
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).create().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, launch.requestedOrientation)
    }

    @Test
    fun notificationPageKeepsThePushSettingsInTheUserState() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("hana"))
        val activity = settings(1)
        assertTrue(StandIn.texts(activity.window.decorView).containsAll(listOf("Likes", "Comments", "Follows")))
        tap(activity, "likes")
        assertEquals(false, FlipboardManager.instance.user.pushNotificationSettings?.get("likes"))
    }

    @Test
    fun changePasswordChecksTheNewOneThenChangesIt() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("dana"))
        val settings = settings(0)
        tap(settings, "pref_key_change_password")
        val page = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val button = page.findViewById<android.view.View>(ResourceIds.update_password_button)
        page.findViewById<EditText>(ResourceIds.update_password_existing).setText("dana-secret")
        page.findViewById<EditText>(ResourceIds.update_password_new).setText("short")
        assertEquals(page.getString(R.string.password_minimum_length_info_format, 8), page.findViewById<TextInputLayout>(ResourceIds.update_password_new_input_layout).error)
        assertFalse(button.isEnabled)

        page.findViewById<EditText>(ResourceIds.update_password_new).setText("dana-new-secret")
        assertTrue(button.isEnabled)
        button.performClick()
        StandIn.waitUntil { page.isFinishing }
        assertEquals(null, StandIn.signIn("dana", "dana-new-secret"))
        assertNotNull(StandIn.signIn("dana", "dana-secret"))
    }

    @Test
    fun requestLogListsTheApiCallsNewestFirst() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("ivan"))
        val settings = settings(0, "server_baseurl")
        assertTrue(StandIn.texts(settings.window.decorView).contains(StandIn.server.baseUrl)) // the API server row shows its address
        tap(settings, "pref_key_request_log")
        val log = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = log.supportFragmentManager.fragments.first { it is RequestLogFragment }.view as ListView
        val entries = (0 until list.adapter.count).map { list.adapter.getItem(it) as RequestLogEntry }
        assertTrue(entries.any { it.url.contains("/v1/flipboard/login") })
        assertTrue(entries.first().startTimeUTC >= entries.last().startTimeUTC)
        list.performItemClick(null, 0, 0)
        StandIn.waitFor { StandIn.texts(log.window.decorView).firstOrNull { it.contains("\"url\"") } }
    }
}
