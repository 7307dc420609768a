package flipboard.activities

import android.os.Bundle
import app.resources.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.personal.AccountsFragment

/** The user's accounts and the services they can add: [AccountsFragment] (a row signs in, or opens the service's lists). */
class ConnectSocialActivity : FlipboardActivity() {

    override fun getScreenName(): String = "connect_social"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_with_toolbar)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.settings_accounts)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, AccountsFragment.newInstance(false)).commit()
        }
    }
}
