/*
 * Builds a followers list screen for one user: it inflates the layout, attaches a FollowersAdapter
 * and switches between the list and an empty state. The adapter starts with only its loading
 * placeholder, and binding that row calls fetchFollowers, which requests a page using the stored
 * pageKey and appends the results. While responses carry a next key, the placeholder is kept so
 * that the next page loads when it is reached; the final page ends with a follower count row. A
 * separate commentary request supplies the number shown in that row, and after every response
 * updateState chooses what is visible.
 */
package flipboard.gui.followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.rx.ObserverAdapter
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionLauncher
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.util.SocialActions

class FollowersView(internal val context: Context, private val userId: String, listType: String?) {
    /**
     * Null requests the first page; each non-empty response replaces it with the next key, and an
     * empty or missing item list leaves it unchanged.
     */
    internal var pageKey: String? = null
    private val contentView: View = LayoutInflater.from(context).inflate(LayoutRes.followers_list, null)
    private val emptyStateContainer: View = contentView.findViewById(ResourceIds.followers_list_empty_state_container)
    private val emptyStateIcon: ImageView = contentView.findViewById(ResourceIds.followers_list_empty_state_icon)
    private val emptyStateTitle: TextView = contentView.findViewById(ResourceIds.followers_list_empty_state_title)
    private val emptyStateDescription: TextView = contentView.findViewById(ResourceIds.followers_list_empty_state_description)
    private val emptyStateButton: TextView = contentView.findViewById(ResourceIds.followers_list_empty_state_button)
    private val recyclerView: RecyclerView = contentView.findViewById(ResourceIds.followers_list_recyclerview)
    /**
     * Lazy, so these strings are resolved only when the invite button is first clicked.
     */
    private val inviteSubjectLazy: Lazy<String> = ViewBindings.bindString(contentView, StringResources.follow_invite_email_subject)
    private val inviteBodyLazy: Lazy<String> = ViewBindings.bindString(contentView, StringResources.follow_invite_email_body_html)
    internal val adapter = FollowersAdapter()
    private val isOwnList: Boolean

    init {
        emptyStateButton.setOnClickListener {
            SocialActions.shareByEmail(this.context, getInviteSubject(), getInviteBody(), null)
        }

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = this.adapter

        // True when the viewed user matches the uid of FlipboardManager's current user; this
        // selects the count-row wording and the empty-state variant.
        isOwnList = userId == FlipboardManager.instance.user.uid
        this.adapter.setOwnList(isOwnList)
        this.adapter.setListType(listType)
        this.adapter.setOnSectionClick({ sectionLink ->
            SectionLauncher.of(sectionLink).launch(this.context, "followers_list")
        })
        this.adapter.setOnLoadMore({ this.fetchFollowers() })

        // The commentary response is used only if its first item carries this same id. The count
        // is subscribersCount minus authorFollowerCount (for example, 10 and 3 give 7), and it
        // appears only once the count row is next bound.
        val feedId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentary(listOf<String>(feedId), { result: CommentaryResult ->
            if (result.items != null && result.items!!.isNotEmpty()) {
                val findMe = result.items!![0]
                if (feedId == findMe.id) {
                    this@FollowersView.adapter.setFollowerCount(findMe.subscribersCount - findMe.authorFollowerCount)
                }
            }
        })

        // Appending nothing with isLoadingMore true inserts just the placeholder; its first bind
        // calls fetchFollowers, which loads page one.
        adapter.appendItems(listOf<FeedSectionLink>(), true)
    }

    internal fun getInviteSubject() = inviteSubjectLazy.value

    internal fun getInviteBody() = inviteBodyLazy.value

    fun getView() = contentView

    internal fun fetchFollowers() {
        AppUtils.observeOnMain(AppUtils.subscribeOnIo(FlipboardManager.instance.flapNetwork
                .getFollowers(userId, pageKey))).subscribe(object : ObserverAdapter<UserListResult>() {
                    override fun onNext(followersResult: UserListResult) {
                if (followersResult.items != null && !followersResult.items!!.isEmpty()) {
                    pageKey = followersResult.pageKey
                    // A next key means more pages, so the placeholder is re-added after the items.
                    // Without a key, the count row follows the last followers and no placeholder
                    // is added, so loading stops.
                    if (pageKey != null) {
                        adapter.appendItems(followersResult.items!!, true)
                    } else {
                        val totalCountItem = FeedSectionLink()
                        totalCountItem.subhead = FollowersAdapter.FEED_SECTION_LINK_TYPE_FOLLOWER_COUNT
                        val oldItems = followersResult.items
                        val newItems = oldItems!! + totalCountItem
                        // Last page: append the follower count row
                        adapter.appendItems(newItems, false)
                    }
                }

                updateState(false)
            }

            override fun onError(e: Throwable) {
                // On failure the adapter is not touched, so the placeholder stays; if it is the
                // only entry, the error empty state is shown.
                updateState(true)
            }
        })
    }

    /**
     * A list holding only the placeholder counts as empty. Errors show a message that depends on
     * connectivity, with no invite; an empty own list shows the invite description and button;
     * someone else's empty list shows a title only.
     */
    internal fun updateState(isError: Boolean) {
        if (adapter.isEmpty()) {
            if (isError) {
                emptyStateIcon.setImageResource(DrawableRes.ic_error_outline_black)
                emptyStateTitle.setText(if (FlipboardManager.instance.networkManager.isConnected)
                    StringResources.find_friends_request_error_text
                else
                    StringResources.find_friends_no_internet_text)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else if (isOwnList) {
                emptyStateIcon.setImageResource(DrawableRes.ic_people_black)
                emptyStateTitle.setText(StringResources.zero_state_followers_title)
                emptyStateDescription.visibility = View.VISIBLE
                emptyStateButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(DrawableRes.ic_people_black)
                emptyStateTitle.setText(StringResources.follow_someone_else_empty_followers_list)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            }
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
