/*
 * Keeps a JSON list of magazine remote ids in shared preferences so that a one-time snackbar can
 * be shown later. It also runs the flow for accepting a group magazine contributor invite, creates
 * or finds a topical board for a magazine, and lets the user leave a magazine's contributors. An
 * invite goes from handleInviteAcceptance to showInviteAcceptSheet and then into
 * acceptContributorInvite. A successful join adds the magazine's id to the prompt list and shows a
 * delayed confirmation, and showGroupMagazinePrompt later uses up that id. The prompt list is the
 * only state kept between calls. It is read through AppPrefs.prefs and written through
 * FlipboardManager's shared preferences under the same key.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import core.R
import app.json.JsonSerializationWrapper
import app.json.TypeDescriptor
import app.util.AppUtils
import lib.toolbox.MessageObserver
import app.util.ScreenUtil
import app.util.StringFormatter
import app.util.rx.ObserverAdapter
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.EduSheetDialogBuilder
import flipboard.gui.PrivateMagazineAcceptCoverView
import flipboard.gui.ToastHelper
import flipboard.gui.board.CoverSheetTransformer
import flipboard.gui.board.handle
import flipboard.gui.board.logMagazineCreateEvent
import flipboard.gui.board.logMagazineViewTap
import flipboard.gui.board.openMagazineView
import flipboard.gui.board.shareSectionLink
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.io.FavoritesManager
import flipboard.model.Invite
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.AppPrefs
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin
import flipboard.util.NavigationHelper
import flipboard.util.ShareUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Holds no fields of its own, so every method reads the prompt list from preferences again instead
 * of caching it.
 */
