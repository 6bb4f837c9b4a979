/*
 * Pager adapter serving fragments from a list held by reference. The page position is the list
 * index, and the count is the list size.
 */
package com.solvora.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyGenericFragmentAdapter extends FragmentPagerAdapter {
	ArrayList<Fragment> fragments = null;

	public MyGenericFragmentAdapter(FragmentManager fm,
			ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int pos) {
		return this.fragments.get(pos);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}
}
