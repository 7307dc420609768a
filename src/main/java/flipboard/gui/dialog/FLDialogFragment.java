/*
 * Abstract base for dialog fragments that survive activity recreation, report their cancel and
 * dismiss events to an optional FLDialogListener, and hold a title and touch-outside flag for
 * subclasses to use when building their dialog. Showing and dismissing are wrapped so that a
 * detached fragment, a non-visible activity or a fragment manager whose state is already saved
 * does not crash the app. Every activity started from the dialog carries a boolean extra marking
 * it as launched by this code.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import flipboard.activities.BaseActivity;
import flipboard.service.FlipboardManager;
import flipboard.util.CrashReporter;
import flipboard.util.ShareUtil;

public abstract class FLDialogFragment extends DialogFragment {
	/**
	 * Optional receiver of cancel and dismiss events; while null, onCancel and onDismiss only run
	 * the default DialogFragment behaviour.
	 */
	FLDialogListener listener;
	/**
	 * Stored text that subclasses read when they build the dialog, for example
	 * FLProgressDialogFragment passes it as the progress message.
	 */
	String title;
	boolean cancelableOnTouchOutside = true;

	public FLDialogFragment() {
		// Keeping the instance across recreation is what preserves listener, title and the flag,
		// since the setters store them only in fields and never in arguments or saved state.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// DialogFragment registers itself as the dialog's dismiss listener, so clearing it here
		// keeps the view teardown of a retained fragment from being reported to onDismiss as if
		// the user had closed the dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setListener(FLDialogListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleRes(int title) {
		this.title = FlipboardManager.getInstance().getAppContext().getString(title);
	}

	@Override
	public void dismiss() {
		// Routing dismiss through the state-loss variant avoids the exception a normal dismiss
		// throws after the activity has saved its state.
		dismissAllowingStateLoss();
	}

	@Override
	public void dismissAllowingStateLoss() {
		ShareUtil.checkUiThread("FLDialogFragment:dismissAllowingStateLoss");
		BaseActivity activity = (BaseActivity) getActivity();
		// When the fragment is not attached to an activity the call does nothing.
		if (activity != null) {
			super.dismissAllowingStateLoss();
		}
	}

	public void setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onCancel(this);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismiss(this);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("launched_by_flipboard_activity", true);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Show this dialog if target activity is visible instance
	 */
	public void show(BaseActivity activity, String tag) {
		// If the activity is null or not visible, nothing is shown and no error is raised.
		if (activity != null && activity.isVisible()) {
			show(activity.getSupportFragmentManager(), tag);
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		ShareUtil.checkUiThread("FLDialogFragment:show");
		try {
			super.show(manager, tag);
		} catch (RuntimeException e) {
			// Any RuntimeException from showing is swallowed, but it is reported as non-fatal only
			// when the manager's state is not yet saved, so the expected failure after
			// onSaveInstanceState passes silently.
			if (!manager.isStateSaved()) {
				CrashReporter.recordNonFatal(e, null);
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		intent.putExtra("launched_by_flipboard_activity", true);
		super.startActivity(intent);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
}
