package flipboard.gui.community

import androidx.appcompat.app.AlertDialog
import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Asks a user who isn't a member of the group [Section] to join it before they post ([navFrom]: what they tried). */
object CommunityPrompts {
    fun show(activity: BaseActivity, section: Section, navFrom: String) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.community_join_prompt_format, section.displayTitle.orEmpty()))
            .setPositiveButton(R.string.community_join_button) { _, _ ->
                FlipboardManager.instance.flapNetwork.joinCommunityGroup(section.meta.joinTarget ?: section.remoteId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ if (it.success) section.meta.isMember = true else activity.dialogHelper.showError(it.errormessage.orEmpty()) },
                        { activity.dialogHelper.showError(activity.getString(R.string.please_try_again_later)) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
