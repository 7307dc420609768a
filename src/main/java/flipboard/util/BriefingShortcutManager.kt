/*
 * Adds a launcher shortcut and an app-drawer alias activity while an enabled flipboard.app package
 * is absent, each gated by its own remote config flag. updateIconVisibility is the entry point. It
 * runs only once user state is ready and the user has not opted out. It sends a one-time
 * install-shortcut broadcast, skipped in limited mode, and then sets the alias component's enabled
 * state. Both persisted flags are stored in AppPrefs.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.prefs.booleanPreference
import app.resources.DrawableResources
import app.resources.StringResources
import flipboard.activities.LaunchActivity
import flipboard.service.AppPrefs
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager

object BriefingShortcutManager {

    /**
     * Set true right after the install broadcast is sent, so later calls never send it again.
     */
    private var hasInstalledShortcut: Boolean by AppPrefs.prefs.booleanPreference()
    /**
     * Defaults to true; when false, updateIconVisibility changes nothing.
     */
    private var userWantsFlipboardIcon: Boolean by AppPrefs.prefs.booleanPreference(defaultValue = true)

    private fun installShortcutIfNeeded(context: Context) {
        if (!isFlipboardInstalled(context) && !hasInstalledShortcut && ConfigSettings.instance.InstallFlipboardShortcutFromBriefing) {
            val shortcutLaunchIntent = Intent(context, LaunchActivity::class.java)
            shortcutLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcutLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // This extra marks launches that come from this shortcut.
            shortcutLaunchIntent.putExtra("from_custom_shortcut", true)

            val installShortcutIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutLaunchIntent)
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(StringResources.flipboard_app_title))
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, DrawableResources.fl_app_icon))
            context.sendBroadcast(installShortcutIntent)

            // sendBroadcast returns nothing, so the flag is set without any confirmation from the
            // launcher.
            hasInstalledShortcut = true
        }
    }

    @JvmStatic
    fun updateIconVisibility() {
        try {
            if (FlipboardManager.instance.userState.isReady && userWantsFlipboardIcon) {
                val context = FlipboardManager.instance.appContext
                if (!FlipboardManager.instance.isLimitedMode) {
                    installShortcutIfNeeded(context)
                }

                // The alias is enabled only when flipboard.app is absent, limited mode is off and
                // the config flag is on. Otherwise DEFAULT returns the component to its
                // manifest-declared state rather than forcing it off.
                val isEnabled = if (!isFlipboardInstalled(context) && !FlipboardManager.instance.isLimitedMode && ConfigSettings.instance.EnableFlipboardIconInAppDrawerFromBriefing) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                }

                val componentName = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                context.packageManager.setComponentEnabledSetting(componentName, isEnabled, PackageManager.DONT_KILL_APP)
            }
        } catch (e: Exception) {
            // Any failure, including one from the package manager, is reported as non-fatal and
            // swallowed.
            CrashReporter.recordNonFatal(e)
        }
    }

    /**
     * Scans installed apps for an enabled flipboard.app package. A failed query counts as
     * installed, which suppresses both the shortcut and the alias.
     */
    fun isFlipboardInstalled(context: Context): Boolean {
        try {
            context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA).forEach {
                if (it.enabled && it.packageName == "flipboard.app") {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }

    }
}
