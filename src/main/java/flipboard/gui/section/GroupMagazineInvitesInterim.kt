package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.model.Invite
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/*
 * INTERIM stand-in for the first-commit GroupMagazineInvites.kt, which stays in src/main/out-list.txt until
 * its closure (EduSheetDialogBuilder, PrivateMagazineAcceptCoverView, MagazineActions, AccountLoginActivity,
 * LaunchActivity, …) is in the build. Only the invite a section screen receives: a dialog to accept it, which
 * accepts it on the server and reloads the section (no first-launch, login or private-magazine sheet paths); and
 * for SectionView its top-level functions: the invite dialog, leaving a magazine as a contributor, and the join
 * prompt (none here: only the invite sheet of the first-commit file queues those). Delete this file when
 * GroupMagazineInvites.kt is brought in.
 */
object GroupMagazineInvites {
    fun handleInviteAcceptance(activity: BaseActivity, section: Section, invite: Invite) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.group_magazine_accept_invite_dialog_title)
            .setMessage(activity.getString(R.string.group_magazine_accept_invite_dialog_message, invite.authorDisplayName, invite.title))
            .setPositiveButton(R.string.accept_button) { _, _ -> acceptContributorInvite(section, invite) }
            .setNegativeButton(R.string.not_now_button, null)
            .show()
    }

    private fun acceptContributorInvite(section: Section, invite: Invite) {
        UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
            .submit()
        FlipboardManager.instance.flapNetwork.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ SectionRefresher.refresh(section, true) }, {})
    }
}

internal fun handleInviteAcceptance(activity: BaseActivity, section: Section, invite: Invite) =
    GroupMagazineInvites.handleInviteAcceptance(activity, section, invite)

/** Nothing queued to show: the first-commit file queues a prompt when its invite sheet joins a group magazine. */
internal fun showGroupMagazinePrompt(activity: BaseActivity, section: Section) {}

internal fun removeSelfFromContributors(activity: BaseActivity, section: Section) {
    val user = FlipboardManager.instance.user
    val magazine = user.getMagazineById(section.remoteId) ?: return
    AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.remove_self_from_contributors_alert_message_format, section.displayTitle))
        .setPositiveButton(R.string.remove_button) { _, _ ->
            FlipboardManager.instance.flapClient.removeContributor(magazine.magazineTarget, user.uid, object : FlapClient.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) { SectionRefresher.refresh(section, false) }
                override fun onError(message: String) = FlipboardManager.instance.postOnMainThread(Runnable {
                    activity.dialogHelper.showError(activity.getString(R.string.please_try_again_later))
                })
            })
        }
        .setNegativeButton(R.string.cancel_button, null)
        .show()
}
