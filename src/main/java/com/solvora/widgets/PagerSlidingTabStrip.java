/*
 * Draws a row of tabs inside a horizontal scroll view, one TextView per adapter page, with an
 * indicator bar along the bottom edge. setViewPager attaches a page-change listener and builds the
 * tabs. Page scrolls only move the indicator, while a page selection or a setter refreshes the tab
 * text and the selected state. unreadCounts keeps one slot per tab and is resized each time the
 * tabs are rebuilt. setShouldExpand and setAllCaps store their value until a pager exists, but
 * setUnreadCount calls made before then are dropped.
 */
package com.solvora.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * One tab per page of a ViewPager. A tab shows the page icon when the adapter is a
 * ResourceTabProvider, otherwise the page title, followed by its unread count when that is above
 * 0. Tapping a tab selects its page; the indicator under the tabs follows the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface ResourceTabProvider {
        int getPageIconResId(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    /**
     * Starts empty, so setUnreadCount is ignored until buildTabs sizes this array to the page
     * count.
     */
    private int[] unreadCounts = new int[0];
    private boolean shouldExpand = false;
    private boolean allCaps = false;
    private int currentPosition = 0;
    /**
     * currentPosition is the page at the left of a scroll, and currentOffset is the fraction from
     * 0 to 1 moved toward the next page; onDraw interpolates the indicator from both.
     */
    private float currentOffset = 0;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tabs container to the full width, which the weighted tabs of
        // shouldExpand need in order to share the space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; this turns it back on so the indicator is drawn.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The bar is 3 dp high, converted to pixels once.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(Color.DKGRAY);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Scrolling only repaints the indicator; a selection also snaps the offset to 0 and
        // re-marks the selected tab.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                currentOffset = 0;
                updateTabs();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        buildTabs();
    }

    private void buildTabs() {
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        // Arrays.copyOf keeps the counts of surviving positions, pads new positions with 0 and
        // drops those past the end. For example, {3,1} with three pages becomes {3,1,0}.
        unreadCounts = Arrays.copyOf(unreadCounts, count);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            // The click listener needs a final copy of the loop index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // With shouldExpand each tab gets width 0 and weight 1, so all tabs split the width
            // equally. Otherwise each tab is as wide as its content.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        currentPosition = pager.getCurrentItem();
        updateTabs();
    }

    private void updateTabs() {
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            int icon = adapter instanceof ResourceTabProvider
                    ? ((ResourceTabProvider) adapter).getPageIconResId(i) : 0;
            tab.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            // An icon replaces the title, so an icon tab with an unread count shows only the
            // number. For example, an empty text with count 5 gives " 5", which trims to "5".
            CharSequence title = icon != 0 ? null : adapter.getPageTitle(i);
            String text = title == null ? "" : title.toString();
            if (allCaps)
                text = text.toUpperCase(Locale.getDefault());
            if (unreadCounts[i] > 0)
                text = (text + " " + unreadCounts[i]).trim();
            tab.setText(text);
            tab.setSelected(i == currentPosition);
        }
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null)
            buildTabs();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        if (pager != null)
            updateTabs();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * Shows count on the given tab; 0 or less hides it. Ignored for a tab that does not exist.
     */
    public void setUnreadCount(int tab, int count) {
        if (tab >= 0 && tab < unreadCounts.length) {
            unreadCounts[tab] = count;
            updateTabs();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing is drawn before the tabs exist, or when the position is past the last tab.
        if (count == 0 || currentPosition >= count)
            return;
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft(), right = tab.getRight();
        // Both edges move toward the next tab by the offset. For example, a tab at 0..100 and the
        // next at 100..250 with offset 0.4 give a left of 40 and a right of 160.
        if (currentOffset > 0 && currentPosition + 1 < count) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // The bar fills the bottom indicatorHeight pixels of the view.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
