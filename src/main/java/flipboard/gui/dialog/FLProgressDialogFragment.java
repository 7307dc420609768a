/*
 * Hosts an FLProgressDialog inside the retained FLDialogFragment, building it from the stored
 * title, the inherited touch-outside flag and the dismiss-button flag.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;

public class FLProgressDialogFragment extends FLDialogFragment {
	private boolean cancelableOnTouchOutside3;

	public void setMessage(String message) {
		// The message is stored in title so that a dialog rebuilt later shows it, and it also
		// updates the current dialog if one exists.
		this.title = message;
		FLProgressDialog dialog = (FLProgressDialog) getDialog();
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}

	public void setShowDismissButton(boolean showDismissButton) {
		this.cancelableOnTouchOutside3 = showDismissButton;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FLProgressDialog dialog = new FLProgressDialog(getActivity(), title);
		if (cancelableOnTouchOutside3) {
			dialog.showDismissButton();
		}
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		return dialog;
	}

}
