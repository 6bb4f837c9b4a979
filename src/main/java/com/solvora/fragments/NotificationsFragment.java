/*
 * Shows the notifications stored in the local database as a list, and looks up names for numbers
 * that are not yet synced by asking the server for user info. initializeList loads the cursor and
 * binds the adapter, then either sends the userinfo request or ends loading at once. onApiResult
 * stores the reply, reloads the cursor into the adapter and ends loading. The isLoading flag is
 * shared by this request path and the action-bar loader, and it decides whether the GIF plays;
 * tapping the idle loader runs initializeList again. Tapping a row adds a profile fragment on top
 * of the back stack.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.adapters.NotificationAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.listners.MyGenericCallbackListner;
import com.solvora.listners.ScrollCallbacks;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.GifDecoderView;
import com.solvora.util.LeshyParser;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements AdapterView.OnItemClickListener, ApiResultListener, MyGenericCallbackListner {
	/**
	 * Bundle key read by callback1; when it maps to true, the list is reloaded and an update
	 * broadcast is sent.
	 */
	public static final String KEY_REFRESH = "key-refresh";
	GifDecoderView loaderView = null;
	private FragmentActivity mActivity;
	private ListView lvFriendNotifications;
	Cursor notificationsCursor = null;
	/**
	 * Starts true so a menu built before the first request finishes shows the loader playing.
	 */
	private boolean isLoading = true;
	private NotificationAdapter adapter = null;
	private ScrollCallbacks mScrollCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_notifications, null);
		mActivity = getActivity();
		// Must run before initializeList, which sets the adapter on the list view found here.
		initializePTR(view);
		initializeList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes only the cursor held at this point; the view is gone, so the adapter no longer
		// needs it.
		if (notificationsCursor != null && !notificationsCursor.isClosed()) {
			notificationsCursor.close();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's items, so rebuilding the menu does not add
		// the loader twice.
		menu.clear();
		inflater.inflate(R.menu.menu_notifications, menu);
		loadMenuLoader(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void loadMenuLoader(Menu menu) {
		MenuItem item = menu.findItem(R.id.id_menu_loader);
		View view = MenuItemCompat.getActionView(item);
		// Without an action view the method returns early, and loaderView keeps whatever it held
		// before (null on the first build).
		if (view == null) {
			return;
		}
		loaderView = (GifDecoderView) view.findViewById(R.id.ivABLoader);
		handleClickListnerForLoader();
		loaderView.setReplaceWithRefresh(true);
		// Matches the animation to the current flag, because the menu can be built after the
		// request has already ended.
		if (loaderView != null && isLoading) {
			loaderView.playGif();
		} else if (loaderView != null && !isLoading) {
			loaderView.stopPlaying();
		}
	}

	/**
	 * Syncs the loader with isLoading; it does nothing until the menu has set loaderView.
	 */
	private void refereshABMenu() {
		if (loaderView != null && isLoading) {
			loaderView.playGif();
		} else if (loaderView != null && !isLoading) {
			loaderView.stopPlaying();
		}
	}

	private void handleClickListnerForLoader() {
		loaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps while the loader is playing are ignored, so a running request is not
				// started a second time.
				if (!loaderView.isPlaying()) {
					isLoading = true;
					refereshABMenu();
					initializeList();
				}
			}
		});
	}

	private void getProfiles(String number) {
		Bundle bundle = new Bundle();
		bundle.putString("api", "userinfo");
		bundle.putString("phonenumbers", number);
		// The reply comes back to this fragment's onApiResult.
		NetworkHelper.GetUserProfilesAPI(mActivity, bundle, this, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The scroll listener calls mScrollCallback, which is set only when the host implements
		// ScrollCallbacks.
		if (activity != null && activity instanceof ScrollCallbacks) {
			mScrollCallback = (ScrollCallbacks) activity;
		}
		// The host must be an AppCompatActivity.
		AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
		ActionBar mActionBar = appCompatActivity.getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle("Notifications");
		}
	}

	private void initializePTR(View aView) {
		lvFriendNotifications = (ListView) aView.findViewById(R.id.list_notifications);

		lvFriendNotifications.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Scrolling hides the bottom menu in onScroll, and coming to rest shows it again
				// here.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mScrollCallback.onShowBottomMenu();
				}

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mScrollCallback.onHideBottomMenu();
				final int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem >= totalItemCount - 1) {
					if (!isLoading) {
					}
				}
			}
		});
	}

	private void initializeList() {
		DBHelper dbHelper = DBHelper.getInstance();
		notificationsCursor = dbHelper.getNotifications();
		// A toast is shown only for a non-null, empty cursor; a null cursor is passed to the
		// adapter with no toast.
		if (notificationsCursor != null && notificationsCursor.getCount() == 0) {
			ToastNotifUtils.showToastMessage(getActivity(), getString(R.string.toast_no_notification_found));
		}
		adapter = new NotificationAdapter(NotificationsFragment.this, getActivity(), notificationsCursor);
		lvFriendNotifications.setAdapter(adapter);
		lvFriendNotifications.setOnItemClickListener(this);
		//fetch nonsynced name
		String numbers = dbHelper.getNonSyncedNumbers();
		// Only a string longer than two characters starts the lookup; otherwise loading ends here
		// and the loader stops.
		if (numbers.length() > 2) {
			getProfiles(numbers);
		} else {
			isLoading = false;
			refereshABMenu();
		}
	}

	@Override
	public void onApiResult(String aResult) {
		// A reply that arrives after the fragment is detached or removed is dropped, and the flag
		// is left as it was.
		if (isDetached() || isRemoving()) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(aResult);
			// optInt gives 0 when errorCode is absent, so a reply without that key is handled as a
			// success.
			if (jsonObject.optInt("errorCode") == 0) {
				LeshyParser.parseUserInfoResult(aResult);
				//refresh
				DBHelper dbHelper = DBHelper.getInstance();
				// The cursor is queried again after parsing so that the newly stored names appear
				// in the list.
				notificationsCursor = dbHelper.getNotifications();
				adapter.changeCursor(notificationsCursor);

			} else {
				//here user not found
				String desc = jsonObject.optString("errorDescription");
				// optString gives an empty string when errorDescription is absent, so the toast
				// may be blank.
				Toast.makeText(mActivity, desc, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after success, a server error or a parse exception, so the loader stops in all
		// three cases.
		isLoading = false;
		refereshABMenu();
	}

	@Override
	public void onTimeOut() {
		isLoading = false;
		refereshABMenu();
	}

	@Override
	public void onError(String aError) {

	}

	@Override
	public void callback1(Bundle params) {
		if (isDetached() || isRemoving()) {
			return;
		}
		if (params != null) {
			// getBoolean already returns false for a missing key; the containsKey check gives the
			// same outcome.
			if (params.containsKey(KEY_REFRESH) && params.getBoolean(KEY_REFRESH)) {
				initializeList();
				getActivity().sendBroadcast(new Intent("solvora_update_notifications"));
			}
		}
	}

	private void showProfile(String number) {
		Methods.pushTitle((AppCompatActivity) getActivity());
		DBHelper dbHelper = DBHelper.getInstance();
		boolean isFriend = dbHelper.isFriend(number);
		String myNumer = PreferenceUtils.getFromPrefs("user-name", "");
		if (!isFriend && !number.equals(myNumer)) {
			showFragment(NearByProfileFragment.getInstance(number, "0"));
		} else {
			showFragment(ProfileFragment.getInstance(number, "notifications"));
		}
	}

	/**
	 * add keeps this fragment's view under the new one, and the back stack entry lets Back remove
	 * it; commitAllowingStateLoss commits even after state has been saved, and that change can be
	 * lost on restore.
	 */
	public void showFragment(Fragment aFragment) {
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(R.id.frame_container, aFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Assumes the adapter's item is a Cursor placed on the tapped row, from which the number
		// is read.
		Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
		if (cursor != null) {
			String number = cursor.getString(cursor.getColumnIndex("user_profile_number"));
			showProfile(number);

		}
	}
}
