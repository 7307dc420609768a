/*
 * A two-state follow control: a ViewFlipper shows index 1 when following and index 0 otherwise,
 * and tapping either inner button runs setFollowing with the matching intent. setFollowing picks
 * one outcome in priority order: an external callback, onboarding, login flows, a refusal to drop
 * too few sections, or a direct follow or unfollow through the user session. The displayed state
 * comes from the bound Section, and while attached the view listens to session events to resync
 * when that section changes elsewhere. When onFollowButtonClicked is set, the caller owns the
 * state and this automatic syncing is skipped.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import flipboard.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.AccountLoginCallback
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.ItemsContainer
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.util.AccountLogin
import flipboard.util.NavigationHelper2
import flipboard.util.activityOf
import flipboard.util.bindTo
import flipboard.util.ShareUtil.showSnackbar
import flipboard.util.ShareUtil.showSnackbarText
import app.util.ColorFilters.createColorFilter as colorFilterFor
import app.util.StringFormatter.format
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.observeOnMain as observeSafely

class FollowButton : FrameLayout {
    private var section: Section? = null
    /**
     * Stored instead of being passed to super, so taps on the inner buttons forward to it after
     * the follow logic runs. The FrameLayout itself gets no click handler.
     */
    private var onClickListener: OnClickListener? = null

    /**
     * Set this to an object of the type Ad to enable tracking ad stats in this button.
     */
    var ad: Ad? = null

    /**
     * The setter touches followButton, so assign it only after construction. The button width is
     * pinned to the lock size whenever the user needs to log in, even when requireAccount is
     * false. The lock drawable is shown only when both hold.
     */
    var requireAccount = false
        set(requireAccount) {
            field = requireAccount

            // Set fixed width for lock icon view
            followButton.layoutParams.width = if (FlipboardManager.instance.user.needsFlipboardLogin())
                resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size)
            else
                FrameLayout.LayoutParams.WRAP_CONTENT

            if (FlipboardManager.instance.user.needsFlipboardLogin() && requireAccount) {
                val lockIcon = getDrawableCompat(activityOf(this), R.drawable.ic_lock_small)!!
                lockIcon.colorFilter = colorFilterFor(context, R.color.white)
                // Scaled to 65% of its intrinsic size and truncated, so a 24px icon becomes 15px.
                lockIcon.setBounds(0, 0, (lockIcon.intrinsicWidth * 0.65).toInt(), (lockIcon.intrinsicHeight * 0.65).toInt())
                followButton.setCompoundDrawables(lockIcon, null, null, null)
            } else {
                followButton.setCompoundDrawables(null, null, null, null)
            }
        }

    private var feedId: String? = null

    var from = "follow_button"

    /**
     * When set, taps call this instead of following or unfollowing, and the flipper is switched at
     * once. setSection, attaching and session events then stop syncing from Section.isFollowing.
     */
    var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Does nothing until setSection has been called. Branches are checked in order and only the
     * first match runs.
     */
    private fun setFollowing(follow: Boolean) {
        val section = section ?: return
        val onFollowButtonClicked = onFollowButtonClicked
        if (onFollowButtonClicked != null) {
            onFollowButtonClicked(section, follow)
            setFlipperFollowing(followingButtonFlipper, follow)
        } else if (follow && requireAccount && FlipboardManager.instance.user.isFirstRun) {
            NavigationHelper2.openApp(context, from, "briefing_plus_follow")
        } else if (follow && AccountLogin.hasPendingAccountDetails() && requireAccount) {
            // On a successful login this re-enters setFollowing with the same intent, so every
            // branch is evaluated again.
            AccountLoginActivity.launch(activityOf(this), from, AccountLoginCallback(section.displayTitle)) { loginResult ->
                if (loginResult.isSuccessful) {
                    setFollowing(follow)
                }
            }
        } else if (section.isProfile && FlipboardManager.instance.user.needsFlipboardLogin()) {
            val choiceDialog = FLChoiceDialogFragment()
            choiceDialog.setTitleRes2(R.string.login_alert_title)
            choiceDialog.setTitleRes(R.string.login_alert_follow_item_msg_format)
            choiceDialog.setPositiveTextRes(R.string.ok_button)
            choiceDialog.setNegativeTextRes(R.string.cancel_button)
            choiceDialog.setListener(object : FLDialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    AccountLoginActivity.launch(activityOf(this@FollowButton), "follow_button", AccountLoginCallback(section.displayTitle)) { loginResult ->
                        if (loginResult.isSuccessful) {
                            setFollowing(follow)
                        }
                    }
                }
            })
            choiceDialog.show(activityOf(this@FollowButton).supportFragmentManager, "login")
        } else if (!follow && section.isBootstrapped && FlipboardManager.instance.user.sections.size <= 2) {
            activityOf(this).dialogHelper.show(context.getString(R.string.unfollow_fail_error_title))
        } else if (follow) {
            // Following is applied without confirmation, and the snackbar shows right away. Follow
            // ad metrics, ad and feedId are passed along when present.
            FlipboardManager.instance.user.addSectionAsync(section, true, true, from, section.adMetricValues?.follow, ad, feedId)
            showSnackbarText(this, context, format(context.getString(R.string.section_subscribed_toast_message_format), section.displayTitle), -1)
        } else {
            // Unfollowing goes through a confirmation dialog, and the removal itself happens only
            // on its positive button.
            confirmUnfollow(section)
            // Runs right away, before the user answers the confirmation.
            FlipboardManager.instance.user.addPendingSection(section)
        }
    }

    /**
     * These delegates are declared before the init block, so they exist when it wires the
     * listeners. They resolve into the views of R.layout.follow_button, which init inflates.
     */
    private val followButton: TextView by bindView(R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        // Re-syncs on attach, since the section state may have changed while the view was
        // detached.
        if (section != null && onFollowButtonClicked == null) {
            setFlipperFollowing(followingButtonFlipper, section.isFollowing)
        }
        if (!isInEditMode) {
            // Listens for session updates that carry a section. It moves the flipper only when the
            // remote ID matches this button's section and no callback owns the state.
            UserSession.events.events()
                    .filter { it is ItemsContainer }
                    .map { it as ItemsContainer }
                    .bindTo(this)
                    .observeSafely()
                    .doOnNext { (section) ->
                        if (onFollowButtonClicked == null && this.section?.matchesRemoteId(section.remoteId) == true) {
                            setFlipperFollowing(this@FollowButton.followingButtonFlipper, section.isFollowing)
                        }
                    }
                    .subscribe()
        }
    }

    init {
        // Inflates into this FrameLayout with attachToRoot true, after which the bound views can
        // be found.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            onClickListener?.onClick(this)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            onClickListener?.onClick(this)
        }
        // Fade animations, loaded from the application context, play when displayedChild changes.
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    /**
     * Switches between two color sets. Inverted uses dark text with paper backgrounds; the default
     * uses white text with a dark following background.
     */
    fun setInverted(isInverted: Boolean) {
        if (isInverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(getColorCompat(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColor(getColorCompat(context, R.color.separator_inverted))
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(getColorCompat(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColor(getColorCompat(context, R.color.grey_text_attribution))
        }
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {
        this.onClickListener = onClickListener
    }

    /**
     * Stores the section and, unless a callback owns the state, shows its current follow state
     * immediately.
     */
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            setFlipperFollowing(followingButtonFlipper, section.isFollowing)
        }
    }

    /**
     * displayedChild is written only when it differs from the wanted index, so repeated calls with
     * the same state change nothing.
     */
    fun setFlipperFollowing(flipper: ViewFlipper, following: Boolean) {
        if (following && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!following && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    /**
     * The removal, the unfollow ad metrics and the success snackbar all happen only in the
     * positive handler. Cancelling leaves the section followed.
     */
    private fun confirmUnfollow(section: Section) {
        val confirmDialog = FLChoiceDialogFragment()
        confirmDialog.setTitleRes2(R.string.remove_subscription_alert_title)
        confirmDialog.setTitle(format(resources.getString(R.string.remove_subscription_alert_message), section.displayTitle))
        confirmDialog.setPositiveTextRes(R.string.unfollow_button)
        confirmDialog.setNegativeTextRes(R.string.cancel_button)
        confirmDialog.setListener(object : FLDialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                FlipboardManager.instance.user.unfollowAndRemoveSection(section, true, from, section.adMetricValues?.unfollow, ad)
                showSnackbar(this@FollowButton, this@FollowButton.context, R.string.unfollow_success_title, -1)
            }
        })
        confirmDialog.show(activityOf(this), "unfollow_confirmation")
    }

    fun setFollowingGravity(show: Boolean) {
        val layout = followingButton.layoutParams as FrameLayout.LayoutParams
        // True centers the following button; false puts it at the end edge, vertically centered.
        // Reassigning layoutParams requests a new layout.
        layout.gravity = if (show) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = layout
    }
}
