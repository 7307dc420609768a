/*
 * Logs an invite_contributor usage event when a broadcast arrives. createIntent packs the magazine
 * remote id, partner id, invite link and navigation source into an explicit intent for this
 * receiver, and onReceive reads the same keys back to call logInviteEvent. The keys are private,
 * so intents should be built with createIntent rather than repeating the strings.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.gui.board.logInviteEvent
import flipboard.toolbox.usage.UsageEvent

class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no extras bundle is ignored and nothing is logged.
        val extras = intent.extras ?: return
        // getString returns null for any missing key, so each value reaches logInviteEvent as
        // possibly null.
        logInviteEvent(
            UsageEvent.EventAction.invite_contributor,
            extras.getString(EXTRA_MAGAZINE_REMOTE_ID),
            extras.getString(EXTRA_MAGAZINE_PARTNER_ID),
            extras.getString(EXTRA_MAGAZINE_INVITE_LINK),
            extras.getString(EXTRA_NAV_FROM)
        )
    }

    companion object {
        private const val EXTRA_MAGAZINE_REMOTE_ID = "extra_magazine_remote_id"
        private const val EXTRA_MAGAZINE_PARTNER_ID = "extra_magazine_partner_id"
        private const val EXTRA_MAGAZINE_INVITE_LINK = "extra_magazine_invite_link"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        /**
         * partnerId may be null and is stored as a null extra, which reads back as null.
         */
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            val intent = Intent(context, InviteContributorReceiver::class.java)
                .putExtra(EXTRA_MAGAZINE_REMOTE_ID, remoteId)
                .putExtra(EXTRA_MAGAZINE_PARTNER_ID, partnerId)
                .putExtra(EXTRA_MAGAZINE_INVITE_LINK, inviteLink)
                .putExtra(EXTRA_NAV_FROM, navFrom)
            return intent
        }
    }
}
