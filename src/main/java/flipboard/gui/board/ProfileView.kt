package flipboard.gui.board

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/** The user's profile: avatar, name and magazine count, with a close button that calls [onClose]. */
class ProfileView(private val activity: FlipboardActivity, private val onClose: () -> Unit) : LinearLayout(activity) {

    private var navFrom: String? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(activity).inflate(LayoutRes.profile_view, this, true)
        findViewById<android.view.View>(ResourceIds.cancel_button).setOnClickListener { onClose() }
    }

    /** Shows the current user; [navFrom] names the screen the profile was opened from. */
    fun restoreState(savedState: Bundle?, navFrom: String?) {
        this.navFrom = navFrom
        val user = FlipboardManager.instance.user
        val avatar = findViewById<ImageView>(ResourceIds.profile_header_avatar)
        val name = findViewById<FLTextView>(ResourceIds.profile_header_name)
        val info = findViewById<FLTextView>(ResourceIds.profile_header_username)
        val account = user.findAccount("flipboard")
        if (account == null) {
            avatar.setImageResource(DrawableRes.avatar_default)
            name.setText(activity.getString(StringResources.fl_account_edit_title))
            info.setText(activity.getString(StringResources.flipboard_account_username_placeholder_text))
        } else {
            ImageLoader.with(activity).placeholder(DrawableRes.avatar_default).load(account.icon).into(avatar)
            name.setText(account.name)
            val count = user.getAllMagazines().size
            info.setText(activity.getString(if (count == 1) StringResources.n_magazine else StringResources.n_magazines, count))
        }
    }

    fun release() {
        removeAllViews()
    }
}
