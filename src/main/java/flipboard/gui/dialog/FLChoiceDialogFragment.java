/*
 * Holds dialog settings from its setters and turns them into an FLAlertDialog through
 * FLAlertDialogBuilder in onCreateDialog. Each item tap and button click is forwarded to the
 * listener's matching method, with this fragment as the argument. Because onCreateDialog reads the
 * fields only when it runs, setters must be called before the dialog is created. The *TextRes
 * setters resolve their string from the app context right away.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.service.FlipboardManager;

public class FLChoiceDialogFragment extends FLDialogFragment {
	/**
	 * Goes through FLAlertDialog.toGravityAlignment. START, END, CENTER and CENTER_HORIZONTAL are
	 * mapped, and any other value logs an error and falls back to start.
	 */
	private int gravity = Gravity.START;
	private CharSequence[] charItems;
	private String[] items;
	private int checkedItem;
	private String title2;
	private String positiveText;
	private String negativeText;
	private String neutralText;
	private ContentViewFactory customViewFactory;
	private View contentView;
	private RecyclerView.Adapter adapter;
	/**
	 * Layout id inflated in onCreateDialog. Any value above zero wins over contentView.
	 */
	private int customViewId;
	private boolean cancelableOnTouchOutside2 = true;

	@Override
	public void onDestroyView() {
		// Drops the held view when the fragment's views go away. A factory builds a new one the
		// next time onCreateDialog runs.
		contentView = null;
		super.onDestroyView();
	}

	public void setItems(CharSequence[] items) {
		this.charItems = items;
	}

	public void setSingleChoiceItems(String[] items, int currentItem) {
		this.items = items;
		this.checkedItem = currentItem;

	}

	protected void setContentView(View generatedView) {
		contentView = generatedView;
	}

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public void setNegativeTextRes(int res) {
		this.negativeText = FlipboardManager.getInstance().getAppContext().getString(res);
	}

	public void setNeutralTextRes(int res) {
		this.neutralText = FlipboardManager.getInstance().getAppContext().getString(res);
	}

	public void setPositiveTextRes(int res) {
		this.positiveText = FlipboardManager.getInstance().getAppContext().getString(res);
	}

	public void setTitleRes2(int res) {
		this.title2 = FlipboardManager.getInstance().getAppContext().getString(res);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FLAlertDialog.FLAlertDialogBuilder dialog = new FLAlertDialog.FLAlertDialogBuilder(getActivity());
		if (title2 != null) {
			// title2 is shown as the dialog's body text, not its title.
			dialog.setMessage(title2);
		}
		dialog.setGravity(gravity);
		if (title != null) {
			dialog.setTitle(title);
		}

		// The factory's view replaces any view given to setContentView, and a new view is made on
		// every dialog creation.
		if (customViewFactory != null) {
			setContentView(customViewFactory.createView(getActivity()));
		}

		if (customViewId > 0) {
			dialog.setViewRes(customViewId);
		} else if (contentView != null) {
			dialog.setView(contentView);
		}

		// setCancelable takes cancelableOnTouchOutside2, while the touch-outside rule below reads
		// the separate cancelableOnTouchOutside field.
		dialog.setCancelable(cancelableOnTouchOutside2);

		if (items != null) {
			dialog.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener is read at click time, so one assigned after the dialog is
					// built still gets events. With none set, the click is ignored here.
					if (listener != null) {
						listener.onItemClick(FLChoiceDialogFragment.this, which);
					}
				}
			});
		}

		if (adapter != null) {
			dialog.setAdapter(adapter);
		}

		if (charItems != null) {
			dialog.setItems(charItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onItemClick(FLChoiceDialogFragment.this, which);
					}
				}
			});
		}

		// Each button is added only when its text was set.
		if (positiveText != null) {
			dialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onPositiveClick(FLChoiceDialogFragment.this);
					}
				}
			});
		}

		if (neutralText != null) {
			dialog.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNeutralClick(FLChoiceDialogFragment.this);
					}
				}
			});
		}

		if (negativeText != null) {
			dialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNegativeClick(FLChoiceDialogFragment.this);
					}
				}
			});
		}
		Dialog alertDialog = dialog.buildDialog();
		alertDialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		return alertDialog;
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
	}

	public void setCancelableOnTouchOutside2(boolean cancelableOnTouchOutside) {
		this.cancelableOnTouchOutside2 = cancelableOnTouchOutside;
	}

	public interface ContentViewFactory {
		View createView(Context context);
	}
}
