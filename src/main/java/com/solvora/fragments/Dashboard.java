package com.solvora.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.util.Logger;
import com.solvora.widgets.PagerSlidingTabStrip;

/**
 * Fragment that has My Chat and My Wall tabs. Contains a pager adapter for them.
 */
public class Dashboard extends Fragment {

	/**
	 * Tab 0 is chat and tab 1 is the wall; TITLES, getItem, getPageIconResId and the index checks
	 * below must keep that order.
	 */
	private PagerSlidingTabStrip tabs; // tabs across top
	private ViewPager pager; // pager for tabs
	private Dashboard.TabsAdapter adapter; // adapter required for tab
	boolean wallSelected;

	/**
	 * The only way the "isWall" argument gets set; onViewCreated reads getArguments()
	 * unconditionally.
	 */
	public static Dashboard newInstance(boolean isWall) {

		Dashboard d = new Dashboard();

		Bundle b = new Bundle();
		b.putBoolean("isWall", isWall);
		d.setArguments(b);
		return d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dashboard, container, false);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Get total message count

		getMessagesUnreadCount();

		// Get total my-wall post count in background

		getWallUnreadCount();

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Implementation of tab strip
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setShouldExpand(true);

		pager = (ViewPager) view.findViewById(R.id.pager);
		adapter = new TabsAdapter(getChildFragmentManager());

		pager.setAdapter(adapter);

		// 0 dp converts to 0 px, so pages sit edge to edge.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		// The adapter is set on the pager before the strip is bound to it.
		tabs.setViewPager(pager);
		tabs.setAllCaps(true);
		tabs.setIndicatorColor(getResources().getColor(R.color.tw_nav_divider));

		boolean wall = getArguments().getBoolean("isWall");
		if (wall) {
			// This runs before the page listener is added, so opening straight on the wall does
			// not mark its posts read.
			pager.setCurrentItem(1, true);
		}

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				if (position == 1) { //MY WALL
					/**
					 * When user opens my wall, mark all posts read
					 */
					DBHelper.getInstance().markReadMyWall();
					getWallUnreadCount();
					clearNotifications();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private void clearNotifications() {
		NotificationManager nm = (NotificationManager) getActivity().getSystemService
				(Context.NOTIFICATION_SERVICE);
		// cancel only removes a notification posted under this same id.
		nm.cancel(GcmMessageListenerService.NOTIFICATION_MYWALL); // clear any notifications when user
		// views wall
	}

	public void setTabs(boolean setWall) {

		if (pager != null) { // can be null before the view is created

			if (setWall) {
				pager.setCurrentItem(1, true);
			} else
				pager.setCurrentItem(0, true);
			// Stays unchanged when the view is not created yet.
			wallSelected = setWall;
		}

	}

	/**
	 * Fetch current my-wall messages in background to update the MyWall tab
	 * (Total Count)
	 */
	public void getWallUnreadCount() {

		// The DB count runs off the UI thread; the result is posted back because the tab strip may
		// only be touched on the UI thread. The activity is taken now, as the fragment may be
		// detached when the count is ready.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				final int count = DBHelper.getInstance().getUnreadCount();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (null != tabs) {
							tabs.setUnreadCount(1, count);
						}
					}
				});

			}
		}).start();
	}

	/**
	 * Fetch current my-chat messages to update the My Chat tab
	 * (Total Count)
	 */
	public void getMessagesUnreadCount() {

		// Runs on the caller's thread, unlike getWallUnreadCount.
		int messageCount = DBHelper.getInstance().getUnreadMessages();
		if (null != tabs) {
			tabs.setUnreadCount(0, messageCount);
		}
	}

	/**
	 * Adapter for sliding tab indicator
	 * 
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter implements
			PagerSlidingTabStrip.ResourceTabProvider {

		private final String[] TITLES = { "MY CHAT", "MY WALL" };
		
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			if (position == 0) {
				Logger.i("Dashboard:: New instance of Chat History");
				fragment = ChatHistory.getInstance(false);

			} else if (position == 1) {
				Logger.i("Dashboard:: New instance of Wall");
				fragment = MyWallFragment.getInstance();
			}
			// Positions other than 0 and 1 yield null; getCount keeps the pager at two.
			return fragment;
		}

		@Override
		public int getPageIconResId(int position) {
			switch (position) {
			case 0:
				return R.drawable.icon_my_chat;
			case 1:
				return R.drawable.icon_my_wall;

			}

			// 0 means no icon for positions outside the two tabs.
			return 0;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		
	}

}
