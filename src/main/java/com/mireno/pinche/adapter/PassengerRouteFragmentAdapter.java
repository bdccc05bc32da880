/*
 * Supplies a two-page ViewPager. Index 0 creates a PassengerRouteFragment and index 1 a
 * PassengerLineFragment. The page count comes from the length of FRAGMENT_ARRAY, so that array and
 * the switch in getItem must be kept in step.
 */
package com.mireno.pinche.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mireno.pinche.fragment.BaseFragment;
import com.mireno.pinche.fragment.PassengerLineFragment;
import com.mireno.pinche.fragment.PassengerRouteFragment;

public class PassengerRouteFragmentAdapter extends FragmentPagerAdapter {

	public static final int FRAGMENT_PASSENGER_ROUTE = 0;
	public static final int FRAGMENT_PASSENGER_LINE = 1;

	/** 页卡总数 */
	public static final int[] FRAGMENT_ARRAY = {
			// 乘客路线规划
			FRAGMENT_PASSENGER_ROUTE,
			// 常用路线
			FRAGMENT_PASSENGER_LINE,
	};

	public PassengerRouteFragmentAdapter(FragmentManager fm) {

		super(fm);
	}

	@Override
	public Fragment getItem(int index) {

		BaseFragment fragment = null;

		// Each call creates a new fragment. An index with no matching case returns null.
		switch (index) {
			case FRAGMENT_PASSENGER_ROUTE://乘客路线规划
				fragment = new PassengerRouteFragment();
				break;
			case FRAGMENT_PASSENGER_LINE://常用路线
				fragment = new PassengerLineFragment();
				break;
		}

		return fragment;
	}

	@Override
	public int getCount() {

		// Two, one entry per page constant.
		return FRAGMENT_ARRAY.length;
	}
}
