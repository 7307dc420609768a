package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.bindView
import flipboard.service.Section
import flipboard.util.ImageLoader

/** The top of a profile's first page: avatar, name, username, bio and the followers count, which opens the followers. */
class ProfileHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val avatarView: ImageView by bindView(ResourceIds.profile_header_avatar)
    private val nameView: TextView by bindView(ResourceIds.profile_header_name)
    private val usernameView: TextView by bindView(ResourceIds.profile_header_username)
    private val bioView: TextView by bindView(ResourceIds.profile_header_bio)
    private val followersCountView: TextView by bindView(ResourceIds.profile_header_followers_count)

    init {
        orientation = VERTICAL
        View.inflate(context, LayoutRes.profile_header_view, this)
    }

    fun setFollowersCount(text: String) {
        followersCountView.text = text
        followersCountView.visibility = View.VISIBLE
    }

    fun setOnFollowersClickListener(onClick: () -> Unit) {
        followersCountView.setOnClickListener { onClick() }
    }

    fun bind(section: Section) {
        nameView.text = section.displayTitle
        val username = section.meta.authorUsername
        usernameView.text = if (username.isNullOrEmpty()) null else "@$username"
        val bio = section.meta.authorDescription ?: section.description
        bioView.text = bio
        bioView.visibility = if (bio.isNullOrEmpty()) View.GONE else View.VISIBLE
        ImageLoader.with(context).placeholder(DrawableRes.avatar_default).circle().centerCrop().load(section.imageUrl).into(avatarView)
    }
}
