/*
 * Shows the user's friends from the local database in a list, with search filtering,
 * pull-to-refresh and a contact sync. onViewCreated wires the views and registers
 * syncStatusReceiver, and each onResume reloads the friends cursor through updateFriends. A pull
 * or the sync menu item calls syncContacts, which starts the spinner and asks ContactUtils to
 * reload phone contacts. When the "solvora_contact_process_complete" broadcast arrives, a
 * background thread starts the XMPP login, adds every synced number to the roster, and swaps a
 * fresh cursor into the adapter on the UI thread. Tapping a row opens ChatScreen for that
 * contact's thread.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.adapters.FavouriteFriendsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.ChatScreen;
import com.solvora.util.ContactUtils;
import com.solvora.util.LeshyParser;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import org.json.JSONObject;

public class ContactsFragment extends Fragment implements
		SearchView.OnQueryTextListener, ApiResultListener {
	private ListView mList;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Created once in updateFriends and then reused; every later load, search or sync hands it a
	 * new cursor through changeCursor or the filter provider.
	 */
	FavouriteFriendsAdapter adapter = null;
	/**
	 * Set from the "select_contact" argument in onViewCreated. When true, the add-contact menu
	 * item is hidden and the host activity finishes after a chat is opened.
	 */
	boolean selectMode = false; // If Not in selectMode, click will open the
								// activity to chat screen
	private TextView tvCount = null;

	/**
	 * Handles the contact-process-complete broadcast: adds the synced numbers
	 * to the roster and refreshes the list. Runs in a background thread
	 */
	private BroadcastReceiver syncStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, so the database reads and roster calls are moved
			// to a new low-priority thread.
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					String numbers = ContactUtils
							.getAllSyncedNumbersFromLocalDB();

					// The login starts before the roster additions below, and the 500 ms pause
					// delays those additions.
					IMHandler.getInstance().startXmppLogin(false, false);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// numbers is a comma-separated list. For "a,,b" this gives ["a","","b"]: the
					// stored count is 3, but only two roster adds happen because the empty element
					// is skipped at the length check. Trailing empty elements are dropped by
					// split, so "a,b," gives 2.
					String[] arrNumbers = numbers.split(",");

					Logger.i("Total Numbers:: " + arrNumbers.length);
					Logger.i("Numbers:: " + arrNumbers);

					PreferenceUtils.putInPrefs(
							"contacts-sync-count",
							"" + arrNumbers.length);

					for (String number : arrNumbers) {

						if (number.length() != 0)
							IMHandler.getInstance().addInRoster(number);
					}

					// The cursor is opened before the activity check. If the activity is gone or
					// finishing, it is closed in the else branch; otherwise the adapter takes it.
					final Cursor c = DBHelper.getInstance().getFriends("");
					if (ContactsFragment.this.getActivity() != null
							&& ! ContactsFragment.this.getActivity().isFinishing()) {
						// The adapter and swipeLayout are views, so the cursor swap and the
						// spinner stop must run on the UI thread.
						ContactsFragment.this.getActivity().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										adapter.changeCursor(c);
										swipeLayout.setRefreshing(false);
									}
								});
					} else {
						c.close();
					}

				}
			}).start();
			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu would not be invoked for this fragment.
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_favourite, null);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		swipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		swipeLayout.setVisibility(View.VISIBLE);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.i("Contacts Sync Started");
				syncContacts();
			}
		});
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Hidden here; updateFriends only changes its text, so it stays hidden unless something
		// else shows it.
		tvCount = (TextView) v.findViewById(R.id.tv_fav_friends_count);
		tvCount.setVisibility(View.GONE);
		mList = (ListView) v.findViewById(R.id.list_favourite);
		// Attaches the row click handler to mList, so it must come after mList is found.
		InitializeViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		inflater.inflate(R.layout.pulltorefresh, null);
		/**
		 * Enable pull-to-refresh only when the list is scrolled to the top
		 */
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView arg0, int position,
					int arg2, int arg3) {
				// Pull-to-refresh is allowed only when row 0 is the first visible row and its top
				// sits at y = 0. An empty list has no children, so pulling is disabled then.
				boolean enable = false;
				if (mList != null && mList.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = mList.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = mList.getChildAt(0)
							.getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				swipeLayout.setEnabled(enable);
			}
		});

		// Read here, before the options menu is built, because onCreateOptionsMenu checks
		// selectMode.
		Bundle args = getArguments();
		if (null != args && ! args.isEmpty()) {
			selectMode = args.getBoolean("select_contact");
		}

		// Only broadcasts with this action reach syncStatusReceiver. The list refresh and the end
		// of the spinner after a sync depend on it. Registered once per view, as onDestroyView
		// unregisters it.
		getActivity().registerReceiver(syncStatusReceiver,
				new IntentFilter("solvora_contact_process_complete"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so friends changed while the fragment was away appear.
		updateFriends();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			// Assumes the host is an AppCompatActivity; any other host throws ClassCastException.
			ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
			if (ab != null) {
				ab.setTitle(getString(R.string.ttl_title_contacts));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by the activity or other fragments before inflating this fragment's
		// menu.
		menu.clear();
		inflater.inflate(R.menu.fav_friends, menu);
		if (selectMode) { // don't show add button if in select mode
			menu.findItem(R.id.id_ab_add_contact).setVisible(false);
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The sync case has no break, but it is the last case, so both cases end at the super
		// call.
		switch (item.getItemId()) {
		case R.id.id_ab_add_contact:
			onAddContactClicked();
			break;
		case R.id.id_ab_sync_contact:
			syncContacts();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * ACTION_INSERT with the Contacts content type opens the system's new-contact editor.
	 */
	public void onAddContactClicked() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivity(intent);
	}

	private void InitializeViews() {
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// skip header rows
				if (position > mList.getHeaderViewsCount() - 1 ) {
					// Only positions at or beyond the header count are rows; with one header,
					// position 0 is ignored and position 1 is the first friend.
					final Cursor c = (Cursor) parent.getItemAtPosition(position);

					// If no chat thread exists for this number, the tap does nothing.
					String number = c.getString(c
							.getColumnIndex("contact_e_number"));
					MessageHistoryInfo thread = DBHelper.getInstance()
							.getChatThread(number);

					if (null != thread) {
						// When the thread's recipient name is just the raw number, the contact's
						// name from the row replaces it before the thread goes to ChatScreen.
						if (thread.recNames != null && thread.recNames.equals(number)) {
							thread.recNames = c
									.getString(c
											.getColumnIndex("contact_name"));
						}

						Bundle args = new Bundle();

						Intent im = new Intent(getActivity(), ChatScreen.class);
						args.putSerializable(ChatScreen.KEY_THREAD, thread);
						im.putExtras(args);
						startActivity(im);
						if (selectMode) {
							// finish the activity to go to the chatscreen
							getActivity().finish();
						}
					}

				}
			}
		});

	}

	private void updateFriends() {

		// An empty filter string loads every friend; search passes the typed text through the
		// provider below.
		Cursor c = DBHelper.getInstance().getFriends("");
		if (adapter == null) {
			adapter = new FavouriteFriendsAdapter(getActivity(),
					R.layout.row_friend, c);
		} else {
			adapter.changeCursor(c);
		}

		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return DBHelper.getInstance().getFriends(constraint.toString());
			}
		});

		mList.setAdapter(adapter);

		/**
		 * Show list count in actionbar subtitle
		 */
		int count = c.getCount();

		Logger.i("Fav friends count: " + count);
		// With zero friends, the subtitle and count text keep whatever they showed before.
		if (count > 0) {
			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

			if (null != ab) {

				// The number is joined directly to the resource text, e.g. 5 and the subtitle
				// string give "5" followed by that text.
				ab.setSubtitle(count+getString(R.string.ttl_subtitle_contacts));

			}

			tvCount.setText(getString(R.string.hf_x_friends_on_solvora,count+""));
		}

	}

	private void callGetProfilesAPI(String phonenumbers) {
		Bundle values = new Bundle();
		values.putString("api", "userinfo");
		values.putString("phonenumbers", phonenumbers);
		NetworkHelper.GetUserProfilesAPI(getActivity(), values, this, true);
	}

	@Override
	public void onApiResult(String result) {

		try {
			JSONObject obj = new JSONObject(result);
			// optInt returns 0 when "errorCode" is missing, so such a reply is treated as success.
			int error_code = obj.optInt("errorCode");
			if (error_code == 0) {
				LeshyParser.parseUserInfoResult(result);

				/**
				 * Refresh the friends list
				 */
				if (!isDetached() && !isRemoving() && !isHidden()) {

					// The adapter exists only after updateFriends has run once.
					if (adapter != null) {
						Cursor c = DBHelper.getInstance().getFriends("");
						adapter.changeCursor(c);
					}
				}

			} else {
				if (!isDetached() && !isRemoving() && !isHidden()) {
					String erroDescription = obj.optString("errorDescription");
					Toast.makeText(getActivity(), erroDescription,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onTimeOut() {

	}

	@Override
	public void onError(String msg) {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the registration in onViewCreated; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(syncStatusReceiver);
	}

	private void syncContacts() {
		// The spinner keeps turning until syncStatusReceiver handles the completion broadcast and
		// turns it off.
		swipeLayout.setRefreshing(true); //Show progress

		ContactUtils.reloadPhoneContacts();

	}

	/**
	 * UI Callback when user submits search query
	 */
	@Override
	public boolean onQueryTextSubmit(String newText) {
		Logger.d("onQueryTextSubmit:: "+ newText);
		return false;
	}

	/**
	 * UI Callback method when new key is pressed
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		Logger.d("onQueryTextChange:: "+ newText);
		// Uses the adapter's FilterQueryProvider, so it needs updateFriends to have run first.
		// Returning false leaves the SearchView's default handling in place.
		adapter.getFilter().filter(newText);
		return false;
	}

}
