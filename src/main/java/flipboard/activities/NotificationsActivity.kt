/*
 * Hosts a NotificationsTab as the whole screen and ties it to the activity lifecycle. The tab is
 * built with a view model from ViewModelProvider, and the same instance is returned from
 * createViewModel. Because that view model remembers the selected sub-tab, the selection survives
 * the activity being recreated. Pausing refreshes the tab, resuming restores its state, and
 * destroying disposes it.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.gui.notifications.NotificationsTab

class NotificationsActivity : BaseActivity() {

    override fun getScreenName(): String = "notifications"

    private lateinit var notificationsPresenter: NotificationsTab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is fetched through the lazy property, so repeated calls here and in
        // createViewModel share one instance.
        notificationsPresenter = NotificationsTab(this, unregisterReceivers(), true)
        setContentView(notificationsPresenter.getView())
    }

    override fun onDestroy() {
        notificationsPresenter.dispose()
        super.onDestroy()
    }

    /**
     * Refresh runs before super.onPause, while the activity is still fully active.
     */
    override fun onPause() {
        notificationsPresenter.refresh()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        notificationsPresenter.restoreState(null, null)
    }

    override fun createViewModel() = unregisterReceivers()

    private val viewModelLazy = lazy {
        // ViewModelProvider hands back the same view model across configuration changes, so the
        // selected tab persists.
        ViewModelProvider(this).get(NotificationsViewModel::class.java)
    }

    private fun unregisterReceivers() = viewModelLazy.value

    class NotificationsViewModel : BaseViewModel(), NotificationsTab.SubTabModel {
        /**
         * Zero-based index of the chosen sub-tab. It starts at the first tab, and currentPage
         * reads it back.
         */
        private var selectedTab = 0
        override fun onPageSelected(position: Int) {
            selectedTab = position
        }

        override val currentPage: Int get() = selectedTab
    }

    companion object {

        /**
         * Create an [Intent] to start an [NotificationsActivity]
         *
         * @param context A [Context] to use for the intent
         */
        @JvmStatic
        public fun createIntent(context: Context): Intent {
            return Intent(context, NotificationsActivity::class.java)
        }
    }
}
