package flipboard.activities

import android.os.Bundle
import androidx.core.os.bundleOf
import flipboard.app.R
import flipboard.gui.section.FindFriendsFragment
import flipboard.service.FlapClient

/**
 * People to follow: [FindFriendsFragment] with the server's suggested follows for the user `uid` (an extra), each with
 * a follow button; a row opens that person's profile.
 */
class FindFriendsActivity : FlipboardActivity() {

    override fun getScreenName(): String = "find_friends"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container)
        if (savedInstanceState == null) {
            val fragment = FindFriendsFragment()
            fragment.arguments = bundleOf("uid" to intent.getStringExtra("uid"),
                "listType" to FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS.name, "serviceId" to "flipboard")
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
    }
}
