/*
 * Shows the recent-lookup list held by the RecentList singleton and lets the user open, delete or
 * clear entries. It also adapts the activity's toolbar and search view to single- or multi-pane
 * layouts. HistoryAdapter reads entries straight from RecentList on every call, and deletions and
 * clearing save the list back. refreshList redraws the rows and toggles the empty view on resume
 * and on each preference change. Opening an entry sends a window of up to 71 URIs around it to the
 * activity when the activity implements HistoryOpenListener.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HistoryFragment extends BaseListFragment {
	HistoryAdapter historyAdapter = new HistoryAdapter();

	PopupMenu contextMenu;

	/**
	 * The list is redrawn on a change to any preference key; this listener is registered only
	 * between onResume and onStop.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			refreshList();
		}
	};

	class HistoryAdapter extends BaseListFragment.BaseListAdapter {
		@Override
		public void showItemMenu(final int clickedPosition, View anchor) {
			// The popup is kept in a field so onStop can dismiss one that is still open.
			contextMenu = new PopupMenu(getActivity(), anchor);
			contextMenu.getMenuInflater().inflate(R.menu.history_context, contextMenu.getMenu());
			contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean ret = false;

					if (item.getItemId() == R.id.deleteHistoryItem) {
						RecentList rl = RecentList.getInstance(getActivity());
						// clickedPosition is the adapter position, and it equals the RecentList
						// index because getCount and getView read the list directly.
						rl.remove(clickedPosition);
						rl.save(getActivity());
						ret = true;
					}

					return ret;
				}
			});

			contextMenu.show();
		}

		@Override
		public int getCount() {
			// The count is read live on every call, so the adapter keeps no copy;
			// notifyDataSetChanged in refreshList is what makes the ListView read it again.
			RecentList rl = RecentList.getInstance(getActivity());
			return rl.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// The row view from the base adapter is reused, and only its text is replaced, with
			// the headword formatted in the app typeface.
			TextView t = ((TextView)v.findViewById(R.id.text));
			Typeface tf = MSDictApp.getTypeface(getActivity());

			t.setText(HeadwordFormatter.format(RecentList.getInstance(getActivity()).get(position).getDisplayText(), tf));
			v.findViewById(R.id.menu_icon).setVisibility(View.VISIBLE);
			return v;
		}
	}

	protected void openHistoryAt(int selectedPosition) {
		MSDictApp.ViewerHost appState = (MSDictApp.ViewerHost)getActivity();

		RecentList rl = RecentList.getInstance(getActivity());
		rl.setSelectedIndex(selectedPosition);

		ArrayList<String> historyItems = new ArrayList<String>();

		int listSize = rl.size();
		// This allows up to 35 items before the selection and 35 after it, 71 URIs in all.
		int visibleItems = 70;
		int startIndex = 0, endIndex;
		int maxAheadCount = visibleItems / 2;

		// Pass at most maxAheadCount items on each side of the selection
		endIndex = Math.min(listSize - 1, selectedPosition + maxAheadCount);
		// When the window starts later than 0, the selection is rebased into the window. For
		// example, with 100 items and a selection of 50, items 15 to 85 are sent and the position
		// becomes 35. A selection of exactly 35 takes the else path, which starts at 0 with the
		// same result.
		if (selectedPosition - maxAheadCount > 0) {
			startIndex = selectedPosition - maxAheadCount;
			selectedPosition -= startIndex;
		}

		for (int i = startIndex; i <= endIndex; ++i) {
			historyItems.add(rl.get(i).getUri());
		}

		// The selected index has already been stored in RecentList even if the activity is not a
		// listener and nothing is sent.
		if (getActivity() instanceof HistoryOpenListener) {
			((HistoryOpenListener) getActivity()).onItemOpened(historyItems, selectedPosition);
		}
	}

	@Override
	public BaseListAdapter getListAdapter() {
		return historyAdapter;
	}

	@Override
	protected void onSelectionRequested() {
		RecentList rl = RecentList.getInstance(getActivity());
		// This opens the entry at index 0, and does nothing when the history is empty.
		if (rl.size() > 0)
			openHistoryAt(0);
	}

	void refreshList() {
		historyAdapter.notifyDataSetChanged();
		// Using INVISIBLE rather than GONE keeps the empty view's space in the layout.
		getView().findViewById(android.R.id.empty).setVisibility(historyAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}

	void clearHistory() {
		RecentList rl = RecentList.getInstance(getActivity());
		// The list is cleared and saved, but no view is refreshed directly here.
		rl.clear();
		rl.save(getActivity());
	}

	void confirmClearHistory() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.clear_history_dialog_title);
		b.setMessage(R.string.clear_history_dialog_description);
		b.setCancelable(true);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
					clearHistory();
			}
		});

		b.setNegativeButton(android.R.string.cancel, null);
		AlertDialog alert = b.create();
		alert.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		// The item is handled only while this fragment is active. Otherwise, or for an item other
		// than delete, it goes to the base class.
		if (isActive()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

			if (item.getItemId() == R.id.deleteHistoryItem) {
				RecentList rl = RecentList.getInstance(getActivity());
				rl.remove(info.position);
				rl.save(getActivity());
				ret = true;
			}
		}

		if (!ret)
			ret = super.onContextItemSelected(item);

		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		Typeface tf = MSDictApp.getTypeface(getActivity());
		// The menu header shows the formatted headword of the long-pressed entry.
		menu.setHeaderTitle(HeadwordFormatter.format(RecentList.getInstance(getActivity()).get(info.position).getDisplayText(), tf));
		menu.add(0, R.id.deleteHistoryItem, 0, R.string.menu_remove_from_history);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.history, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// In single-pane mode this fragment replaces the container's contents and takes over the
		// activity toolbar; in multi-pane mode it uses the toolbar inside its own layout.
		if (! ((MainActivity) getActivity()).isMultiPane()){
			container.removeAllViews();
		}

		View v = inflater.inflate(R.layout.history, container, false);

		ListView lv = (ListView)v.findViewById(android.R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openHistoryAt(position);
			}
		});
		lv.setAdapter(historyAdapter);

		if (! ((MainActivity) getActivity()).isMultiPane()){

			// In single-pane mode the search view is unfocused and hidden while history is shown.
			View searchViewLayout = getActivity().findViewById(R.id.search_view);
			searchViewLayout.clearFocus();
			searchViewLayout.setVisibility(View.GONE);

		((MainActivity) getActivity()).setTitle(R.string.drawer_recent);

		((MainActivity) getActivity()).setToolbarTitleVisible(true);

		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

		// Items left by other screens are removed before the history menu is inflated.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.history);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Toolbar clicks are routed through onOptionsItemSelected so clear-history
				// handling stays in one place; every click is reported as consumed.
				onOptionsItemSelected(item);

				return true;
			}
		});


		}else {

			final Toolbar toolbar = (Toolbar) v.findViewById(R.id.historyToolbar);
			toolbar.inflateMenu(R.menu.history);

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onOptionsItemSelected(item);

					return true;
				}
			});

		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Clearing goes through a confirmation dialog; other items fall back to the base class.
		if (item.getItemId() == R.id.clear_history) {
			confirmClearHistory();
			ret = true;
		}

		if (!ret)
			ret = super.onOptionsItemSelected(item);

		return ret;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		RecentList rl = RecentList.getInstance(getActivity());
		// Clear history is disabled when there is nothing to clear.
		menu.findItem(R.id.clear_history).setEnabled(rl.size() > 0);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Multi-pane mode shows the search bar and search view again; single-pane mode keeps the
		// search view hidden.
		if (((MainActivity)getActivity()).isMultiPane()) {
			Toolbar searchbar = (Toolbar) getActivity().findViewById(R.id.searchbar);
			if (searchbar != null)
				searchbar.setVisibility(View.VISIBLE);

			View searchViewLayout = getActivity().findViewById(R.id.search_view);
			if (searchViewLayout != null)
				searchViewLayout.setVisibility(View.VISIBLE);

			if (getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).setupSearchView();
			}
		} else {
			final View searchViewLayout = getActivity().findViewById(R.id.search_view);
			if (searchViewLayout != null) {
				searchViewLayout.setVisibility(View.GONE);
			}
		}
		// The listener is registered and the list refreshed so that changes made while the
		// fragment was stopped show up.
		MSDictApp.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
		refreshList();
	}

	@Override
	public void onStop() {
		MSDictApp.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

		// The search bar is made visible again, and any entry popup is dismissed so it does not
		// outlive the fragment.
		Toolbar searchbar = (Toolbar) getActivity().findViewById(R.id.searchbar);
		if (searchbar != null)
			searchbar.setVisibility(View.VISIBLE);
		if (contextMenu != null) {
			contextMenu.dismiss();
		}
		super.onStop();
	}

	public interface HistoryOpenListener{
		/**
		 * The listener receives the window of URIs and the selected position within that window,
		 * not within the whole list.
		 */
		void onItemOpened(ArrayList<String> historyItems, int currentPosition);
	}

}
