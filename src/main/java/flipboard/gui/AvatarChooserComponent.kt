package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * The avatar of the account details form: shows the user's current Flipboard avatar; a tap picks an image from
 * the device, which becomes [avatarUrl] and is shown, then [onAvatarChosen] runs.
 */
class AvatarChooserComponent(
    private val activity: BaseActivity,
    private val avatarImageView: ImageView,
    private val onAvatarChosen: () -> Unit
) {
    /** The avatar to save: the account's current one until an image is picked. */
    var avatarUrl: String? = FlipboardManager.instance.user.findAccount("flipboard")?.avatarImageURL
        private set

    init {
        ImageLoader.with(activity).load(avatarUrl).circle().into(avatarImageView)
        avatarImageView.setOnClickListener { pickImage() }
    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startForResult(Intent.createChooser(intent, null), REQUEST_PICK_AVATAR) { _, resultCode, data ->
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                avatarUrl = uri.toString()
                avatarImageView.setImageURI(uri)
            }
            onAvatarChosen()
        }
    }

    companion object {
        private const val REQUEST_PICK_AVATAR = 2422
    }
}
