/*
 * Board management actions run from a BaseActivity: an edit action sheet that leads to title or
 * description dialogs, source editing and deletion, plus a bottom sheet for the board and a way to
 * hide a franchise. Each network call is subscribed on IO and observed on the main thread. A
 * progress dialog is shown first and dismissed in doFinally, but only while the activity is
 * resumed. Deletion removes the section from favorites first when it is one. Editing fetches fresh
 * board info so the update carries the current version and keeps the field that wasn't edited.
 */
package flipboard.gui.board

import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import core.app.R
import app.util.AppUtils
import app.util.ScreenUtil
import app.util.StringFormatter
import app.util.rx.DisposableSubscriber
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.BaseActivity
import flipboard.gui.EduSheetDialogBuilder
import flipboard.gui.ToastHelper
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.SectionSourcesSheet
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.BoardRemoved
import flipboard.service.SectionUpdatedEvent
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActivityUtils
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import android.text.InputType
import android.view.View

object BoardActions {

    /**
     * Deletes the board through flapNetwork and posts BoardRemoved for the current user only if
     * the response reports success. An unsuccessful response and a thrown error both go to
     * showDeleteFailed. The progress dialog is dismissed only while the activity is resumed.
     */
    private fun deleteBoard(boardId: String?, activity: BaseActivity, section: Section, progressDialog: FLProgressDialogFragment) {
        val deleteBoard = FlipboardManager.instance.flapNetwork.deleteBoard(boardId)
        val observeOnMain = AppUtils.observeOnMain(AppUtils.subscribeOnIo(deleteBoard))
        observeOnMain.doOnNext(Consumer<FlipboardBaseResponse> {
            if (it.success) {
                UserSession.events.post(BoardRemoved(FlipboardManager.instance.user, section))
            } else {
                showDeleteFailed(activity)
            }
        }).doOnError(Consumer<Throwable> {
            showDeleteFailed(activity)
        }).doFinally(Action {
            if (activity.isResumed) {
                progressDialog.dismiss()
            }
        }).subscribe(DisposableSubscriber())
    }

    /**
     * Wires up and shows an edit dialog for either the title or the description. If the activity
     * is no longer resumed when the board info arrives, nothing is shown and the fetched info is
     * dropped.
     */
    private fun configureEditDialog(
            editDialog: EditTextDialog,
            activity: BaseActivity,
            section: Section,
            sectionInfo: TocSection,
            editTitle: Boolean,
            event: UsageEvent.MethodEventData,
            from: String
    ) {
        if (activity.isResumed) {
            editDialog.setTitleRes(if (editTitle) R.string.edit_magazine_title else R.string.magazine_editing_edit_description)
            editDialog.setCancelableOnTouchOutside(false)
            editDialog.setPositiveTextRes(R.string.ok_button)
            editDialog.setNegativeTextRes(R.string.cancel_button)
            editDialog.setListener(object : FLDialogListenerAdapter() {
                // The listener body runs inside dialog.run, so the bare dismiss() below dismisses
                // the clicked dialog. The dialog only closes on valid input. Invalid input shakes
                // the field and leaves the dialog open. If editText is null, the click does
                // nothing.
                override fun onPositiveClick(dialog: DialogFragment) = dialog.run {
                    editDialog.editText?.let {
                        if (it.isValid) {
                            // Only the edited field takes the typed text. The other field is sent
                            // back unchanged from sectionInfo, so editing the title keeps the
                            // current description and the reverse.
                            if (editTitle) {
                                sendBoardUpdate(activity, section, sectionInfo, it.text.toString(), sectionInfo.description, event, from)
                            } else {
                                sendBoardUpdate(activity, section, sectionInfo, sectionInfo.title, it.text.toString(), event, from)
                            }
                            dismiss()
                        } else {
                            ScreenUtil.createShakeAnimation(it).start()
                        }
                    }
                    // The let block yields a value, so Unit is returned explicitly to match the
                    // override's return type.
                    Unit
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    dialog.dismiss()
                }

                // The keyboard is hidden on every dismissal, whether from OK, cancel or anything
                // else.
                override fun onDismiss(dialog: DialogFragment) {
                    ScreenUtil.hideKeyboard(activity)
                }
            })
            editDialog.show(activity, "edit_dialog")
        }
    }

