/*
 * Gives every FLDialogListener method an empty body, so a subclass overrides only the events it
 * cares about. Each method here ignores its arguments and returns at once.
 */
package flipboard.gui.dialog;

import androidx.fragment.app.DialogFragment;

public abstract class FLDialogListenerAdapter implements FLDialogListener {

	@Override
	public void onPositiveClick(DialogFragment dialog) {
		// do nothing
	}

	@Override
	public void onItemClick(DialogFragment dialog, int position) {
		// do nothing
	}

	@Override
	public void onNegativeClick(DialogFragment fragment) {
		// do nothing
	}

	@Override
	public void onCancel(DialogFragment dialog) {
		// do nothing
	}

	@Override
	public void onNeutralClick(DialogFragment fragment) {
		// do nothing
	}

	@Override
	public void onDismiss(DialogFragment fragment) {
		// do nothing
	}

}
