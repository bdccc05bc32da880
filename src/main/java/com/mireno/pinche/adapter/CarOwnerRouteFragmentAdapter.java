/*
 * Supplies the two pages of the car owner screen to a ViewPager: page 0 is a CarOwnerRouteFragment
 * and page 1 is a CarOwnerLineFragment. The page count comes from FRAGMENT_ARRAY, so adding a page
 * means extending both the array and the switch in getItem.
 */
package com.mireno.pinche.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mireno.pinche.fragment.BaseFragment;
import com.mireno.pinche.fragment.CarOwnerLineFragment;
import com.mireno.pinche.fragment.CarOwnerRouteFragment;

public class CarOwnerRouteFragmentAdapter extends FragmentPagerAdapter {

    public static final int FRAGMENT_CAROWNER_ROUTE = 0;
    public static final int FRAGMENT_CAROWNER_LINE = 1;

    public static final int[] FRAGMENT_ARRAY = {FRAGMENT_CAROWNER_ROUTE,FRAGMENT_CAROWNER_LINE};

    public CarOwnerRouteFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return FRAGMENT_ARRAY.length;
    }

    @Override
    public Fragment getItem(int index) {
        BaseFragment fragment = null;
        switch (index) {
        case FRAGMENT_CAROWNER_ROUTE:
            fragment = new CarOwnerRouteFragment();
            break;
        case FRAGMENT_CAROWNER_LINE:
        	fragment = new CarOwnerLineFragment();
        	break;
        default:
            break;
        }
        // Any index other than 0 or 1 returns null.
        return fragment;
    }

}
