/*
 * Shows a pull-to-refresh list of hot lines near a stored point, loaded a page at a time.
 * reuqestHotLine records whether it asks for the first page and sends a GET tagged
 * "GET_PASSENGER_LINE". onResponseSuccess parses the reply, then replaces or appends the adapter's
 * rows and saves hasNext and lastId for the next pull-up. noNetWork and noData share one inflated
 * empty layout and set its hint text and which of its two buttons shows.
 */
package com.mireno.pinche.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXNetworkUtil;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.PassengerLineListActivity;
import com.mireno.pinche.adapter.PassengerLineAdapter;
import com.mireno.pinche.factory.PassengerLineFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.PassengerLineListBean;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class PassengerLineFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener {

	private Button btnReslaseRoute;
	private PullToRefreshListView listView;
	private View emptyView;
	/**
	 * Holds the most recent parsed reply; each successful list response overwrites it.
	 */
	private PassengerLineListBean bean;
	private PassengerLineAdapter adapter;

	/**
	 * Set by every request and read when its reply arrives: true replaces the adapter's rows,
	 * false appends to them.
	 */
	private boolean firstPage;
	/**
	 * Paging cursor: the num of the last row of the latest page that reported more data; only sent
	 * on non-first requests.
	 */
	private String lastId;
	private boolean hasNext;
	private View noDataLayout;
	private TextView txtNoDataHint;
	private Button btnAgainRefresh;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAgainRefresh:
			noNetWork();
			showLoadingAndStay();
			// noNetWork runs first so the list mode and buttons match the current connection
			// before the first page is requested again.
			reuqestHotLine(true);
			break;
		case R.id.btnReslaseRoute:
			// Writes 0 under "homeTabPosition" before posting the event of the same name, so a
			// subscriber that reads the preference on that event sees the new value.
			TXShareFileUtil.getInstance().putInt("homeTabPosition", 0);
			EventBus.getDefault().post("homeTabPosition");
			break;
		default:
			break;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		hideLoading();
		if (requestTag.equals("GET_PASSENGER_LINE")) {
			// Ends the pull animation in either direction before the reply is parsed.
			listView.onRefreshComplete();

			JSONObject jobj = (JSONObject) obj;
			bean = new Gson().fromJson(jobj.toString(),
					PassengerLineListBean.class);
			if (bean.code == 1) {
				// Only hasnext == 1 allows another pull-up page; any other value ends paging.
				hasNext = bean.hasnext == 1 ? true : false;
				if (hasNext) {
					// Expects a non-empty data list whenever hasnext is 1, since the last row's
					// num becomes the next cursor.
					lastId = bean.data.get(bean.data.size() - 1).num;
				}
				if (firstPage) {
					adapter.updateItems(bean.data);
				} else {
					adapter.appendItems(bean.data);
				}
				noData();
			} else {
				// On a non-1 code the server's msg is shown and the list, cursor and hasNext keep
				// their old values.
				TXToastUtil.getInstatnce().showMessage(bean.msg);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void noNetWork() {
		listView.setEmptyView(noDataLayout);
		if (!TXNetworkUtil.isNetworkConnected(getActivity())) {
			txtNoDataHint.setText("网络连接异常，请检查网络");
			// Offline, both pull directions are turned off, so the retry button in the empty
			// layout is the way to reload.
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			btnAgainRefresh.setVisibility(View.VISIBLE);
			btnReslaseRoute.setVisibility(View.GONE);
		} else {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}

	private void noData() {
		// Acts only when the adapter holds no rows after the update; a non-empty list leaves the
		// empty layout as noNetWork set it.
		if (adapter.getCount() == 0) {
			listView.setEmptyView(noDataLayout);
			txtNoDataHint.setVisibility(View.VISIBLE);
			txtNoDataHint.setText("暂无热门线路");
			btnAgainRefresh.setVisibility(View.GONE);
			btnReslaseRoute.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_passenger_line,
				container, false);
		// Inflated with no parent so it can be handed to the list as its empty view.
		noDataLayout = inflater.inflate(R.layout.view_nodate_layout, null);
		return view;
	}

	@Override
	public void initView(View rootView) {
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.lvPassengerLine);
		txtNoDataHint = (TextView) noDataLayout
				.findViewById(R.id.txtNoDataHint);
		btnAgainRefresh = (Button) noDataLayout
				.findViewById(R.id.btnAgainRefresh);
		btnAgainRefresh.setOnClickListener(this);

		btnReslaseRoute = (Button) noDataLayout
				.findViewById(R.id.btnReslaseRoute);
		btnReslaseRoute.setOnClickListener(this);

		listView.setOnItemClickListener(this);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setLoadingDrawable(getResources().getDrawable(
				R.drawable.icon_pulldown_load));
		listView.setScrollingWhileRefreshingEnabled(false);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		// Binds the adapter field as it is now, so it must already have been created by initData.
		listView.setAdapter(adapter);
	}

	@Override
	public void initData() {
		adapter = new PassengerLineAdapter(getActivity());
		reuqestHotLine(true);
	}

	private void reuqestHotLine(boolean first) {
		firstPage = first;
		PassengerLineFactory factory = new PassengerLineFactory();
		// Without a stored point both coordinates fall back to "0.0".
		String latitude = TXShareFileUtil.getInstance().getString(
				"near_latitude", "0.0");
		String longitude = TXShareFileUtil.getInstance().getString(
				"near_longitude", "0.0");
		factory.setNearPoint(latitude, longitude);
		// A first-page request carries no cursor, so the server starts from the top.
		if (!firstPage) {
			factory.setLastId(lastId);
		}
		String url = factory.getUrlWithQueryString(Constants.URL_GET_PASSENAGE_LINE);
		PincheManager.getInstance().makeGetRequest(url, factory.create(),
				"GET_PASSENGER_LINE");
	}

	@Override
	public void updateView() {
		noNetWork();
	}

	@Override
	public void onLastItemVisible() {
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Restores both pull directions; noNetWork below turns them off again if the device is
		// offline.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		noNetWork();
		reuqestHotLine(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (hasNext) {
			noNetWork();
			reuqestHotLine(false);
		} else {
			// No further page: report it and end the refresh shortly after
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					TXToastUtil.getInstatnce().showMessage(
							R.string.no_more_data_for_list);
					listView.onRefreshComplete();
				}
			}, 200);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// position - 1 skips the header row the pull-to-refresh list places before the adapter's
		// first item.
		intent.putExtra("bean", (PassengerLineListBean.PassengerLineBean) adapter.getItem(position - 1));
		intent.setClass(getActivity(), PassengerLineListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);
		// A "nearby_line" event reloads from the first page.
		if (evt instanceof String && evt.equals("nearby_line")) {
			noNetWork();
			reuqestHotLine(true);
		}
	}
}