object GroupMagazineInvites {

/**
 * Handles group magazine invite acceptance, prompts, and related helpers.
 */

private fun addRemoteIdToPrompts(remoteId: String) {
    // This is a load, change and save cycle with no duplicate check, so adding an id twice stores
    // it twice.
    val list = loadPromptList()
    list.add(remoteId)
    savePromptList(list)
}

internal fun removeRemoteIdFromPrompts(remoteId: String) {
    val list = loadPromptList()
    // MutableList.remove takes out only the first match, so an id stored twice still leaves one
    // copy behind.
    list.remove(remoteId)
    savePromptList(list)
}

internal fun showGroupMagazinePrompt(activity: BaseActivity, section: Section) {
    val list = loadPromptList()
    // The snackbar appears only for sections whose id is still in the list, so a join leads to
    // exactly one prompt for each stored entry.
    if (list.contains(section.remoteId)) {
        ShareUtil.showSnackbarWithAction(
            activity.bottomSheet,
            activity,
            R.string.group_magazine_prompt_message,
            R.string.view,
            View.OnClickListener {
                openMagazineView(activity, section)
                logMagazineViewTap(section)
            }
        )
        // The id is removed as soon as the snackbar is shown, not when it is tapped, so it won't
        // appear again even if the user ignores it.
        list.remove(section.remoteId)
        savePromptList(list)
    }
}

private fun loadPromptList(): MutableList<String> {
    val json = AppUtils.getString(AppPrefs.prefs, "group_magazine_prompt_list")
    // A missing or blank stored value gives a new empty list, so callers can always change the
    // result.
    return if (json == null || json.isBlank()) {
        mutableListOf()
    } else {
        // If parsing returns null, the empty-list fallback still keeps the non-null mutable result
        // that callers depend on.
        JsonSerializationWrapper.fromJson(json, object : TypeDescriptor<MutableList<String>>() {}) ?: mutableListOf()
    }
}

private fun savePromptList(list: List<String>) {
    // The whole list is saved again each time; apply() writes it asynchronously and returns at
    // once.
    val asJson = JsonSerializationWrapper.toJson(list)
    FlipboardManager.instance.sharedPreferences
        .edit()
        .putString("group_magazine_prompt_list", asJson)
        .apply()
}

/**
 * Turns the board update into a single 1 or 0 value: success maps to 1 and any error is swallowed
 * into 0. Downstream chains therefore complete normally even when the association fails, and the
 * usage event records the outcome as success=1 or success=0.
 */
private fun associateBoardWithMagazine(section: Section, magazineSection: Section, topicalId: String): Observable<Int> {
    val obs = FlipboardManager.instance.flapNetwork
        .updateBoardAddMagazines(section.boardId, listOf(magazineSection.remoteId), section.tocSection.version)
    return AppUtils.subscribeOnIo(obs)
        .map { 1 }
        .onErrorReturn { 0 }
        .doOnNext { success ->
            val event = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
            // The event type is private_mag or public_mag depending on the magazine section, not
            // the board.
            event.set(
                UsageEvent.CommonEventData.type,
                if (magazineSection.isPrivateSection) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
            )
            event.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
            event.set(UsageEvent.CommonEventData.target_id, topicalId)
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            event.set(UsageEvent.CommonEventData.success, success)
            event.submit()
        }
}

private fun showJoinSuccessMessageDelayed(activity: BaseActivity) {
    // Waits 1000 ms before showing the snackbar, which lets the sheet or dialog close first.
    // Tablets get a different message string.
    FlipboardManager.instance.postDelayed(1000L) {
        val msgRes = if (FlipboardManager.instance.isTablet()) {
            R.string.group_magazine_join_success_message_tablet
        } else {
            R.string.group_magazine_join_success_message
        }
        ShareUtil.showSnackbar(activity.bottomSheet, activity, msgRes, 0)
    }
}

/**
 * Shows an accept dialog for sections where [Section.isPublicMagazine] is true and the cover sheet otherwise.
 */
private fun showInviteAcceptSheet(activity: BaseActivity, section: Section, invite: Invite) {
    // Public magazines get a text dialog with accept and "not now" buttons. Every other section
    // gets the full-screen cover view in the bottom sheet.
    if (section.isPublicMagazine) {
        val title = activity.getString(R.string.group_magazine_accept_invite_dialog_title)
        val message = StringFormatter.format(
            activity.getString(R.string.group_magazine_accept_invite_dialog_message),
            invite.authorDisplayName,
            invite.title
        )
        val builder = EduSheetDialogBuilder.createFromText(activity, title, message, true, false)
        builder.setPrimaryAction(R.string.accept_button) {
            // When account details are still pending, the user must log in first; the accept runs
            // only from the login-success callback.
            if (AccountLogin.hasPendingAccountDetails()) {
                showLoginRequiredForInvite(activity, section, invite) {
                    acceptInviteWithProgress(activity, section, invite, builder)
                }
            } else {
                acceptInviteWithProgress(activity, section, invite, builder)
            }
        }
        builder.setSecondaryAction(R.string.not_now_button)
        builder.show()
    } else {
        // This flag is shared by the cover view's result callback and the dismiss listener below,
        // so the listener knows whether the sheet closed after a join.
        var joined = false
        val coverView = PrivateMagazineAcceptCoverView(activity)
        coverView.bindInvite(section, invite) { result ->
            joined = result
            // joined is set before dismissSheet() is called, so the dismiss listener that this
            // triggers already sees the result; reversing the order would count a join as a
            // cancel.
            activity.bottomSheet.dismissSheet()
            if (joined) {
                addRemoteIdToPrompts(section.remoteId)
                showJoinSuccessMessageDelayed(activity)
            }
        }
        val layout: BottomSheetLayout = activity.bottomSheet
        // Sets the peek translation to the full screen height, so the cover sheet opens at full
        // height instead of a partial peek.
        layout.setPeekSheetTranslation(ScreenUtil.getScreenHeight().toFloat())
        layout.showWithSheetView(coverView, CoverSheetTransformer())
        layout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                // Closing the sheet without joining restarts LaunchActivity as a new, cleared
                // task, tagged "group_magazine_not_now".
                if (!joined) {
                    // cancel
                    val ctx = layout.context
                    val intent: Intent = LaunchActivity.createIntent(ctx, "group_magazine_not_now")
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                }
                // The listener removes itself on the first dismissal, so later sheets in this
                // layout don't rerun the cancel logic.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }
}

private fun acceptInviteWithProgress(activity: BaseActivity, section: Section, invite: Invite, builder: EduSheetDialogBuilder) {
    // Changes the primary button text to show progress while the request runs.
    builder.setPrimaryButtonText(activity.resources.getString(R.string.accepting_contributor_invite))
    acceptContributorInvite(activity, section, invite) { success ->
        builder.hidePrimaryButton()
        if (success) {
            addRemoteIdToPrompts(section.remoteId)
            showJoinSuccessMessageDelayed(activity)
        }
    }
}

internal fun handleInviteAcceptance(activity: BaseActivity, section: Section, invite: Invite) {
    // Ignores the invite unless the activity is resumed, so no dialog is shown over a paused or
    // closing screen.
    if (!activity.isResumed()) {
        return
    }
    // On first launch the invite is handed to a fresh launch intent with extra_show_invite_dialog
    // set, the smart-link message flag is turned off, and this activity finishes.
    if (FlipboardManager.instance.isFirstLaunch) {
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val intent: Intent = NavigationHelper.createLaunchIntent(activity)
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
    } else {
        showInviteAcceptSheet(activity, section, invite)
    }
}

internal fun acceptContributorInvite(
    activity: BaseActivity,
    section: Section,
    invite: Invite,
    performActionAfterInviteAcceptance: ((Boolean) -> Unit)?
) {
    // The accept usage event is sent before the network call, so it is logged whether or not the
    // accept succeeds.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()
    // The request runs on the IO scheduler, and every following doOnNext and the doOnError run on
    // the main thread.
    FlipboardManager.instance.flapNetwork
        .acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { if (!it.success) throw IllegalStateException(it.errormessage) } // a refused invite goes to the error dialog
        .doOnNext(Consumer<AcceptInviteResponse> {
            // A successful accept clears the first-launch state, so a user who accepts an invite
            // is no longer treated as first-launch.
            if (FlipboardManager.instance.isFirstLaunch) {
                FlipboardManager.instance.setShowFirstLaunch(false)
                FlipboardManager.instance.flipManager()
            }
            FlipboardManager.instance.user.fetchMagazines()
            // An empty section is refreshed, and the callback gets true only after loading ends; a
            // section that already has items reports true at once.
            if (!section.hasItems()) {
                // Wait for the refresh to finish before reporting success
                section.addObserver(object : MessageObserver<Section, Section.SectionMessage, Any?> {
                    override fun onMessage(observable: Section, message: Section.SectionMessage, obj: Any?) {
                        // The end of a refresh is taken to be an IN_PROGRESS message whose payload
                        // is false; the observer then removes itself, so it fires only once.
                        if (message == Section.SectionMessage.IN_PROGRESS && obj == false) {
                            observable.removeObserver(this)
                            FlipboardManager.instance.postOnMainThread {
                                performActionAfterInviteAcceptance?.invoke(true)
                            }
                        }
                    }
                })
                SectionRefresher.refresh(section, true)
            } else {
                performActionAfterInviteAcceptance?.invoke(true)
            }
        })
        .doOnNext(Consumer<AcceptInviteResponse> {
            // Takes the first result as the TOC section and yields null when results are null or
            // empty.
            val tocSection = it?.results?.let { r ->
                if (r.isEmpty()) null else r[0]
            }
            if (tocSection != null) {
                // The first result is added to favorites only when the response's created flag is
                // true, wrapped in a new Section and reported through the shared handle helper.
                if (it?.created == true) {
                    val section = Section(tocSection)
                    FavoritesManager.addFavorite(section, "toc").handle(
                        activity,
                        section,
                        UsageEvent.EventDataType.group_magazine_invite_accept,
                        UsageEvent.MethodEventData.group_magazine_invite_accept,
                        "group_magazine_invite_accept",
                        false
                    )
                }
            }
        })
        .doOnError(Consumer<Throwable> {
            // Any error, including the IllegalStateException thrown above for success=false, shows
            // this alert. The caller gets false only when the dialog is dismissed.
            val dialog = FLChoiceDialogFragment()
            dialog.setTitleRes(R.string.accept_invite_alert_title)
            dialog.setTitleRes2(R.string.accept_invite_alert_message)
            dialog.setPositiveTextRes(R.string.ok_button)
            dialog.setListener(object : FLDialogListenerAdapter() {
                override fun onDismiss(dialog: DialogFragment) {
                    performActionAfterInviteAcceptance?.invoke(false)
                }
            })
            dialog.show(activity.supportFragmentManager, "accept_invite")
        })
        .subscribe(ObserverAdapter())
}

internal fun showLoginRequiredForInvite(activity: BaseActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
    // Asks the user to create an account before accepting. Cancelling never calls
    // performActionAfterLogin.
    val dialog = FLChoiceDialogFragment()
    dialog.setTitleRes(R.string.accept_invite_flipboard_account_required_alert_title)
    dialog.setTitle2(StringFormatter.format(activity.getString(R.string.first_launch_required_to_accept_invite_message), invite.title))
    dialog.setPositiveTextRes(R.string.fl_account_create_button_title)
    dialog.setNegativeTextRes(R.string.cancel_button)
    dialog.setListener(object : FLDialogListenerAdapter() {
        override fun onPositiveClick(dialog: DialogFragment) {
            // Opens the login screen with request code 10026. The follow-up action runs only when
            // the login result is successful.
            AccountLoginActivity.launch(
                activity,
                "invite",
                inFirstLaunch = false,
                requestCode = 10026
            ) { loginResult ->
                if (loginResult.isSuccessful) {
                    performActionAfterLogin.invoke()
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            // Cancelling closes the activity only when the section has no items loaded; otherwise
            // the user stays on the current content.
            if (!section.hasItems()) {
                activity.finish()
            }
        }
    })
    dialog.show(activity.supportFragmentManager, "create_for_invite")
}

/**
 * Finds the board for the given root topic, creating it if needed, and adds the magazine to it.
 */
internal fun createTopicalBoard(activity: BaseActivity, magazineSection: Section, rootTopicId: String, magazineTitle: String?) {
    // Fetches all boards on IO and picks the first one whose root topic remote id equals
    // rootTopicId. Boards with no root topic are skipped.
    AppUtils.subscribeOnIo(FlipboardManager.instance.flapNetwork.fetchBoards())
        .flatMap { boardsResponse ->
            val foundBoard = boardsResponse.results.firstOrNull { result ->
                val boardRootTopic = result.rootTopic
                boardRootTopic != null && boardRootTopic.remoteid == rootTopicId
            }
            val topicalBoard = foundBoard
            if (topicalBoard != null) {
                // An existing board is only associated with the magazine; no new board is created
                // and no create event is logged.
                associateBoardWithMagazine(Section(topicalBoard), magazineSection, rootTopicId)
            } else {
                // Creates a new board named after the magazine title, with rootTopicId as both
                // root and only topic. first() throws when results are empty, and that error goes
                // into the doOnError below.
                AppUtils.observeOnMain(
                    FlipboardManager.instance.flapNetwork.createBoard(magazineTitle, rootTopicId, listOf(rootTopicId))
                        .map { boardResp -> Section(boardResp.results.first()) }
                )
                    .flatMap { boardSection ->
                        FavoritesManager.events.post(FavoritesManager.FavoritesEvent.RemoteIdAdded(boardSection.remoteId))
                        // A created board is announced to FavoritesManager listeners, logged as a
                        // successful creation with value 1, and favorited without waiting for that
                        // call, before the association starts.
                        logMagazineCreateEvent("topical_board", 1, "home_carousel", boardSection.tocSection)
                        FavoritesManager.addFavorite(boardSection, "board_creation").subscribe(ObserverAdapter())
                        associateBoardWithMagazine(boardSection, magazineSection, rootTopicId)
                    }
                    .doOnError { logMagazineCreateEvent("topical_board", 0, "home_carousel") }
            }
        }
        .doOnComplete {
            // This runs only when the whole chain completes. A failed association still shares the
            // link, because that step turns errors into 0, but a failed fetch or create does not.
            shareSectionLink(activity, magazineSection, rootTopicId, "magazine_create")
        }
        .subscribe(ObserverAdapter())
}

internal fun removeSelfFromContributors(activity: BaseActivity, section: Section) {
    var magazineId = section.remoteId
    // Adds the "auth/" prefix to the id when it is missing, so "abc" and "auth/abc" both look up
    // "auth/abc" in the user's magazines.
    if (!magazineId.startsWith("auth/")) {
        magazineId = "auth/$magazineId"
    }
    // Returns quietly, with no dialog, when the magazine is not among the user's magazines, has no
    // magazine target, or the current user is not among the section's contributors.
    val magazine = FlipboardManager.instance.user.getMagazineById(magazineId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val userId = FlipboardManager.instance.user.uid
    val commentary = section.contributors?.firstOrNull { it.userid == userId } ?: return

    val dialog = FLChoiceDialogFragment()
    dialog.setTitleRes(R.string.action_sheet_remove_self_from_contributors)
    val followingFormatString = activity.getString(R.string.remove_self_from_contributors_alert_message_format)
    val message = String.format(followingFormatString, section.displayTitle)
    dialog.setTitle2(message)
    dialog.setPositiveTextRes(R.string.remove_button)
    dialog.setNegativeTextRes(R.string.cancel_button)
    dialog.setListener(object : FLDialogListenerAdapter() {
        override fun onPositiveClick(dialog: DialogFragment) {
            // The contributor entry found above is passed to removeContributor, so it must be the
            // current user's own entry.
            section.removeContributor(commentary, object : FlapClient.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.user.fetchMagazines()
                    // After a removal the magazine list is fetched again. A magazine that is still
                    // visible refreshes the section; otherwise a resumed activity is finished from
                    // the main thread.
                    if (magazine.isMagazineVisible()) {
                        SectionRefresher.refresh(section, false)
                    } else if (activity.isResumed()) {
                        FlipboardManager.instance.postOnMainThread { activity.finish() }
                    }
                }

                override fun onError(s: String?) {
                    // The error toast appears only while the activity is resumed, so a failure
                    // after the user leaves the screen shows nothing.
                    if (activity.isResumed()) {
                        ToastHelper.showError(activity, activity.getString(R.string.please_try_again_later))
                    }
                }
            })
        }
    })
    dialog.show(activity, "remove_self_from_contributors")
}
}
