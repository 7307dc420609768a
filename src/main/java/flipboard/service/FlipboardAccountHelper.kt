package flipboard.service

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.resources.StringResources
import flipboard.activities.BaseActivity

/** Prompts about the user's Flipboard account and app. */
object FlipboardAccountHelper {

    /**
     * Offers an update when the server's latest app version (saved in the pref [PREF_LATEST_VERSION] when the
     * config is loaded) is newer than the installed one; each version is offered once.
     */
    object UpdatePrompter {
        const val PREF_LATEST_VERSION = "app_latest_version"
        private const val PREF_PROMPTED_VERSION = "app_update_prompted_version"

        @JvmStatic
        fun prompt(activity: BaseActivity) {
            val prefs = FlipboardManager.instance.sharedPreferences
            val latest = prefs.getString(PREF_LATEST_VERSION, null) ?: return
            val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: return
            if (compareVersions(installed, latest) >= 0 || prefs.getString(PREF_PROMPTED_VERSION, null) == latest) return
            prefs.edit().putString(PREF_PROMPTED_VERSION, latest).apply()
            AlertDialog.Builder(activity)
                .setTitle(StringResources.update_available_title)
                .setMessage(activity.getString(StringResources.update_available_message, latest))
                .setPositiveButton(StringResources.update_button) { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                }
                .setNegativeButton(StringResources.not_now_button, null)
                .show()
        }

        /** Tells a user whose profile is private that they must make it public to [action] ("post") in a group. */
        @JvmStatic
        fun promptFor(activity: BaseActivity, action: String) {
            AlertDialog.Builder(activity)
                .setMessage(activity.getString(app.resources.R.string.private_profile_prompt_format, action))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /** Tells the user to confirm their email [email] before they may [action] in the group [title] ([remoteId]). */
        @JvmStatic
        fun promptToConfirmEmail(activity: BaseActivity, remoteId: String, title: String?, email: String?, action: String, navFrom: String) {
            AlertDialog.Builder(activity)
                .setMessage(activity.getString(app.resources.R.string.confirm_email_prompt_format, email.orEmpty(), action, title.orEmpty()))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        private fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
