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
	FLDialogListener listener;
	String title;
	boolean cancelableOnTouchOutside = true;

	public FLDialogFragment() {
		j(true);
	}

	@Override
	public void J0() {
		super.J0();
	}

	@Override
	public void L0() {
		if (i1() != null && g0()) {
			i1().setOnDismissListener(null);
		}
		super.L0();
	}

	@Override
	public void N0() {
		super.N0();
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
	public void g1() {
		h1();
	}

	@Override
	public void h1() {
		ShareUtil.checkUiThread("FLDialogFragment:dismissAllowingStateLoss");
		BaseActivity activity = (BaseActivity) L();
		if (activity != null) {
			super.h1();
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
		if (activity != null && activity.isVisible()) {
			a(activity.c(), tag);
		}
	}

	@Override
	public void a(FragmentManager manager, String tag) {
		ShareUtil.checkUiThread("FLDialogFragment:show");
		try {
			super.a(manager, tag);
		} catch (RuntimeException e) {
			if (!manager.w()) {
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
