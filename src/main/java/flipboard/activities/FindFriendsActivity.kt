package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.json.JsonParser
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager

/**
 * People to follow: the server's suggested follows for the user `uid` (an extra). A row opens that person's
 * profile, where they can be followed. (The repo's full screen, FindFriendsFragment, is not in the build yet.)
 */
class FindFriendsActivity : FlipboardActivity(), FlapClient.Callback<Map<String, Any>> {
    private val people = mutableListOf<FeedSectionLink>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun getScreenName(): String = "find_friends"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listView = ListView(this)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            SectionLauncher.of(people[position]).launch(this, intent.getStringExtra("flipboard_nav_from") ?: "find_friends")
        }
        setContentView(listView)
        FlipboardManager.instance.flapClient.followList(intent.getStringExtra("uid"), null,
            FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS, false, "flipboard", this)
    }

    override fun onSuccess(result: Map<String, Any>) {
        val items = JsonParser.fromJson(JsonParser.toJson(result), UserListResult::class.java)?.items.orEmpty()
        runOnUiThread {
            people.addAll(items)
            adapter.addAll(items.map { it.title.orEmpty() })
        }
    }

    override fun onError(message: String) {
        runOnUiThread { dialogHelper.showError(message) }
    }
}
