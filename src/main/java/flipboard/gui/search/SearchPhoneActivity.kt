/*
 * Hosts a phone search screen: start() launches it with an optional search term as an intent extra
 * and no transition animation, and onCreate reads that extra back to build the SearchView2 shown.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            val activity = context as? Activity
            // Skipping the animation only works when the caller's context is an Activity; any
            // other context keeps the default transition.
            activity?.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        touchEnabled = false
        val searchTerm = intent.getStringExtra("search_term")
        setContentView(SearchView2(this, searchTerm, false, null).contentView)
    }

    override fun getScreenName(): String = "search"
}
