package com.solvora.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {

	private final long scrollDelay = 3000L;

	private Handler hlScroller = null;
	private int totalItemCount = 0;

	// Advances to the next page, wrapping to the first, and reschedules itself
	private Runnable scrollWorker = new Runnable() {
		@Override
		public void run() {
			int currentItem = getCurrentItem();
			// The item count is read only when scrolling starts, so adapter changes show up after
			// the next restart.
			if (currentItem == totalItemCount-1) currentItem=0; else currentItem++;
			setCurrentItem(currentItem, true);
			hlScroller.postDelayed(this, scrollDelay);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
		init();
	}

	public AutoScrollViewPager(Context context, AttributeSet attr) {
		super(context, attr);
		init();

	}

	private void init() {
		hlScroller = new Handler();
	}

	public void startAutoScrolling() {

		if (hlScroller == null) hlScroller = new Handler();
		totalItemCount = 0;
		PagerAdapter adapter = getAdapter();
		if (adapter != null)
			totalItemCount = adapter.getCount();
		// The first step fires one delay after starting, not immediately.
		hlScroller.postDelayed(scrollWorker, scrollDelay);
	}

	public void stopAutoScrolling() {
		if (hlScroller != null)
			hlScroller.removeCallbacks(scrollWorker);
		// Stopping drops the handler, and the next start creates a fresh one.
		hlScroller = null;
	}

	// Restarts the auto-scroll timer whenever the pages move, unless auto-scrolling was stopped
	@Override
	protected void onPageScrolled(int position, float offset,
			int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// Any page movement, including the automatic one, resets the timer, and stopping first
		// keeps only one worker pending. After stopAutoScrolling the handler is null, and only
		// startAutoScrolling starts it again.
		if (hlScroller != null) {
			stopAutoScrolling();
			startAutoScrolling();
		}
	}
}
