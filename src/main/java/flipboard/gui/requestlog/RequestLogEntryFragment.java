/*
 * Shows one logged request as formatted JSON inside nested vertical and horizontal scroll views,
 * so long lines scroll sideways instead of wrapping. A placeholder text is shown while formatting
 * runs on a background task, and the result replaces it on the main thread.
 */
package flipboard.gui.requestlog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import flipboard.activities.BaseFragment;
import flipboard.gui.FLTextView;
import flipboard.model.RequestLogEntry;

import app.resources.DimenRes;
import app.util.MiscUtil;

public class RequestLogEntryFragment extends BaseFragment {
	/**
	 * Must be set through setRequestLogEntry before the view is created, because the background
	 * task reads it when it runs.
	 */
	RequestLogEntry requestLogEntry;

	public void setRequestLogEntry(RequestLogEntry requestLogEntry) {
		this.requestLogEntry = requestLogEntry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Context context = inflater.getContext();
		int margin = context.getResources().getDimensionPixelSize(DimenRes.item_space);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(margin, margin, margin, margin);
		scrollView.setFillViewport(true);
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		scrollView.addView(horizontalScrollView);
		final FLTextView textView = new FLTextView(context);
		textView.setText("Parsing and formatting json...");
		horizontalScrollView.addView(textView);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Formatting happens off the main thread because large entries could otherwise
				// stall the UI while the view is displayed.
				return MiscUtil.formatJson(requestLogEntry);
			}

			@Override
			protected void onPostExecute(String formattedJS) {
				super.onPostExecute(formattedJS);
				textView.setText(formattedJS);
			}
		}.execute((Void) null);
		return scrollView;
	}
}
