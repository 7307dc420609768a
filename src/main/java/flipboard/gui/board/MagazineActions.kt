/*
 * Builds the magazine and section management actions: action sheets and dialogs for creating,
 * editing, sharing, making private, adding to home and deleting, plus the usage events those
 * actions log. Menus such as showEditMenu and showDeleteMenuForSection only wire entries to the
 * other functions here. Edits of title, description and visibility all go through
 * saveMagazineDetails, which mutates the Magazine, saves it through the user and refreshes the
 * section. Rx flows subscribe on IO and observe on main. findSectionByRemoteId turns network
 * errors into an empty Optional, so sharing and opening a magazine see no error from that lookup.
 */
@file:JvmName("MagazineActions")

package flipboard.gui.board

import android.text.InputType
import android.widget.CompoundButton
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.ToastHelper
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaxFavoritesException
import flipboard.service.Section
import flipboard.service.SectionRefresher
import app.toolbox.Format
import app.util.ScreenUtil
import app.util.getColorCompat
import app.util.observeOnMain
import app.util.rx.DisposableSubscriber
import flipboard.toolbox.rx.Optional
import app.util.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import core.usage.UsageHelper
import flipboard.util.ActionSheet
import flipboard.util.FeedItemUtil
import flipboard.util.MagazineCoverUtil
import flipboard.util.NavigationHelper
import flipboard.util.SocialActions
import flipboard.util.ActivityUtils
import io.reactivex.Observable

/**
 * Used both as the label of the description entry and as the description dialog's title;
 * showEditDialog compares its titleRes against this value to decide whether the input is saved as
 * description or as title.
 */
private val titleEditDescription = R.string.magazine_editing_edit_description

/**
 * Shows three creation choices that differ only in the MagazineType passed to
 * CreateCustomMagazineActivity; fromSection, navFrom and remoteId are forwarded unchanged to
 * whichever one is tapped.
 */
fun showCreateMagazineDialog(activity: BaseActivity, fromSection: Boolean, navFrom: String, remoteId: String? = null) {
    val actionSheet = ActionSheet(activity)
    actionSheet.addResourceAction(R.string.make_a_magazine_for_specific_sources_title, R.string.make_a_magazine_for_specific_source_subtitle) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, fromSection, navFrom, 1338, remoteId = remoteId)
    }
    actionSheet.addResourceAction(R.string.make_a_magazine_for_sharing_in_group_title, R.string.make_a_magazine_for_sharing_in_group_subtitle) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, fromSection, navFrom, 1338, remoteId = remoteId)
    }
    actionSheet.addResourceAction(R.string.make_a_magazine_for_collecting_title, R.string.make_a_magazine_for_collecting_subtitle) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Magazine, fromSection, navFrom, 1338, remoteId = remoteId)
    }
    actionSheet.show()
}

/**
 * Every entry opens a further dialog or action with the same section, magazine and navigation
 * data. The settings-entry usage event is logged when the sheet opens, not when an entry is
 * chosen.
 */
