/*
 * Shows car owners a paged, pull-to-refresh list of popular routes near the stored location.
 * initData builds the adapter and asks for the first page. Each request records in firstPage
 * whether its reply replaces or extends the list, and onResponseSuccess stores hasNext and lastId
 * for the next pull-up. noNetWork and noData switch a separately inflated empty view between an
 * offline retry state and a no-routes state. Tapping a row opens CarOwnerLineListActivity with
 * that row's bean, and a "nearby_line" string event reloads from the first page.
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
import com.mireno.pinche.activity.CarOwnerLineListActivity;
import com.mireno.pinche.adapter.CarOwnerLineAdaper;
import com.mireno.pinche.factory.CarOwnerLineFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerLineListBean;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * 司机拼车热门线路
 * 
 * 
 */
public class CarOwnerLineFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemClickListener {
	/**
	 * Last parsed reply, replaced by each GET_CAROWNER_LINE response.
	 */
	private CarOwnerLineListBean bean;
	private PullToRefreshListView listView;
	private CarOwnerLineAdaper adapter;
	private View noDataLayout;
	private TextView txtNoDataHint;
	private Button btnAgainRefresh, btnReslaseRoute;
	/**
	 * Whether the server reports another page; read by onPullUpToRefresh.
	 */
	private boolean hasNext;
	/**
	 * Paging cursor sent with later pages, taken from the host_count of the last item of the
	 * previous page.
	 */
	private String lastId;
	/**
	 * Set by each request and read by its reply: true replaces the adapter items, false appends
	 * them.
	 */
	private boolean firstPage;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry re-checks connectivity to update the empty view before showing loading and
		// requesting again.
		case R.id.btnAgainRefresh:
			// 网络请求重置为初始页
			noNetWork();
			showLoadingAndStay();
			reuqestHotLine(true);
			break;
		case R.id.btnReslaseRoute:
			// Stores tab 0 and posts the "homeTabPosition" string on the EventBus for any
			// subscriber that switches the home tab.
			TXShareFileUtil.getInstance().putInt("homeTabPosition", 0);
			EventBus.getDefault().post("homeTabPosition");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false, so this fragment consumes no handler messages.
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		hideLoading();
		// Only replies carrying the tag passed to makeGetRequest in reuqestHotLine are handled.
		if (requestTag.equals("GET_CAROWNER_LINE")) {
			// Ends the pull indicator for either pull direction before parsing.
			listView.onRefreshComplete();
			JSONObject jobj = (JSONObject) obj;
			bean = new Gson().fromJson(jobj.toString(), CarOwnerLineListBean.class);
			if (bean.code == 1) {
				// Example: a page of 10 items with hasnext 1 sets hasNext and takes lastId from
				// item 9's host_count; with hasnext 0, lastId keeps its old value, which goes
				// unused because pull-up then makes no request.
				hasNext = bean.hasnext == 1;
				if (hasNext)
					lastId = bean.data.get(bean.data.size() - 1).host_count;
				// firstPage was set by the request that produced this reply.
				if (firstPage)
					adapter.updateItems(bean.data);
				else
					adapter.appendItems(bean.data);
				// Shows the no-routes state if the list is still empty after this page.
				noData();
			} else {
				// Any code other than 1 shows the server's msg as a toast and leaves the list
				// unchanged.
				TXToastUtil.getInstatnce().showMessage(bean.msg);
			}
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_carowner_line, container, false);
		// Inflated without a parent so it can be attached later through setEmptyView; initView
		// looks up its buttons, so it must exist before initView runs.
		noDataLayout = inflater.inflate(R.layout.view_nodate_layout, null);
		return view;
	}

	@Override
	public void initView(View rootView) {
		listView = (PullToRefreshListView) rootView.findViewById(R.id.lvCarOwnerLine);
		txtNoDataHint = (TextView) noDataLayout.findViewById(R.id.txtNoDataHint);
		btnAgainRefresh = (Button) noDataLayout.findViewById(R.id.btnAgainRefresh);
		btnAgainRefresh.setOnClickListener(this);
		btnReslaseRoute = (Button) noDataLayout.findViewById(R.id.btnReslaseRoute);
		btnReslaseRoute.setOnClickListener(this);

		listView.setOnItemClickListener(this);
		// Mode.BOTH enables pull-down refresh and pull-up paging; noNetWork turns both off while
		// offline.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_pulldown_load));
		listView.setScrollingWhileRefreshingEnabled(false);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setAdapter(adapter);
	}

	/**
	 * 有网无网络请求刷新视图
	 */
	private void noNetWork() {
		// The empty view is set on every call, so the offline state also shows when the list is
		// empty.
		listView.setEmptyView(noDataLayout);
		if (!TXNetworkUtil.isNetworkConnected(getActivity())) {
			txtNoDataHint.setText("网络连接异常，请检查网络");
			// Offline: both pull gestures are disabled and only the retry button is offered.
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			btnAgainRefresh.setVisibility(View.VISIBLE);
			btnReslaseRoute.setVisibility(View.GONE);
		} else {
			// Online: pulls are re-enabled and retry is hidden; the hint text keeps whatever was
			// last set.
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}

	private void noData() {
		// Does nothing when the list has items; otherwise switches the empty view to the no-routes
		// state.
		if (adapter.getCount() == 0) {
			listView.setEmptyView(noDataLayout);
			txtNoDataHint.setVisibility(View.VISIBLE);
			txtNoDataHint.setText("暂无热门线路");
			btnAgainRefresh.setVisibility(View.GONE);
			btnReslaseRoute.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initData() {
		adapter = new CarOwnerLineAdaper(getActivity());
		reuqestHotLine(true);
	}

	private void reuqestHotLine(boolean first) {
		// Remembered so the reply knows whether to replace or append.
		firstPage = first;
		CarOwnerLineFactory factory = new CarOwnerLineFactory();
		// Location is read from shared storage, with "0.0" for either coordinate when none is
		// stored.
		String latitude = TXShareFileUtil.getInstance().getString("near_latitude", "0.0");
		String longitude = TXShareFileUtil.getInstance().getString("near_longitude", "0.0");
		factory.setNearPoint(latitude, longitude);
		// Only follow-up pages send lastId; the first page has no cursor.
		if (!firstPage) {
			factory.setLastId(lastId);
		}
		String url = factory.getUrlWithQueryString(Constants.URL_GET_CAROWNER_LINE);
		// The "GET_CAROWNER_LINE" tag is what onResponseSuccess checks to recognise this reply.
		PincheManager.getInstance().makeGetRequest(url, factory.create(), "GET_CAROWNER_LINE");
	}

	@Override
	public void updateView() {
		// Only refreshes the network state of the empty view; no request is made.
		noNetWork();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Positions count the list's leading pull-to-refresh header, so position 1 maps to adapter
		// item 0.
		intent.putExtra("bean", (CarOwnerLineListBean.CarOwnerLineBean) adapter.getItem(position - 1));
		intent.setClass(getActivity(), CarOwnerLineListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onLastItemVisible() {

	}

	@Override
	public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
		// Re-enables both pull modes first; noNetWork disables them again if offline.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		noNetWork();
		reuqestHotLine(true);
	}

	@Override
	public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
		// Loads the next page only when the last reply reported one.
		if (hasNext) {
			noNetWork();
			reuqestHotLine(false);
		} else {
			// With no more pages, after 200 ms it shows a toast and ends the refresh so the footer
			// indicator closes.
			mHandler.postDelayed(new Runnable() {
				@Override
                public void run() {
					TXToastUtil.getInstatnce().showMessage(R.string.no_more_data_for_list);
					listView.onRefreshComplete();
				}
			}, 200);
		}
	}

	@Override
	public void onEventMainThread(Object evt) {
		// super handles TXResponseEvent replies and ignores String events, so both kinds work
		// here.
		super.onEventMainThread(evt);
		// A "nearby_line" event reloads the first page using the stored location.
		if (evt instanceof String && evt.equals("nearby_line")) {
			noNetWork();
			reuqestHotLine(true);
		}
	}
}
