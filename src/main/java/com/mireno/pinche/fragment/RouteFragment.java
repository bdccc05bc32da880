/*
 * Hosts two view pagers, one showing car-owner trips and one passenger trips, and shows only the
 * one chosen by the stored "user_role". initData builds both pager adapters on the activity's
 * support fragment manager, and initView attaches them. updateView switches the visible pager and
 * the first tab's text, and runs again after a "SWITCH_ROLE" reply or a "nearby_route" event. The
 * radio group and the visible pager follow each other: a checked tab moves the pager, and a
 * selected page checks the matching tab.
 */
package com.mireno.pinche.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.view.TXScrollabeViewPager;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CarOwnerRouteFragmentAdapter;
import com.mireno.pinche.adapter.PassengerRouteFragmentAdapter;
import com.mireno.pinche.util.Debug;

public class RouteFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Page indexes used by both pagers, and the keys that map pages to the rbRoute and rbLine
	 * tabs.
	 */
	private static final int FRAGMENT_POSITION_ROUTE = 0;
	private static final int FRAGMENT_POSITION_LINE = 1;

	private TXScrollabeViewPager carownerViewPager;
	private TXScrollabeViewPager passengerViewPager;

	private RadioGroup rgTabGroup;
	private RadioButton rbRoute;
	private RadioButton rbLine;

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_route, container, false);
	}

	@Override
	public void initView(View rootView) {
		rootView.findViewById(R.id.imgBack).setVisibility(View.GONE);
		TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.near_router);

		rgTabGroup = (RadioGroup) rootView.findViewById(R.id.rgTabGroup);
		rgTabGroup.setOnCheckedChangeListener(this);

		rbRoute = (RadioButton) rootView.findViewById(R.id.rbRoute);
		rbLine = (RadioButton) rootView.findViewById(R.id.rbLine);

		carownerViewPager = (TXScrollabeViewPager) rootView
				.findViewById(R.id.vpCarOwnerRoute);
		carownerViewPager.setOnPageChangeListener(this);
		carownerViewPager.setScrollble(true);
		// carownerAdaper is read here, so initData must have created it before this runs.
		carownerViewPager.setAdapter(carownerAdaper);

		passengerViewPager = (TXScrollabeViewPager) rootView
				.findViewById(R.id.vpPassengerRoute);
		passengerViewPager.setOnPageChangeListener(this);
		passengerViewPager.setScrollble(true);
		passengerViewPager.setAdapter(passengerAdapter);
	}

	private PagerAdapter carownerAdaper;
	private PagerAdapter passengerAdapter;

	@Override
	public void initData() {
		passengerAdapter = new PassengerRouteFragmentAdapter(
				getActivity().getSupportFragmentManager());
		carownerAdaper = new CarOwnerRouteFragmentAdapter(getActivity()
				.getSupportFragmentManager());
	}

	@Override
	public void updateView() {
		// user_role: 0 = passenger (shown car-owner trips), 1 = car owner (shown passenger trips)
		switch (TXShareFileUtil.getInstance().getInt(
				"user_role", 1)) {
		case 0:
			rbRoute.setText("车主行程");
			passengerViewPager.setVisibility(View.GONE);
			carownerViewPager.setVisibility(View.VISIBLE);
			break;

		case 1:
			rbRoute.setText("乘客行程");
			carownerViewPager.setVisibility(View.GONE);
			passengerViewPager.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		if (requestTag.equals("SWITCH_ROLE")) {
			updateView();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rbRoute:
			// Only the pager for the current role is moved, matching the one updateView made
			// visible; other role values move neither.
			if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 1){
				passengerViewPager.setCurrentItem(FRAGMENT_POSITION_ROUTE);
			}else if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 0){
				carownerViewPager.setCurrentItem(FRAGMENT_POSITION_ROUTE);

			}
			break;
		case R.id.rbLine:
			if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 1){
				passengerViewPager.setCurrentItem(FRAGMENT_POSITION_LINE);
			}else if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 0){
				carownerViewPager.setCurrentItem(FRAGMENT_POSITION_LINE);
			}
			break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		Debug.o(new Exception(), "position = " + position);
		switch (position) {
		case FRAGMENT_POSITION_ROUTE:
			// check fires onCheckedChanged, which calls setCurrentItem with the page already
			// showing; ViewPager ignores that, so the two listeners do not loop.
			rgTabGroup.check(R.id.rbRoute);
			break;
		case FRAGMENT_POSITION_LINE:
			rgTabGroup.check(R.id.rbLine);
			break;
		}
	}

	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);
		// Only re-applies the role-based pager choice; reloading the trip list itself is left to
		// the fragments that handle this event.
		if (evt instanceof String && evt.equals("nearby_route")) {
			updateView();
		}
	}

}