fun showEditMenu(flipboardActivity: BaseActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)
    actionSheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_title)) {
        showEditTitleDialog(flipboardActivity, section, magazine, navMethod, navFrom)
    }

    actionSheet.addAction(flipboardActivity.getString(titleEditDescription)) {
        showEditDescriptionDialog(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    actionSheet.addAction(flipboardActivity.getString(R.string.magazine_menu_edit_contributors)) { NavigationHelper.openContributors(flipboardActivity, section.remoteId, navFrom) }
    actionSheet.addAction(flipboardActivity.getString(R.string.action_sheet_reset_cover)) { resetCover(flipboardActivity, section, magazine, navMethod, navFrom) }
    actionSheet.addAction(flipboardActivity.getString(R.string.magazine_menu_privacy)) { showPrivacyDialog(flipboardActivity, section, magazine, navMethod, navFrom) }
    actionSheet.addAction(
            flipboardActivity.getString(R.string.action_sheet_delete_section),
            Format.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle),
            descriptionColor = flipboardActivity.getColorCompat(R.color.gray_medium)
    ) {
        // Passes the magazine's own magazineTarget, so the default lookup by section.remoteId in
        // showDeleteSectionDialog is bypassed.
        showDeleteSectionDialog(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
    }
    actionSheet.show()

    MagazineSettingsLogger.log(navMethod, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Shares with useImage set to true, so postShare captures a share image from the activity before
 * building the invite.
 */
fun Magazine.inviteToContribute(activity: BaseActivity, partnerId: String?, navFrom: String) {
    shareMagazine(activity, remoteid, title, image?.getLargestAvailableUrl(), null, true, partnerId, navFrom)
}

/**
 * getShareUrls emits a (url, token) pair. The destructured url shadows the url parameter, so the
 * invite uses the returned share url. Passing the parameter url into getShareUrls is its only use
 * here.
 */
private fun postShare(
        activity: BaseActivity,
        accountName: String?,
        remoteId: String?,
        title: String?,
        url: String?,
        partnerId: String?,
        useImage: Boolean,
        jotUserId: String?,
        navFrom: String
) {
    SocialActions.getShareUrls(activity, remoteId, title, url, true, jotUserId)
            .doOnNext { (url, token) ->
                val image = if (useImage) SocialActions.captureShareImage(activity) else null
                SocialActions.shareContributorInvite(activity, accountName, title, url, token, image, remoteId, partnerId, navFrom)
            }
            .subscribe(DisposableSubscriber())
}

/**
 * The switch shows "private" as checked, which is the inverse of isMagazineVisible. A change
 * disables the switch, logs at once with success 1, and after 500 ms applies the new visibility
 * and saves it with the current title and description unchanged.
 */
fun showPrivacyDialog(flipboardActivity: BaseActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    var toggleSelection = false
    val actionSheet = ActionSheet.create(flipboardActivity)
    val privacyView = actionSheet.inflateCustomView(R.layout.privacy_item)
    val toggle = privacyView.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
    // The initial state is set before the listener is attached, so opening the sheet does not
    // trigger a save.
    toggle.isChecked = !magazine.isMagazineVisible
    val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        toggle.isEnabled = false
        toggleSelection = true

        FlipboardManager.instance.postDelayed(500L, Runnable {
            // Checked maps to privateMagazine and unchecked to publicMagazine. The value is
            // computed inside the delayed runnable from the isChecked captured at tap time.
            val visibility = if (isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            magazine.magazineVisibility = visibility
            saveMagazineDetails(flipboardActivity, magazine, section, magazine.title, magazine.description, navMethod, navFrom)
            logVisibilityEvent(visibility, if (toggleSelection) 0 else 1, navFrom, null, section.remoteId, section.remoteId)
        })
        logVisibilityEvent(if (isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine,
                1, navFrom, null, section.remoteId, section.remoteId)
    }
    toggle.setOnCheckedChangeListener(onCheckedChangeListener)
    actionSheet.addCustomView(privacyView)
    actionSheet.show()
}

/**
 * Shared OK/Cancel wiring for the title and description dialogs. On OK, input that passes the
 * EditText's validators is saved and the dialog closes. Invalid input shakes the field and leaves
 * the dialog open. Any dismissal hides the keyboard.
 */
private fun showEditDialog(editDialog: EditTextDialog, activity: BaseActivity, magazine: Magazine, section: Section,
                           @StringRes titleRes: Int, navMethod: UsageEvent.MethodEventData,
                           navFrom: String) {
    editDialog.setTitleRes(titleRes)
    editDialog.setCancelableOnTouchOutside(false)
    editDialog.setPositiveTextRes(R.string.ok_button)
    editDialog.setNegativeTextRes(R.string.cancel_button)
    editDialog.setListener(object : FLDialogListenerAdapter() {
        override fun onPositiveClick(dialog: DialogFragment) {
            val editText = editDialog.editText
            if (editText != null) {
                if (editText.isValid) {
                    // Only the field being edited takes the new text; the other keeps the
                    // magazine's current value. For example, editing the description saves
                    // magazine.title together with the typed text.
                    if (titleRes == titleEditDescription) {
                        saveMagazineDetails(activity, magazine, section, magazine.title, editText.text.toString(), navMethod, navFrom)
                    } else {
                        saveMagazineDetails(activity, magazine, section, editText.text.toString(), magazine.description, navMethod, navFrom)
                    }
                    dialog.dismiss()
                } else {
                    ScreenUtil.createShakeAnimation(editText).start()
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDismiss(dialog: DialogFragment) {
            ScreenUtil.hideKeyboard(activity)
        }
    })
    editDialog.show(activity, "edit_dialog")
}

/**
 * Requires a "flipboard" account on the user and a non-null title; otherwise it only shows a
 * generic share error. With a non-blank jotUserId the share goes straight to postShare.
 */
private fun shareMagazine(activity: BaseActivity, remoteId: String, title: String?, url: String?, partnerId: String?, useImage: Boolean, jotUserId: String?, navFrom: String) {
    val account = FlipboardManager.instance.user.findAccount("flipboard")
    if (account != null && title != null) {
        if (jotUserId.isNullOrBlank()) {
            // With no jotUserId, the boards list is fetched and the rootTopic remoteid of the
            // board containing remoteId is used. If no board matches or the fetch fails, the
            // Optional is empty and postShare gets null.
            findSectionByRemoteId(remoteId)
                    .doOnNext { wrapper ->
                        val section = wrapper.value
                        postShare(activity, account.name, remoteId, title, url, partnerId, useImage, section?.rootTopic?.remoteid, navFrom)
                    }.subscribe(DisposableSubscriber())
        } else {
            postShare(activity, account.name, remoteId, title, url, partnerId, useImage, jotUserId, navFrom)
        }
    } else {
        ToastHelper.showError(activity, activity.getString(R.string.share_error_generic))
    }
}

/**
 * Writes title and description onto the Magazine first, then saves it through the user. The
 * progress dialog appears only if no result arrives within 500 ms.
 */
private fun saveMagazineDetails(
        activity: BaseActivity,
        magazine: Magazine,
        section: Section,
        title: String,
        description: String?,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
) {
    val progressDialog = FLProgressDialogFragment()
    progressDialog.setTitleRes(R.string.editing_magazine_progress_text)
    progressDialog.setListener(object : FLDialogListenerAdapter() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    // Posted with a delay instead of shown directly, so quick saves never flash a progress dialog.
    val progressRunnable = Runnable { progressDialog.show(activity.supportFragmentManager, "editing_magazine") }
    val callback = object : FlapClient.Callback<Map<String, Any>> {
        // Logs success 1, then on the main thread stores the updated magazine on the user, closes
        // the progress dialog, shows a done message and force-refreshes the section.
        override fun onSuccess(result: Map<String, Any>) {
            logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
            FlipboardManager.instance.postOnMainThread {
                FlipboardManager.instance.user.updateMagazine(magazine)
                finish()
                activity.dialogHelper.show(activity.getString(R.string.done_button))
                SectionRefresher.refresh(section, true)
            }
        }

        // Logs success 0 and shows an edit error on the main thread. The title and description
        // written onto the Magazine are not reset here.
        override fun onError(message: String) {
            logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
            FlipboardManager.instance.postOnMainThread {
                finish()
                activity.dialogHelper.showError(activity.getString(R.string.edit_magazine_error_message))
            }
        }

        // Cancels the delayed progress dialog and hides it if it was already shown
        fun finish() {
            FlipboardManager.instance.removeCallbacks(progressRunnable)
            // Dismissal is skipped when the activity is not resumed.
            if (activity.isResumed) {
                progressDialog.dismiss()
            }
        }
    }
    // The mutation happens before the save is started.
    magazine.title = title
    magazine.description = description
    FlipboardManager.instance.user.saveMagazineChange(magazine, callback)
    FlipboardManager.instance.postDelayed(500L, progressRunnable)
}

/**
 * Offers an "edit" entry only when the current user authored the magazine that
 * section.meta.magazineTarget points to, then always appends the home and delete entries from
 * addHomeAction.
 */
fun showDeleteMenuForSection(flipboardActivity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    val magazineUserId = magazine?.author?.userid
    if (magazineUserId == FlipboardManager.instance.user.uid) {
        // The !! relies on the equality check above; the entry title is formatted with the
        // magazine title.
        val editSection = Format.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), magazine!!.title)
        actionSheet.addAction(editSection) {
            showEditMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
    actionSheet.addHomeAction(flipboardActivity, section, navMethod, navFrom)
    actionSheet.show()
}

/**
 * Adds at most one home entry and at most one delete entry. A section already in favorites gets
 * "remove"; one that is not, and is not cover stories, gets "add". A cover-stories section that is
 * not in favorites gets no home entry.
 */
fun ActionSheet.addHomeAction(
        flipboardActivity: BaseActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        withDelete: Boolean = true
) {
    if (FavoritesManager.containsSection(section)) {
        addAction(
                flipboardActivity.getString(R.string.action_sheet_remove_from_home),
                Format.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_subtitle_format), section.displayTitle),
                descriptionColor = flipboardActivity.getColorCompat(R.color.gray_medium)
        ) {
            FavoritesManager.removeFavorite(section, navFrom).handle(flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
        }
    } else if (!section.isCoverStories) {
        addResourceAction(R.string.action_sheet_add_to_home) {
            // Adds are logged through FavoritesManager with the fixed source "toc"; removals pass
            // the caller's navFrom.
            FavoritesManager.addFavorite(section, "toc").handle(flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
        }
    }
    // Delete is offered when withDelete is true and the section is either a board or a magazine
    // authored by the current user.
    if (withDelete && (section.isBoard || FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid)) {
        addAction(
                flipboardActivity.getString(R.string.action_sheet_delete_section),
                Format.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle),
                descriptionColor = flipboardActivity.getColorCompat(R.color.gray_medium)
        ) {
            // Boards are deleted through BoardActions with their boardId; magazines go through the
            // confirmation dialog below.
            if (section.isBoard) {
                BoardActions.showDeleteDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
            } else {
                showDeleteSectionDialog(flipboardActivity, section, navMethod, navFrom)
            }
        }
    }
}

/**
 * Runs the receiver with a loading dialog shown at once. Work subscribes on IO, results arrive on
 * main, and the chain is bound to the activity through ActivityUtils.bindTo. Each emitted item
 * logs success 1, and an error logs success 0.
 */
fun Observable<*>.handle(activity: BaseActivity, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String,
                         showError: Boolean = true) {
    val dialog = FLProgressDialogFragment()
    dialog.setTitleRes(R.string.loading)
    dialog.show(activity, "loading")
    ActivityUtils.bindTo(subscribeOnIo().observeOnMain(), activity)
            .doOnNext { logSectionEdit(section, eventType, navMethod, navFrom, 1) }
            .doOnError {
                logSectionEdit(section, eventType, navMethod, navFrom, 0)
                // With showError set, a MaxFavoritesException gets the favorites-full alert and
                // any other error a generic retry dialog.
                if (showError) {
                    if (it is MaxFavoritesException) {
                        FavoritesFullAlert.showFullAlert(activity, section.displayTitle.orEmpty())
                    } else {
                        FLChoiceDialogFragment().apply {
                            setTitleRes(R.string.compose_upload_failed_title)
                            setTitleRes2(R.string.please_try_again_later)
                            show(activity, "error")
                        }
                    }
                }
            }
            .doFinally { dialog.dismiss() }
            .subscribe(DisposableSubscriber())
}

/**
 * Shares without a captured image; the third argument passed is the section's imageUrl.
 */
fun shareSectionLink(activity: BaseActivity, section: Section, partnerId: String?, navFrom: String) {
    shareMagazine(activity, section.remoteId, section.displayTitle, section.imageUrl, section.partnerId2, false, partnerId, navFrom)
}

/**
 * The default magazineTarget is looked up from the user's magazines by section.remoteId and is
 * null when none matches. Only the positive button triggers the deletion.
 */
fun showDeleteSectionDialog(flipboardActivity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.user.getMagazineById(section.remoteId)?.magazineTarget) {
    val choiceDialog = FLChoiceDialogFragment()
    choiceDialog.setTitle(flipboardActivity.getString(R.string.delete_section_alert_title))
    choiceDialog.setTitle2(Format.format(flipboardActivity.getString(R.string.delete_section_alert_message_format), section.displayTitle))
    choiceDialog.setPositiveTextRes(R.string.delete_button)
    choiceDialog.setNegativeTextRes(R.string.cancel_button)
    choiceDialog.setListener(object : FLDialogListenerAdapter() {
        override fun onPositiveClick(dialog: DialogFragment) {
            FlipboardManager.instance.user.deleteMagazine(flipboardActivity, section, magazineTarget, navMethod, navFrom)
        }
    })
    choiceDialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Shows the generic delete-failed error through the activity's dialog helper.
 */
fun showDeleteFailed(activity: BaseActivity) {
    val errorMessage = activity.resources.getString(R.string.flip_error_delete_failed)
    activity.dialogHelper.showError(errorMessage)
}

/**
 * Title input capitalizes words, turns off suggestions and is single line, with a 140-character
 * limit on the field.
 */
fun showEditTitleDialog(flipboardActivity: BaseActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val maxTitleCharacterCount = 140
    val editDialog = EditTextDialog()
    editDialog.inputType = (InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
    editDialog.maxCharacters = maxTitleCharacterCount
    editDialog.singleLine = true
    editDialog.text = magazine.title
    editDialog.textWatchers.add(object : METValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            // Valid only when non-empty and shorter than 140 characters. A 139-character title
            // passes and a 140-character one is shaken back by showEditDialog.
            return !isEmpty && text.length < 140
        }
    })
    showEditDialog(
            editDialog, flipboardActivity, magazine, section,
            R.string.edit_magazine_title, navMethod, navFrom
    )
}

/**
 * Description input capitalizes sentences and may span up to 8 lines. No validator is added here,
 * unlike the title dialog.
 */
fun showEditDescriptionDialog(flipboardActivity: BaseActivity, section: Section, magazine: Magazine,
                              navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val editDialog = EditTextDialog()
    editDialog.inputType = (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    editDialog.maxLines = 8
    editDialog.text = magazine.description
    // Passing titleEditDescription as the title is what makes showEditDialog save the input as the
    // description.
    showEditDialog(editDialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Opens the board that contains this section's magazine. If the lookup finds none, or the fetch
 * fails and yields an empty Optional, it opens home instead. Both paths pass "magazine_view" as
 * the navigation source.
 */
fun openMagazineView(activity: BaseActivity, section: Section) {
    findSectionByRemoteId(section.remoteId)
            .doOnNext {
                val value = it.value
                if (value != null) {
                    SectionLauncher.createFromToc(value).launch(activity, "magazine_view")
                } else {
                    NavigationHelper.openHome(activity, "magazine_view")
                }
            }.subscribe(DisposableSubscriber())
}

fun logMagazineViewTap(section: Section) {
    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
    // number_items counts only items that are not section covers. For example, 10 items with 1
    // cover record 9.
    event.set(UsageEvent.CommonEventData.number_items, section.items.filter { !it.isSectionCover }.size)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * target_id is the comma-joined remoteids of the subsections, e.g. "a,b" for two subsections. The
 * description length fills createMagazineEvent's picCount slot, so it is recorded as tap_count.
 */
fun logMagazineCreateEvent(type: String, successState: Int, navFrom: String?, tocSection: TocSection? = null) {
    val event = createMagazineEvent(type, successState, navFrom, tocSection?.remoteid, tocSection?.title, tocSection?.description?.length)
            .set(UsageEvent.CommonEventData.section_id, tocSection?.remoteid)
    event.set(UsageEvent.CommonEventData.target_id, tocSection?.subsections?.joinToString(",") { it.remoteid })
            .submit()
}

fun logVisibilityEvent(magazineVisibility: MagazineVisibility, successState: Int, navFrom: String?, picCount: Int?,
                       magId: String? = null, magName: String? = null) {
    // The event type is "private_mag" for privateMagazine and "public_mag" for every other
    // visibility.
    createMagazineEvent(if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag",
            successState, navFrom, magId, magName, picCount).submit()
}

/**
 * successState is written unchanged; callers here use 1 for success and 0 for failure.
 */
fun logSectionEdit(
        section: Section,
        type: UsageEvent.EventDataType,
        eventMethod: UsageEvent.MethodEventData?,
        navFrom: String,
        successState: Int
) {
    UsageHelper.create(
            UsageEvent.EventCategory.magazine,
            UsageEvent.EventAction.edit, section
    ).set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, eventMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, successState)
            .submit()
}

/**
 * Builds the event without submitting it, so callers can add fields first. number_items is the
 * user's magazine count at the moment the event is built.
 */
fun createMagazineEvent(type: String, successState: Int, navFrom: String?,
                        magId: String?, magname: String?, picCount: Int?): UsageEvent {
    val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
    event.set(UsageEvent.CommonEventData.type, type)
    event.set(UsageEvent.CommonEventData.magazine_id, magId)
    event.set(UsageEvent.CommonEventData.magazine_name, magname)
    event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
    event.set(UsageEvent.CommonEventData.success, successState)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.set(UsageEvent.CommonEventData.tap_count, picCount)
    return event
}

/**
 * On success, logs a change_cover edit with 1 and shows a done toast. On error, it only writes a
 * debug log and logs 0, with no message to the user.
 */
fun resetCover(flipboardActivity: BaseActivity, section: Section, magazine: Magazine,
               navMethod: UsageEvent.MethodEventData, navFrom: String) {
    MagazineCoverUtil.resetCover(magazine, object : FlapClient.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            MagazineCoverUtil.logger.debug("successfully reset the cover: $result")
            logSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            ToastHelper.show(flipboardActivity, flipboardActivity.getString(R.string.done_button))
        }

        override fun onError(message: String) {
            MagazineCoverUtil.logger.debug("resetting the magazine cover has failed: $message")
            logSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

fun logInviteEvent(eventAction: UsageEvent.EventAction, remoteId: String?, partnerId: String?, inviteLink: String?, navFrom: String?) {
    // The invite target is always email. remoteId fills both section_id and magazine_id.
    val inviteTarget = UsageEvent.InviteTarget.email
    UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, remoteId)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.url, inviteLink)
            .set(UsageEvent.CommonEventData.target_id, inviteTarget)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}

/**
 * Fetches all boards and returns the first one whose magazine links match remoteId by
 * Section.sameRemoteId, wrapped in Optional. No match gives an empty Optional. onErrorReturn maps
 * any failure to an empty Optional, so subscribers never receive an error from this chain.
 */
fun findSectionByRemoteId(remoteId: String): Observable<Optional<TocSection>> =
        FlipboardManager.instance.flapNetwork.fetchBoards().subscribeOnIo().observeOnMain()
                .map {
                    val section = it.results.firstOrNull { toc ->
                        toc.magazines.any { link ->
                            Section.sameRemoteId(remoteId, link.remoteid)
                        }
                    }
                    Optional(section)
                }
                .onErrorReturn { Optional(null) }
