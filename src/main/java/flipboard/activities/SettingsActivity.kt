package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.requestlog.RequestLogFragment

/**
 * The settings screen: shows [SettingsFragment], given the intent's extras (`extra_settings_page`: 0 the main
 * settings, 1 the notification settings; `extra_preference_key`: a preference to show), or one of the pages the
 * settings open (`extra_settings_screen`: the request log).
 */
class SettingsActivity : FlipboardActivity() {

    override fun getScreenName(): String = "settings"

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = intent.getStringExtra(EXTRA_SCREEN)
        if (screen == null) {
            if (savedInstanceState == null) {
                fragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment().apply { arguments = intent.extras })
                    .commit()
            }
            return
        }
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.settings_request_log)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, RequestLogFragment())
                .commit()
        }
    }

    companion object {
        private const val EXTRA_SCREEN = "extra_settings_screen"
        const val SCREEN_REQUEST_LOG = "request_log"

        fun openScreen(context: Context, screen: String) {
            context.startActivity(Intent(context, SettingsActivity::class.java).putExtra(EXTRA_SCREEN, screen))
        }
    }
}
