/*
 * Builds a profile-completion form that must be filled in before the user joins a community group.
 * It inflates a layout and prefills the full name and bio from the user's "flipboard" account. The
 * join button stays enabled only while the name, the bio and a picked avatar are all present. Text
 * watchers on both fields and the AvatarPicker callback all lead to updateJoinButtonState, so
 * every edit or photo change re-checks the button. Clicking join first saves the profile with
 * updateAccountDetails, and only after that completes does it update the local account, send the
 * join request and log usage events.
 */
package flipboard.gui.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.R
import app.util.AppUtils
import app.util.StringFormatter
import app.util.rx.SimpleObserver
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.BaseActivity
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.method
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.success
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.EventAction.click
import flipboard.toolbox.usage.UsageEvent.EventAction.join_group
import flipboard.toolbox.usage.UsageEvent.EventCategory.general
import flipboard.toolbox.usage.UsageEvent.EventCategory.social
import flipboard.util.ActivityUtils
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

/**
 * A view to help users complete their profile info before
 * they can join any community groups.
 */
class CommunityGroupJoinView
/**
 * Creates an instance.
 *
 * @param activity the activity for attaching the view
 * @param section the community group for joining
 * @param navFrom the nav from string
 * @param joinSuccess a callback when user joins successfully
 */
