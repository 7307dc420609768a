/*
 * Lists the logged requests loaded from RequestLogger, one row per entry showing its URL and its
 * formatted start time. Tapping a row replaces the fragment container with a
 * RequestLogEntryFragment for that entry and adds the change to the back stack. A long press
 * copies the row's URL to the clipboard. An options menu item reloads the entries and rebuilds the
 * adapter.
 */
package flipboard.gui.requestlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import flipboard.activities.BaseFragment;
import flipboard.gui.FLStaticTextView;
import flipboard.io.RequestLogger;
import flipboard.model.RequestLogEntry;
import flipboard.util.TimeUtil;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.ResourceIds;
import app.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class RequestLogFragment extends BaseFragment {
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Context context = inflater.getContext();
		listView = (ListView) View.inflate(context, LayoutRes.left_drawer_listview, null);
		// Entries are loaded once each time the view is created, so the list shows the log as it
		// was at that moment.
		populateList(RequestLogger.INSTANCE.loadEntries());
		setHasOptionsMenu(true);
		return listView;
	}

	private void populateList(final List<RequestLogEntry> urls) {
		// The adapter and the click handler read this copy, so later changes to the loaded list do
		// not change the positions they see.
		final List<RequestLogEntry> entries = new ArrayList<RequestLogEntry>(urls);
		final BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public RequestLogEntry getItem(int i) {
				return entries.get(i);
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RequestLogRowHolder holder;
				// Rows are recycled: a new row is inflated and its holder set up only when no
				// convertView is supplied, and otherwise the holder stored in the view tag is
				// reused.
				if (convertView == null) {
					convertView = View.inflate(getActivity(), LayoutRes.settings_click_row, null);
					holder = new RequestLogRowHolder();
					convertView.setTag(holder);
					holder.urlText = (FLStaticTextView) convertView.findViewById(ResourceIds.settings_click_row_text);
					// Unit 2 is scaled pixels, so URLs render at 14sp and wrap to at most eight
					// lines.
					holder.urlText.setTextSize(2, 14);
					holder.urlText.setMaxLines(8);
					holder.footerText = (FLStaticTextView) convertView.findViewById(ResourceIds.settings_click_row_footer);
					holder.footerText.setVisibility(View.VISIBLE);
				}
				else {
					holder = (RequestLogRowHolder) convertView.getTag();
				}
				RequestLogEntry row = getItem(position);
				holder.urlText.setText(row.url);
				// The footer shows the request's start time, passed as startTimeUTC to
				// TimeUtil.formatTime.
				holder.footerText.setText(TimeUtil.formatTime(getActivity(), row.startTimeUTC));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RequestLogEntry requestLogEntry = entries.get(position);
				RequestLogEntryFragment singleEntryFragment = new RequestLogEntryFragment();
				singleEntryFragment.setRequestLogEntry(requestLogEntry);
				FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
				transaction.replace(ResourceIds.fragment_container, singleEntryFragment);
				// Adding the transaction to the back stack lets the back button return from the
				// entry view to this list.
				transaction.addToBackStack("single log entry");
				transaction.commit();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ScreenUtil.copyToClipboard(getActivity(), urls.get(position).url);
				Toast.makeText(getActivity(), "URL copied to clipboard.", Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press so it does not also trigger the item
				// click.
				return true;
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuRes.requests_log, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the requests item reloads, by replacing the adapter with a new one built from
		// freshly loaded entries.
		if (item.getItemId() == ResourceIds.flipboard_api_requests) {
			List<RequestLogEntry> urls = RequestLogger.INSTANCE.loadEntries();
			populateList(urls);
		}
		// Every menu selection is reported as handled, including ids this fragment does not
		// recognise.
		return true;
	}

	/**
	 * Caches the two text views of a recycled row so getView need not look them up again.
	 */
	static class RequestLogRowHolder {
		FLStaticTextView urlText;
		FLStaticTextView footerText;
	}
}
