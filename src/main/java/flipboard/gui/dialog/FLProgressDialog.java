/*
 * A progress dialog built from a fixed layout: a message line, a spinner tinted white and a
 * dismiss button that stays hidden until showDismissButton is called. Showing is posted to the
 * main thread, and once the window exists its position is adjusted from three protected fields
 * that subclasses may set. If the window can no longer be shown by the time the posted task runs,
 * the failure is logged rather than thrown.
 */
package flipboard.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.service.FlipboardManager;
import flipboard.util.FlipLogger;

import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.StyleRes;
import app.util.ColorFilters;

public class FLProgressDialog extends Dialog {
	private final TextView messageView;
	private final ImageButton dismissButton;
	/**
	 * The value -1 marks each of these three fields as unset; progressY is applied as the window
	 * gravity, not as a y coordinate.
	 */
	protected int progressMax = -1;
	protected int progressX = -1;
	protected int progressY = -1;

	public FLProgressDialog(Activity activity, int resId) {
		this(activity, activity.getResources().getString(resId));
	}

	@Override
	public void show() {
		// The dialog appears only when the posted task runs, so show returns before the window
		// exists.
		FlipboardManager.getInstance().postOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					FLProgressDialog.super.show();
					WindowManager.LayoutParams wmlp = getWindow().getAttributes();
					if (progressMax == -1) {
						Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						// While progressMax is unset the window is offset by a quarter of the
						// display height, for example a 1920-pixel display gives wmlp.y = -480.
						wmlp.y = -display.getHeight() / 4;
					}
					if (progressX != -1) {
						wmlp.x = progressX;
					}
					if (progressY != -1) {
						wmlp.gravity = progressY;
					}
					getWindow().setAttributes(wmlp);
				} catch (IllegalStateException | WindowManager.BadTokenException e) {
					// no need to show if the window is destroyed here
					FlipLogger.MAIN.debugThrowable(e);
				}
			}
		});
	}

	public FLProgressDialog(Activity activity, String message) {
		// The content view must be set before any findViewById call, and messageView must be
		// assigned before setMessage, which dereferences it.
		super(activity, StyleRes.ProgressDialog);
		setContentView(LayoutRes.progress_layout);
		this.messageView = (TextView) findViewById(ResourceIds.text);
		setMessage(message);
		dismissButton = (ImageButton) findViewById(ResourceIds.dimiss_button);
		ProgressBar progressBar = (ProgressBar) findViewById(ResourceIds.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(ColorFilters.createColorFilter(Color.WHITE));
		setCancelable(true);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void showDismissButton() {
		dismissButton.setVisibility(View.VISIBLE);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel fires the dialog's cancel path, so a hosting FLDialogFragment reports
				// onCancel to its listener.
				cancel();
			}
		});
	}
}