    /**
     * Shows a delete confirmation naming the section. onFavoritesChanged defaults to a no-op and
     * receives the updated favorites list only when the section was a favorite and unfavoriting
     * succeeded.
     */
    fun showDeleteDialog(section: Section, activity: BaseActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String, onFavoritesChanged: (List<Section>) -> Unit = {}) {
        val deleteDialog = FLChoiceDialogFragment().apply {
            setTitle(activity.getString(R.string.delete_section_alert_title))
            setTitle2(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.displayTitle))
            setPositiveTextRes(R.string.delete_button)
            setNegativeTextRes(R.string.cancel_button)
            setListener(DeleteBoardDialogCallback(activity, section, navMethod, navFrom, boardId, onFavoritesChanged))
        }
        deleteDialog.show(activity, "delete_board")
    }

    /**
     * Holds everything the deletion needs so the inner handlers can reach it through the outer
     * instance.
     */
    private class DeleteBoardDialogCallback(private val activity: BaseActivity,
                                            private val section: Section,
                                            private val navMethod: UsageEvent.MethodEventData,
                                            private val navFrom: String,
                                            private val boardId: String?,
                                            private val onSectionsChanged: (List<Section>) -> Unit)
        : FLDialogListenerAdapter() {
        /**
         * The loading dialog is created and shown before the branch, and both branches receive it
         * for later dismissal.
         */
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            val loadingDialog = FLProgressDialogFragment().apply {
                setTitleRes(R.string.loading)
                show(this@DeleteBoardDialogCallback.activity, "delete_board_loading")
            }
            //is section among the favorites
            if (FavoritesManager.containsSection(section)) {
                //unfavorite magazine first
                ActivityUtils.bindTo(AppUtils.observeOnMain(AppUtils.subscribeOnIo(
                        FavoritesManager.removeFavorite(section, "profile"))), activity)
                        .doOnError(DeleteErrorHandler())
                        .doOnNext(DeleteSuccessHandler(loadingDialog))
                        .subscribe(DisposableSubscriber<List<Section>>())
            } else {
                deleteBoard(boardId, activity, section, loadingDialog)
            }
        }

        /**
         * Runs after unfavoriting succeeds. It logs the delete with result 1 before the board
         * deletion request is even sent, then hands the new favorites list to the caller's
         * callback.
         */
        private inner class DeleteSuccessHandler(private val loadingDialog: FLProgressDialogFragment) : Consumer<List<Section>> {
            override fun accept(sections: List<Section>) {
                logSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                //then delete the board itself
                deleteBoard(boardId, activity, section, loadingDialog)
                //update favorites list
                onSectionsChanged(sections)
            }
        }

        /**
         * Logs the delete with result 0 and reports failure. The board itself is left untouched.
         */
        private inner class DeleteErrorHandler : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                logSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                showDeleteFailed(activity)
            }
        }
    }

    /**
     * Shows a progress dialog, whose neutral button only closes the dialog, then sends the new
     * title and description together with tocSection.version from the board info just fetched.
     */
    private fun sendBoardUpdate(
            activity: BaseActivity,
            section: Section,
            tocSection: TocSection,
            newTitle: String?,
            newDescription: String?,
            event: UsageEvent.MethodEventData,
            from: String
    ) {
        val loadingDialog = FLProgressDialogFragment().apply {
            setTitleRes(R.string.editing_magazine_progress_text)
            setListener(object : FLDialogListenerAdapter() {
                override fun onNeutralClick(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
        }
        loadingDialog.show(activity, "edit_board_loading")
        val boardCall = FlipboardManager.instance.flapNetwork.updateBoardTitleAndDescription(tocSection.boardId, newTitle, newDescription, tocSection.version)
        val boardCallObserver = AppUtils.observeOnMain(AppUtils.subscribeOnIo(boardCall))

        // On success it logs edit_title_description with 1, posts SectionUpdatedEvent, shows a
        // done message and refreshes the section. On error it logs 0 and shows an error message
        // instead.
        boardCallObserver.doOnNext(Consumer<BoardsResponse> {
            logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, event, from, 1)
            UserSession.events.post(SectionUpdatedEvent(FlipboardManager.instance.user, section))
            activity.dialogHelper.show(activity.getString(R.string.done_button))
            SectionRefresher.refresh(section, true)
        }).doOnError(Consumer<Throwable> {
            logSectionEdit(section, UsageEvent.EventDataType.edit_title_description, event, from, 0)
            activity.dialogHelper.showError(activity.getString(R.string.edit_magazine_error_message))
        }).doFinally(Action {
            if (activity.isResumed) {
                loadingDialog.dismiss()
            }
        }).subscribe(DisposableSubscriber())
    }

    /**
     * Builds a four-action sheet for edit title, edit description, edit sources and delete. The
     * delete action carries a gray subtitle that names the section. After showing the sheet, it
     * logs the subsections navigation.
     */
    fun showEditMenu(flipboardActivity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        ActionSheet.create(flipboardActivity).apply {
            val editTitle = flipboardActivity.getString(R.string.magazine_editing_edit_title)
            addAction(title = editTitle) {
                showEditBoardDialog(flipboardActivity, section, true, navMethod, navFrom)
            }
            val editDescription = flipboardActivity.getString(R.string.magazine_editing_edit_description)
            addAction(title = editDescription) {
                showEditBoardDialog(flipboardActivity, section, false, navMethod, navFrom)
            }
            val editSources = flipboardActivity.getString(R.string.action_sheet_edit_sources)
            addAction(title = editSources) {
                SectionSourcesSheet(flipboardActivity, section, navFrom = navFrom).show()
            }
            val deleteSection = flipboardActivity.getString(R.string.action_sheet_delete_section)
            val deleteSubtitle = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle)
            addAction(
                    title = deleteSection,
                    description = deleteSubtitle,
                    descriptionColor = AppUtils.getColor(flipboardActivity, R.color.gray_medium)
            ) {
                showDeleteDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
            }
        }.show()
        BoardUsageLogger.logSubsectionsNavigation(navMethod, navFrom, section.tocSection.subsections)
    }

    /**
     * Fetches the board first, so the dialog starts from the server's current text and version.
     * The progress dialog covers this fetch.
     */
    fun showEditBoardDialog(flipboardActivity: BaseActivity, section: Section, editTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val loadingDialog = FLProgressDialogFragment()
        loadingDialog.setTitleRes(R.string.loading)
        loadingDialog.show(flipboardActivity, "edit_board")
        val boardCall = FlipboardManager.instance.flapNetwork.getBoardInfo(section.boardId)
        val boardObserver = AppUtils.observeOnMain(AppUtils.subscribeOnIo(boardCall))
        boardObserver.doOnNext(Consumer<BoardsResponse> {
            // first() throws if results is empty. Because it runs inside doOnNext, RxJava turns
            // that into an error signal, so the doOnError below shows the edit error message.
            val sectionInfo = it.results.first()
            val editDialog = EditTextDialog().apply {
                if (editTitle) {
                    // Title input is a single line capped at 140 characters and checked by
                    // BoardTitleFilter. Description input below allows up to 8 lines with no extra
                    // validator.
                    inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    maxCharacters = 140
                    singleLine = true
                    text = sectionInfo.title
                    textWatchers.add(BoardTitleFilter(""))
                } else {
                    inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    maxLines = 8
                    text = sectionInfo.description
                }
            }
            configureEditDialog(editDialog, flipboardActivity, section, sectionInfo, editTitle, navMethod, navFrom)
        }).doOnError(Consumer<Throwable> {
            flipboardActivity.dialogHelper.showError(flipboardActivity.getString(R.string.edit_magazine_error_message))
        }).doFinally(Action {
            if (flipboardActivity.isResumed) {
                loadingDialog.dismiss()
            }
        }).subscribe(DisposableSubscriber())
    }

    /**
     * Any open sheet is dismissed before the board sheet replaces it. The peek height is two
     * thirds of the sheet layout's height, so a height of 1200 gives a peek of 800.
     */
    fun showBoardSheet(activity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSheetDismissedCallback: () -> Unit = {}) {
        activity.bottomSheet.dismissSheet()
        val board = BoardTopicSheet(section, activity, activity.bottomSheet, navMethod, navFrom, onSheetDismissedCallback)
        val doneButton = board.doneButton
        activity.bottomSheet.setPeekSheetTranslation(activity.bottomSheet.height * 2f / 3f)
        // The transformer runs as the sheet moves and sets the done button's y to the translation
        // minus the button's own height. With a translation of 800 and a button height of 120, y
        // is 680.
        activity.bottomSheet.showWithSheetView(board.contentView, object : BaseViewTransformer() {
            override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
                doneButton.y = translation - doneButton.height
            }
        })
        BoardUsageLogger.logSubsectionsNavigation(navMethod, navFrom, section.tocSection.subsections)
    }

    /**
     * A validator result of false marks the text invalid, which the positive click in
     * configureEditDialog checks through isValid.
     */
    class BoardTitleFilter(s: String) : METValidator(s) {
        override fun isValid(s: CharSequence, comp: Boolean): Boolean {
            // Any call with comp true fails. Otherwise lengths 0 to 139 pass and 140 fails, so an
            // empty title is accepted.
            return !comp && s.length < 140
        }
    }

    @JvmStatic
    fun hideFranchise(activity: BaseActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
        val actionSheet = ActionSheet.create(activity)
        // The header is added only when the item has a reason and the built text isn't null or
        // blank. Otherwise the sheet opens straight on the hide action.
        val reasonText = if (item.hasReason()) {
            FeedItemMenus.buildReasonText(activity, item, section, "franchise_opt_out")
                .takeIf {
                    !it.isNullOrBlank()
                }
        } else null

        reasonText?.let { text ->
            actionSheet.addHeader(text)
        }

        val hideTitle = StringFormatter.format(
                activity.resources.getString(R.string.hide_franchise_title_format),
                franchiseTitle)
        // Picking hide only opens the confirmation sheet. The exclusion request runs later, only
        // when its OK action is chosen.
        actionSheet.addAction(hideTitle) {
            val confirmationTitle = activity.resources.getString(R.string.franchise_hidden_success_title)
            val confirmationSubtitle = StringFormatter.format(
                    activity.resources.getString(R.string.franchise_hidden_success_subtitle_format),
                    franchiseTitle,
                    section.displayTitle)

            EduSheetDialogBuilder.createFromText(activity, confirmationTitle, confirmationSubtitle).run {
                // The board is fetched again so the exclusion carries the current version, falling
                // back to 0 when results is empty. The exclusion is keyed by
                // featureSectionLink.remoteid. On success the item is hidden locally for the
                // current user. On failure a toast is shown.
                setPrimaryAction(R.string.ok_button) {
                    AppUtils.observeOnMain(AppUtils.subscribeOnIo(FlipboardManager.instance.flapNetwork.getBoardInfo(section.boardId))
                            .flatMap(Function { response: BoardsResponse ->
                                val version = response.results.firstOrNull()?.version ?: 0
                                FlipboardManager.instance.flapNetwork.updateBoardAddExclusion(
                                        section.boardId, featureSectionLink.remoteid, version)
                            }))
                            .doOnNext(Consumer<BoardsResponse> { FlipboardManager.instance.user.hideItem(item) })
                            .doOnError(Consumer<Throwable> { ToastHelper(activity).show(activity.getString(R.string.compose_url_shorten_error)) })
                            .subscribe(DisposableSubscriber())
                }
                // The undo action has no handler attached, so choosing it sends no request and
                // leaves the franchise shown.
                setSecondaryAction(R.string.undo_button)
                show()
            }
        }
        actionSheet.show()
    }

}
