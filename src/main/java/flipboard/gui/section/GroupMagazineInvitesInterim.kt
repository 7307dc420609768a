package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.model.Invite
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
 * accepts it on the server and reloads the section (no first-launch, login or private-magazine sheet paths).
 * Delete this file when GroupMagazineInvites.kt is brought in.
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
