/*
 * Supplies the home screen's pager with its three fragments. A new instance is created whenever
 * FragmentPagerAdapter asks for a page it has not added yet.
 */
package com.mireno.pinche.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mireno.pinche.fragment.HomeFragment;
import com.mireno.pinche.fragment.MineFragment;
import com.mireno.pinche.fragment.RouteFragment;

/**
 * The three tabs of the home screen in tab order: map home, nearby trips, personal centre.
 */
public class HomeFragmentAdapter extends FragmentPagerAdapter {

    public HomeFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return new HomeFragment();
        case 1:
            return new RouteFragment();
        // Position 2 lands here, and getCount keeps the pager from asking for any higher position.
        default:
            return new MineFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