(private val activity: BaseActivity, private val section: Section, navFrom: String,
                                               private val joinSuccess: () -> Unit) {

    /**
     * The content view of this part.
     */
    val contentView: View

    private val titleView: TextView
    private val descriptionView: TextView
    private val avatarView: ImageView
    private val fullNameView: FLEditText
    private val bioView: FLEditText
    private val joinButton: IconButton
    private val avatarPicker: AvatarPicker

    // Read from integer resources and used only by the validators below, which compare them
    // against the trimmed text length.
    private val fullNameMaxLength: Int
    private val bioMaxLength: Int

    init {
        val layoutInflater = LayoutInflater.from(activity)
        // Inflated with a null parent, so the layout's root layout params are not applied and the
        // caller must attach contentView itself.
        contentView = layoutInflater.inflate(R.layout.community_group_join_view, null)

        titleView = contentView.findViewById(R.id.community_group_join_title)
        descriptionView = contentView.findViewById(R.id.community_group_join_description)
        avatarView = contentView.findViewById(R.id.community_group_join_avatar)
        fullNameView = contentView.findViewById(R.id.community_group_join_full_name)
        bioView = contentView.findViewById(R.id.community_group_join_bio)
        joinButton = contentView.findViewById(R.id.community_group_join_button)

        // The updater lets the picker re-run the button check, because a picked photo is one of
        // the three join conditions.
        avatarPicker = AvatarPicker(activity, avatarView, JoinButtonUpdater(this))
        fullNameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
        bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

        titleView.text = StringFormatter.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.displayTitle)
        descriptionView.text = StringFormatter.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.displayTitle)

        // One watcher is shared by both fields, so a change to either one re-evaluates the button.
        val simpleTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButtonState()
            }
        }

        val flipboardAccount = FlipboardManager.instance.user.findAccount("flipboard")
        // The text is prefilled before the listener is attached, so this does not fire the
        // watcher; the explicit updateJoinButtonState call after both fields are set covers the
        // initial state.
        fullNameView.setText(flipboardAccount?.name)
        fullNameView.addTextChangedListener(simpleTextWatcher)
        // Trims before checking, so whitespace-only input reports "required". If the max were 3, "
        // Anna " trims to 4 characters and reports "too long".
        fullNameView.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, silent: Boolean): Boolean {
                return when {
                    text.trim().isEmpty() -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                        false
                    }
                    text.trim().length > fullNameMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                        false
                    }
                    else -> true
                }
            }
        })

        val bioText = flipboardAccount?.userService?.description
        bioView.setText(bioText)
        bioView.addTextChangedListener(simpleTextWatcher)
        // Same rules as the name validator, but limited by bioMaxLength.
        bioView.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, silent: Boolean): Boolean {
                return when {
                    text.trim().isEmpty() -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                        false
                    }
                    text.trim().length > bioMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                        false
                    }
                    else -> true
                }
            }
        })

        // Sets the initial enabled state from the prefilled values and the picker's current photo.
        updateJoinButtonState()
        joinButton.setOnClickListener { performJoin(navFrom) }
    }

    /**
     * Updates the join button according to the completeness of profile info user filled
     */
    private fun updateJoinButtonState() {
        // Trimming makes a whitespace-only name or bio count as missing; a null photo URL also
        // blocks joining.
        val allowJoin = !fullNameView.text?.trim().isNullOrEmpty()
                && !bioView.text?.trim().isNullOrEmpty()
                && avatarPicker.getPhotoUrl() != null

        // A disabled button is drawn in the dimmed white_30 colour so the state is visible as well
        // as enforced.
        joinButton.setTextColor(AppUtils.getColor(activity, if (allowJoin) R.color.white else R.color.white_30))
        joinButton.isEnabled = allowJoin
    }

    /**
     * Performs the join group action
     */
    private fun performJoin(navFrom: String) {
        val flipboardManager = FlipboardManager.instance

        // Without a "flipboard" account the click does nothing: no loading state, no request and
        // no event.
        val flipboardAccount = flipboardManager.user.findAccount("flipboard")
                ?: /** null detect **/ return

        // Values are trimmed to match what the validators checked. The name falls back to an empty
        // string for updateAccountDetails, while a null bio or photo is passed through unchanged.
        val fullName = fullNameView.text?.trim()?.toString()
        val bio = bioView.text?.trim()?.toString()
        val photoUrl = avatarPicker.getPhotoUrl()

        // The loading state is cleared either in the join's doFinally or in this chain's
        // doOnError, so each path restores the button.
        joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))
        // The update is bound to the activity's lifecycle and observed on the main thread, so the
        // callbacks below can touch views.
        ActivityUtils.bindTo(AppUtils.observeOnMain(flipboardManager.updateAccountDetails(fullName.orEmpty(), photoUrl, bio, null)), activity)
                .doOnComplete(Action {
                    val profileCompleteEvent = UsageEvent.create(click, general)
                    profileCompleteEvent[type] = section.feedType
                    profileCompleteEvent[method] = "save_profile"
                    profileCompleteEvent[section_id] = section.remoteId
                    profileCompleteEvent[nav_from] = "complete_profile_modal"
                    profileCompleteEvent.submit()
                    // The local account is changed only after the server has accepted the profile
                    // update.
                    flipboardAccount.setName(fullName)
                    flipboardAccount.userService?.description = bio
                    flipboardAccount.setAvatarUrl(photoUrl)

                    // Reported as the join event's success value: it stays 0 unless the join
                    // emits, in which case doOnNext sets it to 1.
                    var joined = 0
                    val observable = flipboardManager.flapNetwork
                            .joinCommunityGroup(section.meta.joinTarget)
                            .subscribeOn(Schedulers.io())
                    // The join request runs on the io scheduler and is observed on the main
                    // thread, so joinSuccess and the error dialog run on the UI thread.
                    ActivityUtils.bindTo(observable, activity)
                            .let(AppUtils::observeOnMain)
                            .doOnNext { _ -> joinSuccess(); joined = 1 }
                            .doOnError { _ -> activity.dialogHelper.showError(activity.resources.getString(R.string.something_wrong_error_message)) }
                            .doFinally(Action {
                                joinButton.showContent()

                                val event = UsageEvent.create(join_group, social)
                                event[type] = section.feedType
                                event[section_id] = section.remoteId
                                event[success] = joined
                                event[nav_from] = navFrom
                                event.submit()
                            })
                            .subscribe(SimpleObserver())
                })
                .doOnError { _ ->
                    joinButton.showContent()
                    // A failed profile update stops the flow: the join request is never sent and
                    // no join event is logged.
                    activity.dialogHelper.showError(activity.resources.getString(R.string.updateaccount_failed_title))
                }
                .subscribe(SimpleObserver())
    }

    // Adapts the view to the () -> Unit callback type that AvatarPicker takes.
    private class JoinButtonUpdater(private val view: CommunityGroupJoinView) : () -> Unit {
        override fun invoke() {
            view.updateJoinButtonState()
        }
    }
}
