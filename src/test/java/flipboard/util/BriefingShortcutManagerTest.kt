package flipboard.util

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Briefing build's shortcut and app-drawer icon (A5). */
@RunWith(RobolectricTestRunner::class)
class BriefingShortcutManagerTest {

    @Test
    fun withoutTheFlipboardAppAStartInstallsTheShortcutAndShowsTheIcon() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.app().setShowFirstLaunch(false)
        assertNull(StandIn.signIn("gus"))
        val start = Robolectric.buildActivity(LaunchActivity::class.java, Intent(app, LaunchActivity::class.java))
        // no enabled Flipboard app on the device (this app is a Briefing build)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.enabled = false
        start.setup()

        val shortcut = shadowOf(app).broadcastIntents.single { it.action == "com.android.launcher.action.INSTALL_SHORTCUT" }
        @Suppress("DEPRECATION")
        assertTrue(shortcut.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!.getBooleanExtra("from_custom_shortcut", false))
        val alias = ComponentName(app.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
    }
}
