/*
 * Lists the user's orders in a pull-to-refresh list, fetching the passenger or car-owner list
 * depending on the stored user_role. getMyOrderList records whether it wants the first page and
 * sends lastId for later pages. The reply handler then replaces or appends the adapter's items and
 * updates hasNext and lastId for the next pull-up. Tapping a row opens the order detail for that
 * row's oid.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.MyOrderListAdapter;
import com.mireno.pinche.factory.GetMyOrderListFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.MyOrderBean;
import com.mireno.pinche.model.MyOrderListBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: 我的订单
 */
public class MyOrderFormActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private TextView txtTitle;
	private PullToRefreshListView myOrderList; // 列表
	private MyOrderListAdapter adapter;
	/**
	 * Holds only the latest page received; the adapter keeps the accumulated orders, and
	 * onItemClick reads from the adapter.
	 */
	private ArrayList<MyOrderBean> list;
	private View noDataLayout, emptyView; // 无数据布局
	private boolean isLoadMore = false;
	private boolean hasNext, firstPage;
	private String lastId; // 当前数据的最后一条oid

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgBack:
			finish();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// Ends the pull animation for any reply, before the tag is checked.
		myOrderList.onRefreshComplete();
		JSONObject jsonObject = (JSONObject) evt;
		// Car-owner and passenger replies are parsed the same way; only the request tag differs.
		if (requestTag.equals("GET_CAR_OWNER_ORDER_LIST")) {
			hideLoading();
			try {
				// org.json get throws JSONException when data is missing, so that reply only
				// reaches the catch.
				if (jsonObject.get("data") != null) {
					MyOrderListBean myOrderBean = new Gson().fromJson(
							jsonObject.toString(), MyOrderListBean.class);
					if (myOrderBean.code == 1) {
						list = myOrderBean.data;
						hasNext = myOrderBean.hasnext == 1;
						// lastId moves to the oid of this page's last order only while more pages
						// follow; otherwise the old cursor stays and hasNext blocks pull-up.
						if (hasNext) {
							lastId = myOrderBean.data
									.get(myOrderBean.data.size() - 1).oid;
						}
						// updateItems replaces the shown orders for a first-page request;
						// appendItems adds later pages after them.
						if (firstPage) {
							adapter.updateItems(list);
						} else {
							adapter.appendItems(list);
						}
						adapter.notifyDataSetChanged();
					} else {
						TXToastUtil.getInstatnce().showMessage(
								myOrderBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("GET_PASSENGER_ORDER_LIST")) {
			hideLoading();
			try {
				if (jsonObject.get("data") != null) {
					MyOrderListBean myOrderBean = new Gson().fromJson(
							jsonObject.toString(), MyOrderListBean.class);
					if (myOrderBean.code == 1) {
						list = myOrderBean.data;
						hasNext = myOrderBean.hasnext == 1;
						if (hasNext) {
							lastId = myOrderBean.data
									.get(myOrderBean.data.size() - 1).oid;
						}
						if (firstPage) {
							adapter.updateItems(list);
						} else {
							adapter.appendItems(list);
						}
						adapter.notifyDataSetChanged();
					} else {
						TXToastUtil.getInstatnce().showMessage(
								myOrderBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_my_order_form);
	}

	@Override
	public void initData() {
		txtTitle.setText("我的订单");
		// The adapter is attached here rather than in initView; until it has items, the empty view
		// set in initView is shown.
		list = new ArrayList<MyOrderBean>();
		adapter = new MyOrderListAdapter(this);
		myOrderList.setAdapter(adapter);
	}

	@Override
	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		noDataLayout = getLayoutInflater().inflate(R.layout.view_nodate_layout,
				null);
		findViewById(R.id.imgBack).setOnClickListener(this);
		myOrderList = (PullToRefreshListView) findViewById(R.id.myOrderList);
		myOrderList.setMode(PullToRefreshBase.Mode.BOTH);
		myOrderList.setLoadingDrawable(getResources().getDrawable(
				R.drawable.icon_pulldown_load));
		myOrderList.setOnRefreshListener(this);
		myOrderList.setOnItemClickListener(this);
		// The no-data layout is set once here and its hint text is never changed on this screen.
		myOrderList.setEmptyView(noDataLayout);
	}

	/**
	 * 获取订单列表
	 */
	private void getMyOrderList(boolean firstPage) {
		// Shows a loading overlay on every fetch, including pulls; the matching reply hides it.
		showLoadingAndStay();
		this.firstPage = firstPage;
		GetMyOrderListFactory myOrderListFactory = new GetMyOrderListFactory();
		if (!this.firstPage) {
			myOrderListFactory.setLastId(lastId);
		}
		// Role 0, which is also the default when nothing is stored, means passenger; any other
		// value requests the car-owner list.
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
			String url = myOrderListFactory
					.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ORDER_LIST);
			PincheManager.getInstance().makeGetRequest(url,
					myOrderListFactory.create(), "GET_PASSENGER_ORDER_LIST");
		} else {
			String url = myOrderListFactory
					.getUrlWithQueryString(Constants.URL_GET_CAR_OWNER_ORDER_LIST);
			PincheManager.getInstance().makeGetRequest(url,
					myOrderListFactory.create(), "GET_CAR_OWNER_ORDER_LIST");
		}
	}

	@Override
	public void updateView() {
		getMyOrderList(true);
	}

	@Override
	public boolean handleAsynMsg(Message message) {
		return false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getMyOrderList(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (hasNext) {
			getMyOrderList(false);
		} else {
			// With no more pages, an anonymous Handler on this thread shows the toast and
			// completes the refresh 200 ms later.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					TXToastUtil.getInstatnce().showMessage(
							R.string.no_more_data_for_list);
					myOrderList.onRefreshComplete();
				}

			}.sendEmptyMessageDelayed(0, 200);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The list's positions count a header row, so position minus one gives the adapter index;
		// position 1 is the first order.
		intent.putExtra("inqurieID", ((MyOrderBean) adapter.getItem(position - 1)).oid);
		intent.setClass(MyOrderFormActivity.this, OrderDetailActiviy.class);
		startActivity(intent);
	}
}
