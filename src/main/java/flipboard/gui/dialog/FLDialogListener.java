package flipboard.gui.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Listener to get informed about button and item clicks in an {@link FLDialogFragment}
 * and about its cancel and dismiss.
 */
public interface FLDialogListener {

	/**
	 * which is the index of the clicked entry in the dialog's list.
	 */
	void onItemClick(DialogFragment fragment, int which);

	void onNegativeClick(DialogFragment fragment);

	void onCancel(DialogFragment fragment);

	void onNeutralClick(DialogFragment fragment);

	void onDismiss(DialogFragment fragment);

	void onPositiveClick(DialogFragment fragment);

}
