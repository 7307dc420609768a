/*
 * Builds a bottom-sheet dialog whose content is an EduSheetView with a title, an optional
 * description and up to two action buttons. Instances come only from the companion factories,
 * which fill in the text and set up the dialog before returning the builder. Callers then chain
 * setPrimaryAction, setSecondaryAction and setOnCancel, and finish with show. The builder keeps
 * the dialog and the sheet view and uses both for its whole life.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import core.util.getText
import app.util.setTextOrHide

class EduSheetDialogBuilder private constructor(private val activity: Activity) {
	private val dialog: HideableBottomSheetDialog
	private val eduSheet: EduSheetView

	init {
		this.dialog = HideableBottomSheetDialog(activity)
		this.eduSheet = EduSheetView(activity)
	}

	companion object {
		fun createFromResource(
				activity: Activity,
				titleResId: Int,
				descriptionId: Int = 0,
				hideable: Boolean = true,
				canceledOnTouchOutside: Boolean = false
		): EduSheetDialogBuilder {
			val title = activity.getString(titleResId)
			val description = getText(activity, descriptionId)
			return createFromText(activity, title, description, hideable, canceledOnTouchOutside)
		}

		fun createFromText(
				activity: Activity,
				title: CharSequence,
				description: CharSequence? = null,
				hideable: Boolean = true,
				canceledOnTouchOutside: Boolean = false
		): EduSheetDialogBuilder {
			val eduSheetDialogBuilder = EduSheetDialogBuilder(activity)
			setTextOrHide(eduSheetDialogBuilder.eduSheet.titleTextView, title)
			setTextOrHide( eduSheetDialogBuilder.eduSheet.descriptionTextView,description)
			// The sheet's text views are filled before the sheet becomes the dialog's content
			// view, and the hideable and outside-touch flags are applied after that.
			eduSheetDialogBuilder.dialog.setContentView(eduSheetDialogBuilder.eduSheet)
			eduSheetDialogBuilder.dialog.setHideable(hideable)
			eduSheetDialogBuilder.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
			return eduSheetDialogBuilder
		}
	}

	fun setPrimaryAction(actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = {}): EduSheetDialogBuilder {
		val text = activity.getString(actionPrimaryResId)
		return showPrimaryAction(text, onPrimaryActionClick)
	}

	fun setSecondaryAction(actionSecondaryResId: Int, onSecondaryActionClick: () -> Unit = {}): EduSheetDialogBuilder {
		val text = activity.getString(actionSecondaryResId)
		return showSecondaryAction(text, onSecondaryActionClick)
	}

	private fun showPrimaryAction(text: CharSequence, onPrimaryActionClick: () -> Unit): EduSheetDialogBuilder {
		eduSheet.actionButtonPrimary.visibility = View.VISIBLE
		eduSheet.actionButtonPrimary.setText(text)
		// The dialog is dismissed before the callback runs, so anything the callback opens appears
		// once this sheet is already gone.
		eduSheet.actionButtonPrimary.setOnClickListener {
			dialog.dismiss()
			onPrimaryActionClick()
		}
		return this
	}

	private fun showSecondaryAction(text: CharSequence, onSecondaryActionClick: () -> Unit): EduSheetDialogBuilder {
		eduSheet.actionButtonSecondary.visibility = View.VISIBLE
		eduSheet.actionButtonSecondary.setText(text)
		eduSheet.actionButtonSecondary.setOnClickListener {
			dialog.dismiss()
			onSecondaryActionClick()
		}
		return this
	}


	/**
	 * Puts the primary button into its loading state by calling showLoading with the text;
	 * hidePrimaryButton reverses this with showContent.
	 */
	fun setPrimaryButtonText(text: CharSequence) {
		eduSheet.actionButtonPrimary.showLoading(text)
	}

	fun show() {
		// A finishing activity gets no dialog, so show can be called late without opening a window
		// on an activity that is going away.
		if (!activity.isFinishing) {
			dialog.show()
		}
	}

	fun hidePrimaryButton() {
		eduSheet.actionButtonPrimary.showContent()
	}

	/**
	 * Cancel fires on back or an outside touch, not when an action button calls dismiss, so
	 * onCancel and the action callbacks never both run for one close.
	 */
	fun setOnCancel(onCancel: () -> Unit): EduSheetDialogBuilder {
		dialog.setOnCancelListener { onCancel() }
		return this
	}
}
