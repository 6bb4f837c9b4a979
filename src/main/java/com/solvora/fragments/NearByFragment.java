/*
 * Shows a paged grid of nearby users fetched from the server by the stored latitude and longitude,
 * with filters for all, male, female and online users. onCreateView wires the grid to an adapter
 * over displayedUsers and sends the page-0 request if location is enabled. getNearByPeople marks
 * isLoading and sends a page request, and onApiResult parses the reply, advances pageNumber after
 * a full page and merges the users into allUsers. The filters rebuild displayedUsers from
 * allUsers. isLoading both blocks scroll-triggered loads and drives the action-bar loader
 * animation.
 */
package com.solvora.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.adapters.NearbyFriendsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.location.LocationHelper;
import com.solvora.model.StructUser;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.GifDecoderView;
import com.solvora.ui.HomeScreen;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByFragment extends Fragment implements View.OnClickListener,
		ApiResultListener {

	private GridView gv;
	private View view;
	/**
	 * allUsers holds every user merged from all pages; displayedUsers is the filtered subset and
	 * is the very list given to the adapter, so it is only ever changed in place with clear and
	 * add, never reassigned.
	 */
	ArrayList<StructUser> allUsers = new ArrayList<StructUser>();
	ArrayList<StructUser> displayedUsers = new ArrayList<StructUser>();
	NearbyFriendsAdapter nearbyAdapter = null;
	/**
	 * Next page to request; it only advances when a reply holds a full page.
	 */
	int pageNumber = 0;
	private boolean shouldLoadMore = true;
	/**
	 * Starts true so a menu built before the first reply shows the loader; it is cleared when no
	 * request is sent or when a reply, error or timeout arrives.
	 */
	private boolean isLoading = true;

	GifDecoderView loaderView = null;
	/**
	 * A reply with at least this many users counts as a full page, meaning more may follow.
	 */
	private static final int NEARBY_PAGE_SIZE = 20;
	private FragmentActivity mActivity;
	/**
	 * Time in milliseconds of the last retry of a short last page; starting at 0 lets the first
	 * retry fire at once.
	 */
	long lastAutoLoadTime = 0;
	 /**
	  * Created lazily by initIfNeeded and used only by getBackgroundColor on API levels below 11.
	  */
	 private Canvas mCanvas;
	   private Rect mBounds;
	   private Bitmap mBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.i("onAttach");
		if (activity != null && activity instanceof AppCompatActivity) {
			ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
			if (ab != null) {
				ab.setTitle(getString(R.string.ttl_nearby));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		super.onCreateView(inflater, container, savedInstanceState);
		Logger.i("onCreateView");
		view = inflater.inflate(R.layout.frag_nearby, null);
		gv = (GridView) view.findViewById(R.id.id_nearby_gv_People);

		handleScrollBottom();

		// The adapter reads displayedUsers directly, so filter changes only need
		// notifyDataSetChanged.
		nearbyAdapter = new NearbyFriendsAdapter(getActivity(),
				R.layout.view_nearby_friend_item,
				R.id.id_nearby_tv_distance, displayedUsers);
		gv.setAdapter(nearbyAdapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// position indexes displayedUsers, the list the grid shows, so clicks stay correct
				// while a filter is active.
				String usernumber = displayedUsers.get(position).usernumber;
				String distance = displayedUsers.get(position).distance;
				Logger.i("Nearby friend clicked: " + usernumber);
				showProfile(usernumber, distance);
			}
		});

		updatePeopleCount();

		// mActivity must be set before getNearByPeople, which passes it to the network call.
		mActivity = getActivity();

		pageNumber = 0;
		// When location is off no request is sent, so isLoading is cleared to stop the loader and
		// allow later loads.
		if (Methods.checkForLocationEnable(getActivity(), true)) {
			getNearByPeople(pageNumber);
		} else {
			isLoading = false;
		}
		
		view.findViewById(R.id.idtvFilterAll).setOnClickListener(this);
		view.findViewById(R.id.idtvFilterFemale).setOnClickListener(this);
		view.findViewById(R.id.idtvFilterMale).setOnClickListener(this);
		view.findViewById(R.id.idtvFilterOnline).setOnClickListener(this);
		
		return view;
	}

	private void updatePeopleCount() {
		final TextView countView = (TextView) view
				.findViewById(R.id.id_frag_nearby_tv_count);

		// The count is captured now and applied later on the view's message queue.
		final String countText = displayedUsers.size() + " ";

		countView.post(new Runnable() {
			@Override
			public void run() {
				countView.setText(countText);
				Methods.setVisibility(countView, View.VISIBLE);
			}
		});
	}

	private void handleScrollBottom() {
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Logger.i("first:" + firstVisibleItem + "-visible:"
						+ visibleItemCount + "-total:" + totalItemCount);
				// Fires when the last item is visible and no request is in flight; e.g. first 10,
				// visible 10, total 20 gives 20 >= 20.
				if (firstVisibleItem + visibleItemCount >= totalItemCount
						&& !isLoading) {

					// Fewer than a page of items means the first page was short or a filter has
					// shrunk the grid, so nothing more is fetched.
					if (totalItemCount < NEARBY_PAGE_SIZE) {
						return;
					}

					Logger.i("Reached Bottom");
					Logger.i("first:" + firstVisibleItem + "-visible:"
							+ visibleItemCount + "-total:" + totalItemCount);
					// After a full page pageNumber already points at the next page; otherwise the
					// same short page is requested again.
					if (shouldLoadMore) {
						getNearByPeople(pageNumber);
					}
					else {
						// Last page was incomplete; retry it at most every 30 seconds
						long now = System.currentTimeMillis();
						if (now - lastAutoLoadTime > MyWallFragment.FETCH_MORE_TIME_DIFF) {
							lastAutoLoadTime = now;
							getNearByPeople(pageNumber);
						}
					}
				}
			}
		});
	}

	private void showProfile(String usernumber, String distance) {
		// The current title is saved before the next fragment is shown so it can be restored
		// later.
		pushTitle();

		boolean isFriend = DBHelper.getInstance().isFriend(usernumber);

		String myNumber = PreferenceUtils.getFromPrefs(mActivity,
				"user-name", "");

		// Friends, and the user whose number matches the stored "user-name" preference, open
		// ProfileFragment; anyone else opens NearByProfileFragment with the distance.
		if (isFriend || usernumber.equals(myNumber)) {
			showFragment(ProfileFragment.getInstance(usernumber,
					"nearby"));
		} else {
			showFragment(NearByProfileFragment
					.getInstance(usernumber, distance));
		}
	}

	private void pushTitle() {

		ActionBar ab = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (ab != null) {
			HomeScreen.pushTitle(ab.getTitle().toString());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.i("onCreateOptionsMenu");

		// Clearing first drops items left by other fragments before this menu is inflated.
		menu.clear();
		inflater.inflate(R.menu.menu_nearby, menu);

		loadMenuLoader(menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void loadMenuLoader(Menu menu) {
		// The loader is the action view of the menu item; its state follows isLoading at the
		// moment the menu is built.
		MenuItem item = menu.findItem(R.id.id_menu_loader);
		if (item != null) {
			View view = MenuItemCompat.getActionView(item);
			if (view != null) {
				loaderView = (GifDecoderView) view.findViewById(R.id.ivABLoader);
				handleClickListnerForLoader();
				loaderView.setReplaceWithRefresh(true);
				if (loaderView != null && isLoading) {
					loaderView.playGif();
				} else if (loaderView != null && !isLoading) {
					loaderView.stopPlaying();
				}
			}
		}
	}

	/**
	 * Does nothing until the menu has been built and loaderView is set.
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
			public void onClick(View v) {
				// A tap while idle reloads from page 0; a page-0 reply replaces the whole list in
				// populateDataInLists.
				if (!loaderView.isPlaying()) {
					isLoading = true;
					refereshABMenu();

					pageNumber = 0;
					getNearByPeople(pageNumber);
				}
			}
		});
	}

	public void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();

		// add rather than replace keeps this fragment underneath, and the back stack entry returns
		// to it.
		transaction.add(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	private void getNearByPeople(int pageNumber) {
		// Set before sending so the scroll listener cannot start a second request for the same
		// page.
		isLoading = true;
		refereshABMenu();

		Bundle bundle = new Bundle();
		bundle.putString("api", "getnearby");
		// Page and coordinates go as strings; a missing preference sends an empty string.
		bundle.putString("page_number", "" + pageNumber);
		bundle.putString("lat",
				PreferenceUtils.getFromPrefs("latitude", ""));
		bundle.putString("long",
				PreferenceUtils.getFromPrefs("longitude", ""));
		// The reply comes back through onApiResult, onError or onTimeOut on this fragment.
		NetworkHelper.GetNearByAPI(mActivity, bundle, this, false);
	}
	
	public void initIfNeeded() {
        // The 1x1 bitmap, canvas and rect are made once and reused for every later call.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mBounds = new Rect();
        }
    }

	@SuppressLint("NewApi")
	public int getBackgroundColor(View v) {
		// Black is returned when the background is not a ColorDrawable.
		int color = Color.BLACK;
		if (v.getBackground() instanceof ColorDrawable) {
			if (Build.VERSION.SDK_INT < 11) {
				// ColorDrawable.getColor() is unavailable; draw one pixel and read it back
				initIfNeeded();
				ColorDrawable colorDrawable = (ColorDrawable) v.getBackground();
				// The drawable's bounds are saved and restored so drawing it at 1x1 leaves its own
				// layout unchanged.
				mBounds.set(colorDrawable.getBounds());
				colorDrawable.setBounds(0, 0, 1, 1);
				colorDrawable.draw(mCanvas);
				color = mBitmap.getPixel(0, 0);
				colorDrawable.setBounds(mBounds);
			} else {
				ColorDrawable cd = (ColorDrawable) v.getBackground();
				color = cd.getColor();
			}
		}
		return color;
	}

	
	
	public void onClickMale(View v) {
		// With no data loaded, a toast is shown and the grid is left as it is; the other filters
		// do the same.
		if (allUsers == null || allUsers.size() == 0) {
			String msg = getString(R.string.toast_no_users_found);
			ToastNotifUtils.showToastMessage(getActivity(), msg);
		} else {
			displayedUsers.clear();
			for (int i = 0; i < allUsers.size(); i++) {
				if (allUsers.get(i).isMale) {
					displayedUsers.add(allUsers.get(i));
				}
			}

			nearbyAdapter.notifyDataSetChanged();
			updatePeopleCount();
		}
	}

	public void onClickFemale(View v) {
		if (allUsers == null || allUsers.size() == 0) {
			String msg = getString(R.string.toast_no_users_found);
			ToastNotifUtils.showToastMessage(getActivity(), msg);
		} else {
			displayedUsers.clear();
			for (int i = 0; i < allUsers.size(); i++) {
				// Every user not marked male lands here, including those whose gender was missing
				// or not "0".
				if (!allUsers.get(i).isMale) {
					displayedUsers.add(allUsers.get(i));
				}
			}

			nearbyAdapter.notifyDataSetChanged();
			updatePeopleCount();
		}
	}

	public void onClickOnline(View v) {
		if (allUsers == null || allUsers.size() == 0) {
			String msg = getString(R.string.toast_no_users_found);
			ToastNotifUtils.showToastMessage(getActivity(), msg);
		} else {
			displayedUsers.clear();
			for (int i = 0; i < allUsers.size(); i++) {
				// Only presence 1 counts as online; a missing presence is parsed as 0.
				if (allUsers.get(i).presence == 1) {
					displayedUsers.add(allUsers.get(i));
				}
			}

			nearbyAdapter.notifyDataSetChanged();
			updatePeopleCount();
		}
	}

	public void onClickFilterAll(View v) {
		if (allUsers == null || allUsers.size() == 0) {
			String msg = getString(R.string.toast_no_users_found);
			ToastNotifUtils.showToastMessage(getActivity(), msg);
		} else {
			displayedUsers.clear();
			displayedUsers.addAll(allUsers);

			nearbyAdapter.notifyDataSetChanged();
			updatePeopleCount();
		}
	}

	@Override
	public void onApiResult(String result) {

		Logger.i("onApiResult");

		// Cleared before parsing so the loader stops even if the reply cannot be parsed.
		isLoading = false;
		refereshABMenu();

		try {
			JSONObject json = new JSONObject(result);

			// A missing or non-numeric "success" throws JSONException, which is caught below and
			// leaves the lists unchanged.
			int isSuccess = json.getInt("success");
			if (isSuccess == 1) {
				JSONArray jsonArray = json.optJSONArray("nearby");
				ArrayList<StructUser> sublist = parseNearbyPeopleResponse(jsonArray);
				// E.g. 20 users on page 2 set pageNumber to 3; 7 users leave it at 2, so the next
				// load asks for page 2 again.
				if (sublist.size() >= NEARBY_PAGE_SIZE) {
					pageNumber++;
					shouldLoadMore = true;
				}
				else {
					shouldLoadMore = false;
				}
				populateDataInLists(sublist);
			} else {
				String errorDescp = json.getString("errorDescription");
				ToastNotifUtils.showToastMessage(getActivity(), errorDescp);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void populateDataInLists(ArrayList<StructUser> sublist) {

		// pageNumber is already incremented after a full page, so the reply is for the page before
		// it then. A page-0 reply, full or short, replaces the whole list.
		int page = sublist.size() >= NEARBY_PAGE_SIZE ? pageNumber - 1 : pageNumber;
		if (page == 0) {
			allUsers.clear();
		}

		// Remove duplicates
		if (allUsers.size() % NEARBY_PAGE_SIZE != 0) {
			int num = allUsers.size() - (page * NEARBY_PAGE_SIZE);
			int size = allUsers.size();
			for (int i = size - 1; i >= (size - num); i--) {
				allUsers.remove(i);
			}
		}

		allUsers.addAll(sublist);

		// Any active filter is dropped after each load; the grid shows all users again.
		displayedUsers.clear();
		displayedUsers.addAll(allUsers);
		nearbyAdapter.notifyDataSetChanged();
		updatePeopleCount();
	}

	private ArrayList<StructUser> parseNearbyPeopleResponse(JSONArray jsonArray)
			throws JSONException {
		Logger.i("parseNearbyPeopleResponse");
		ArrayList<StructUser> nearbyList = new ArrayList<StructUser>();

		if (jsonArray != null) {
			JSONObject jsonObj = null;
			StructUser user = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = jsonArray.getJSONObject(i);

				user = new StructUser();
				// The "username" value is the user's number; the display name falls back to it
				// when "name" is empty or the text "null".
				user.usernumber = jsonObj.optString("username");

				user.userName = jsonObj.optString("name");
				if (user.userName.length() == 0
						|| user.userName.equalsIgnoreCase("null")) {
					user.userName = user.usernumber;
				}
				user.presence = jsonObj.optInt("presence", 0);
				user.appImage = jsonObj.optString("img");
				user.distance = jsonObj.optString("distance");
				// Gender "0" means male; any other or missing value does not.
				user.isMale = jsonObj.optString("gender").equals("0");
				nearbyList.add(user);
			}
		}

		return nearbyList;
	}

	@Override
	public void onError(String error) {
		// Errors and timeouts only stop the loader; pageNumber and the lists are kept, so the next
		// scroll to the bottom tries the same page again.
		isLoading = false;
		refereshABMenu();
	}

	@Override
	public void onTimeOut() {
		isLoading = false;
		refereshABMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i("onActivityResult");

		boolean isLocationEnable = Methods.checkForLocationEnable(
				getActivity(), false);
		// Once location is enabled, updates are registered and the current page is requested
		// again.
		if (isLocationEnable) {
			LocationHelper.getInstance().registerForLocationUpdates(LocationHelper.LOC_STATE_ACTIVE);
			getNearByPeople(pageNumber);
		}
	}

	@Override
	public void onClick(View v) {
		// Each filter label's view id is mapped to its filter method; other ids are ignored.
		int id = v.getId();
		
		if (id == R.id.idtvFilterAll) {
			onClickFilterAll(v);
		} else if (id == R.id.idtvFilterFemale) {
			onClickFemale(v);
		} else if (id == R.id.idtvFilterMale) {
			onClickMale(v);
		} else if (id == R.id.idtvFilterOnline) {
			onClickOnline(v);
		} 
		
	}

}
