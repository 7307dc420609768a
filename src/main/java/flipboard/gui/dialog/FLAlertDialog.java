package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.service.FlipboardManager;

import app.resources.ColorRes;

public class FLAlertDialog extends com.afollestad.materialdialogs.MaterialDialog {

	protected FLAlertDialog(AlertParams builder) {
		super(builder);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	static com.afollestad.materialdialogs.GravityEnum toGravityAlignment(int gravity) {
		if (gravity != Gravity.CENTER_HORIZONTAL && gravity != Gravity.CENTER) {
			if (gravity == Gravity.START) {
				return com.afollestad.materialdialogs.GravityEnum.START;
			} else if (gravity != Gravity.END) {
				Log.e("FLAlertDialog", "Invalid gravity param");
				return com.afollestad.materialdialogs.GravityEnum.START;
			} else {
				return com.afollestad.materialdialogs.GravityEnum.END;
			}
		} else {
			return com.afollestad.materialdialogs.GravityEnum.CENTER;
		}
	}

	private static class AlertParams extends com.afollestad.materialdialogs.MaterialDialog.Builder {
		DialogInterface.OnClickListener positiveListener = null;
		DialogInterface.OnClickListener negativeListener = null;
		DialogInterface.OnClickListener neutralListener = null;

		public AlertParams(Context context) {
			super(context);
			typeface(FlipboardManager.getInstance().getTypeface("medium"), FlipboardManager.getInstance().getDefaultTypeface());
			positiveColor(ContextCompat.getColor(context, ColorRes.link_blue));
			negativeColor(ContextCompat.getColor(context, ColorRes.link_blue));
		}

		public FLAlertDialog buildDialog() {
			if (positiveListener != null || negativeListener != null || neutralListener != null) {
				callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
					@Override
					public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
						if (negativeListener != null) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						} else if (!autoDismiss) {
							dialog.dismiss();
						}
					}

					@Override
					public void onNeutral(com.afollestad.materialdialogs.MaterialDialog dialog) {
						if (neutralListener != null) {
							neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
						} else if (!autoDismiss) {
							dialog.dismiss();
						}
					}

					@Override
					public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
						if (positiveListener != null) {
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						} else if (!autoDismiss) {
							dialog.dismiss();
						}
					}
				});
			}

			return new FLAlertDialog(this);
		}
	}

	public static class FLAlertDialogBuilder {

		private final Context context;
		private final AlertParams params;

		public FLAlertDialogBuilder(Context context) {
			this.params = new AlertParams(context);
			this.context = context;
			params.typeface(FlipboardManager.getInstance().getTypeface("medium"), FlipboardManager.getInstance().getDefaultTypeface());
			params.positiveColorRes(ColorRes.link_blue);
			params.negativeColorRes(ColorRes.link_blue);
			params.neutralColorRes(ColorRes.link_blue);
		}

		/**
		 * set icon
		 */
		public FLAlertDialogBuilder setIcon(Drawable drawable) {
			params.icon(drawable);
			return this;
		}

		/**
		 * set the string resource for message
		 *
		 * @param resource string resource id
		 */
		public FLAlertDialogBuilder setMessageRes(int resource) {
			params.content(resource);
			return this;
		}

		/**
		 * set the string resource for positive button
		 *
		 * @param resource string resource id
		 */
		public FLAlertDialogBuilder setPositiveButton(int resource, DialogInterface.OnClickListener listener) {
			setPositiveButton(context.getString(resource), listener);
			return this;
		}

		/**
		 * inflate a new view from a layout resource and set it as the dialog's view
		 *
		 * @param resource layout resource id
		 */
		public FLAlertDialogBuilder setViewRes(int resource) {
			setView(View.inflate(context, resource, null));
			return this;
		}

		/**
		 * set the string resource for title
		 *
		 * @param resource string resource id
		 */
		public FLAlertDialogBuilder setTitleRes(int resource) {
			params.title(resource);
			return this;
		}

		/**
		 * set message
		 */
		public FLAlertDialogBuilder setMessage(CharSequence message) {
			params.content(message);
			return this;
		}

		/**
		 * set positive button text and click listener
		 *
		 * @param textResourceId text to use as the button's label
		 * @param listener       the {@link DialogInterface.OnClickListener} which will
		 *                       be invoked when the button is pressed
		 */
		public FLAlertDialogBuilder setPositiveButton(CharSequence textResourceId, DialogInterface.OnClickListener listener) {
			params.positiveText(textResourceId);
			params.positiveListener = listener;
			return this;
		}

		public FLAlertDialogBuilder setTitle(CharSequence charSequence) {
			params.title(charSequence);
			return this;
		}

		/**
		 * set neutral button string resource and click listener
		 *
		 * @param resId    string resource id to use as the button's label
		 * @param listener the {@link DialogInterface.OnClickListener} which will
		 *                 be invoked when the button is pressed
		 */
		public FLAlertDialogBuilder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
			setNeutralButton(context.getString(resId), listener);
			return this;
		}

		/**
		 * set custom view for dialog. The dialog wraps the view's size unless it is
		 * a ScrollView, an AdapterView or a WebView
		 */
		public FLAlertDialogBuilder setView(View view) {
			boolean wrapContet = true;
			if (view instanceof ScrollView) {
				wrapContet = false;
			} else if (view instanceof AdapterView) {
				wrapContet = false;
			} else if (view instanceof WebView) {
				wrapContet = false;
			}

			params.customView(view, wrapContet);
			return this;
		}

		/**
		 * set neutral button text and click listener
		 *
		 * @param textResourceId text to use as the button's label
		 * @param listener       the {@link DialogInterface.OnClickListener} which will
		 *                       be invoked when the button is pressed
		 */
		public FLAlertDialogBuilder setNeutralButton(CharSequence textResourceId, DialogInterface.OnClickListener listener) {
			params.neutralText(textResourceId);
			params.neutralListener = listener;
			return this;
		}

		/**
		 * set gravity
		 */
		public FLAlertDialogBuilder setGravity(int gravity) {
			params.contentGravity(FLAlertDialog.toGravityAlignment(gravity));
			return this;
		}

		public FLAlertDialogBuilder setItems(CharSequence[] items, final android.content.DialogInterface.OnClickListener listener) {
			params.items(items);
			params.itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
				@Override
				public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int position, CharSequence text) {
					listener.onClick(dialog, position);
				}
			});
			return this;
		}

		public FLAlertDialogBuilder setButtonColorRes(int buttonId, int color) {
			setButtonColor(buttonId, ContextCompat.getColor(context, color));
			return this;
		}

		public FLAlertDialog showDialog() {
			FLAlertDialog dialog = buildDialog();
			dialog.show();
			return dialog;
		}

		public FLAlertDialogBuilder setAdapter(RecyclerView.Adapter adapter) {
			params.adapter(adapter, null);
			return this;
		}

		public FLAlertDialogBuilder setItems(int resId, final int currentPosition, DialogInterface.OnClickListener listener) {
			setSingleChoiceItems(context.getResources().getTextArray(resId), currentPosition, listener);
			return this;
		}

		public FLAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, final int currentPosition, final DialogInterface.OnClickListener listener) {
			params.items(items);
			params.alwaysCallSingleChoiceCallback();
			params.itemsCallbackSingleChoice(currentPosition, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int position, CharSequence text) {
					listener.onClick(dialog, position);
					return true; // allow selection
				}
			});
			return this;
		}

		/**
		 * set negative button string resource and click listener
		 *
		 * @param resId    string resource id to use as the button's label
		 * @param listener the {@link DialogInterface.OnClickListener} which will
		 *                 be invoked when the button is pressed
		 */
		public FLAlertDialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			setNegativeButton(context.getString(resId), listener);
			return this;
		}

		/**
		 * set negative button text and click listener
		 *
		 * @param rr       text to use as the button's label
		 * @param listener the {@link DialogInterface.OnClickListener} which will
		 *                 be invoked when the button is pressed
		 */
		public FLAlertDialogBuilder setNegativeButton(CharSequence rr, DialogInterface.OnClickListener listener) {
			params.negativeText(rr);
			params.negativeListener = listener;
			return this;
		}

		public FLAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			params.cancelListener(onCancelListener);
			return this;
		}

		public FLAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			params.dismissListener(onDismissListener);
			return this;
		}

		public FLAlertDialogBuilder setButtonColor(int buttonId, int color) {
			switch (buttonId) {
				case DialogInterface.BUTTON_NEGATIVE:
					params.negativeColor(color);
					break;
				case DialogInterface.BUTTON_POSITIVE:
					params.positiveColor(color);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					params.neutralColor(color);
					break;
				default:
					throw new RuntimeException("Invalid button");
			}
			return this;
		}

		public FLAlertDialogBuilder setCancelable(boolean cancelable) {
			params.cancelable(cancelable);
			return this;
		}

		public FLAlertDialog buildDialog() {
			return params.buildDialog();
		}
	}

}
