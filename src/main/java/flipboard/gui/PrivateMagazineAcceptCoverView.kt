/*
 * Shows a full-screen cover for a private group magazine invite, with a default background image,
 * the invite title and the author's avatar and byline. An EduSheetView sheet below it offers
 * Accept and Not now buttons. bindInvite fills the cover views, configures the sheet and adds it
 * as a child. Measuring sizes the sheet first and gives the cover the remaining screen height, and
 * layout stacks the cover and then the sheet. Accept may first pass through a login prompt before
 * GroupMagazineInvites accepts the invite, and both buttons report their outcome through the
 * onDismissed callback.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.util.ScreenUtil
import app.util.StringFormatter
import app.resources.R
import flipboard.gui.section.GroupMagazineInvites
import flipboard.model.Invite
import flipboard.service.ConfigSettings
import flipboard.service.Section
import flipboard.util.AccountLogin
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader

class PrivateMagazineAcceptCoverView(
    context: Context
) : MarginViewGroup(context) {
    private val coverView: View by bindView(R.id.private_magazine_accept_cover_layout)
    private val backgroundImageView: FLMediaView by bindView(R.id.private_magazine_accept_cover_image)
    private val titleTextView: TextView by bindView(R.id.private_magazine_accept_cover_title)
    private val avatarImageView: FLMediaView by bindView(R.id.private_magazine_accept_cover_avatar)
    private val authorTextView: TextView by bindView(R.id.private_magazine_accept_cover_author)

    private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)
    /**
     * Sheet created from the host activity when the view is constructed. Its title, description
     * and both buttons are filled in by bindInvite.
     */
    private val properties = EduSheetView(ActivityUtils.getActivity(this))

    init {
        LayoutInflater.from(context).inflate(R.layout.private_group_magazine_accept_invite_cover, this)
    }

    /**
     * onDismissed receives true only if the accept request reports success, and receives false for
     * Not now.
     */
    fun bindInvite(
        section: Section,
        invite: Invite,
        onDismissed: (inviteAccepted: Boolean) -> Unit
    ) {
        titleTextView.text = invite.title
        // The background always uses the configured default magazine image rather than any image
        // from the invite.
        ImageLoader.with(context)
            .load(ConfigSettings.instance.DefaultMagazineImageURLString)
            .into(backgroundImageView)
        // The avatar is loaded as a circle only when the invite has an author image. Otherwise the
        // avatar view is left as it is.
        if (invite.authorImage != null) {
            ImageLoader.with(ActivityUtils.getActivity(this))
                .circle()
                .load(invite.authorImage)
                .into(avatarImageView)
        }
        authorTextView.text = ActivityUtils.getActivity(this).getString(
            R.string.toc_magazine_byline,
            invite.authorDisplayName
        )

        properties.titleTextView.setText(R.string.group_magazine_accept_invite_dialog_title)
        // The message format receives the author's display name first and the invite title second.
        properties.descriptionTextView.text = StringFormatter.format(
            ActivityUtils.getActivity(this).getString(R.string.group_magazine_accept_invite_dialog_message),
            invite.authorDisplayName,
            invite.title
        )
        properties.actionButtonPrimary.setText(R.string.accept_button)
        properties.actionButtonPrimary.visibility = View.VISIBLE
        properties.actionButtonPrimary.setOnClickListener(AcceptClickListener(section, invite, onDismissed))
        properties.actionButtonSecondary.visibility = View.VISIBLE
        properties.actionButtonSecondary.setText(R.string.not_now_button)
        properties.actionButtonSecondary.setOnClickListener(DismissClickListener(onDismissed))
        addView(properties)
    }

    /**
     * The primary button shows a loading label during the request. It is switched back to its
     * content in the result callback before the result goes to onDismissed.
     */
    private fun startAcceptInvite(section: Section, invite: Invite, onDismissed: (inviteAccepted: Boolean) -> Unit) {
        properties.actionButtonPrimary.showLoading(resources.getString(R.string.accepting_contributor_invite))
        GroupMagazineInvites.acceptContributorInvite(
            ActivityUtils.getActivity(this),
            section,
            invite
        ) { accepted ->
            properties.actionButtonPrimary.showContent()
            onDismissed(accepted)
        }
    }

    /**
     * The background and the cover are both laid out from the top. The value returned by layoutTop
     * for the cover is passed as the sheet's top offset, so the sheet follows the cover.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        MarginViewGroup.run {
            val areaWidth = right - left
            layoutTop(backgroundImageView, 0, 0, areaWidth, Gravity.CENTER)
            val bodyMarginTop = layoutTop(coverView, 0, 0, areaWidth, Gravity.CENTER_HORIZONTAL)
            layoutTop(properties, bodyMarginTop, 0, areaWidth, Gravity.CENTER_HORIZONTAL)
        }
    }

    /**
     * Height comes from ScreenUtil.getHeight rather than from heightMeasureSpec, so the view is as
     * tall as the screen. The sheet's height is passed as used height when measuring the cover, so
     * the cover's EXACTLY spec shrinks by it. For example, a screen of 2000 and a sheet of 600
     * give the cover 1400, less any margins.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = ScreenUtil.getHeight(context)
        setMeasuredDimension(parentWidth, parentHeight)

        measureChildView(
            backgroundImageView,
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        )
        // The sheet may take up to the full screen height. Its measured height, from
        // getChildHeight, is what the cover gives up.
        measureChildView(properties, widthMeasureSpec, MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST))
        val bodyPadding = MarginViewGroup.getChildHeight(properties)
        measureChildWithMargins(
            coverView,
            widthMeasureSpec,
            0,
            MeasureSpec.makeMeasureSpec(
                parentHeight,
                MeasureSpec.EXACTLY
            ),
            bodyPadding
        )
    }

    /**
     * If account details are still pending, the login-required flow runs first, and acceptance
     * starts only from its callback. Otherwise acceptance starts right away.
     */
    private inner class AcceptClickListener(
        private val section: Section,
        private val invite: Invite,
        private val onDismissed: (inviteAccepted: Boolean) -> Unit
    ) : OnClickListener {
        override fun onClick(v: View?) {
            if (AccountLogin.hasPendingAccountDetails()) {
                GroupMagazineInvites.showLoginRequiredForInvite(
                    ActivityUtils.getActivity(this@PrivateMagazineAcceptCoverView),
                    section,
                    invite
                ) {
                    startAcceptInvite(section, invite, onDismissed)
                }
            } else {
                startAcceptInvite(section, invite, onDismissed)
            }
        }
    }

    /**
     * Reports false straight away without making any invite request.
     */
    private class DismissClickListener(
        private val onDismissed: (inviteAccepted: Boolean) -> Unit
    ) : OnClickListener {
        override fun onClick(v: View?) {
            onDismissed(false)
        }
    }
}
