/*
 * Shows the user's saved routes in a pull-to-refresh list and pages through them by the id of the
 * last loaded item. updateView, a pull down and a successful return from the add screen all
 * request the first page; a pull up requests the next page only while the previous response
 * reported more. Responses come back through onResponseSuccess, are parsed with Gson and handed to
 * updataList, which updates hasNext and lastId and either replaces or extends commonlyList.
 * firstPage is written when a request is sent and read when a response arrives, so each response
 * is treated according to the most recent request.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CommonlyRouteListAdapter;
import com.mireno.pinche.factory.GetCommonlyTripListFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CommonlyRouteBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonlyRouteActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * 添加常用路程
	 */
	private int ADD_ROUTE;

	/**
	 * The list view in both pull directions; its refresh indicator must be stopped with
	 * onRefreshComplete after every pull, whether or not a request was sent.
	 */
	private PullToRefreshListView myCommonlyTrip;
	private CommonlyRouteListAdapter commonlyTripAdapter;
	private RelativeLayout rlAddAddCommonlyTrip;

	/**
	 * Backing list shared with the adapter through setData; onItemClick reads from it, so its
	 * order must match the rows on screen.
	 */
	private ArrayList<CommonlyRouteBean.CommonlyTrip> commonlyList = new ArrayList<CommonlyRouteBean.CommonlyTrip>();
	private View noDataLayout;

	/**
	 * 判断是否为第一页
	 */
	private boolean firstPage;

	/**
	 * 判断是否有下一页
	 */
	private boolean hasNext;
	/**
	 * 保存最后的id
	 */
	private String lastId;

	private CommonlyRouteBean commonlyRouteBean;

	private TextView txtTitle;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_commonly_route);
	}

	@Override
	public void initData() {

	}

	/**
	 * 获取常用路程列表
	 * 
	 * @param isRefresh
	 */
	private void getCommonlyTripList(boolean isRefresh) {
		// Stored here because the response handler has no other way to know whether to replace or
		// append.
		firstPage = isRefresh;
		GetCommonlyTripListFactory factory = new GetCommonlyTripListFactory();
		// Without a lastId the request starts from the beginning; with one, the server continues
		// after that item.
		if (!firstPage) {
			factory.setLastId(lastId);// 获取更多数据
		}
		// The role is read from shared preferences under "user_role", defaulting to 0. Role 0 tags
		// the request as passenger and any other value as car owner, and the tag picks the
		// response branch.
		int role = TXShareFileUtil.getInstance().getInt("user_role", 0);
		if (role == 0) {// 乘客
			String url = factory
					.getUrlWithQueryString(Constants.URL_CAR_OWNER_COMMONLY_TRIP_LIST);
			PincheManager.getInstance().makeGetRequest(url, factory.create(),
					"PASSENGER_COMMONLY_TRIP_LIST");
		} else {// 车主
			String url = factory
					.getUrlWithQueryString(Constants.URL_CAR_OWNER_COMMONLY_TRIP_LIST);
			PincheManager.getInstance().makeGetRequest(url, factory.create(),
					"CAR_OWNER_COMMONLY_TRIP_LIST");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlAddAddCommonlyTrip:
			Intent intent = new Intent(this, AddCommonlyRouteActivity.class);
			// The result comes back through onActivityResult, which reloads the first page when
			// this request code returns RESULT_OK.
			startActivityForResult(intent, ADD_ROUTE);
			break;
		case R.id.imgBack:
			backPage();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String tag, Object obj) {
		JSONObject evt = (JSONObject) obj;
		// The loading view and the refresh indicator are stopped before the tag is checked, so
		// they stop even when parsing fails or the server reports an error.
		hideLoading();
		myCommonlyTrip.onRefreshComplete();
		if (tag.equals("PASSENGER_COMMONLY_TRIP_LIST")) {
			try {
				// org.json's get throws JSONException when "data" is missing, so such a response
				// lands in the catch and the list is left unchanged.
				if (evt.get("data") != null) {
					commonlyRouteBean = new Gson().fromJson(evt.toString(),
							CommonlyRouteBean.class);
					// A code of 1 means success; any other code shows the server's msg and keeps
					// the current list.
					if (commonlyRouteBean.code == 1) {
						updataList(commonlyRouteBean);
					} else {
						TXToastUtil.getInstatnce().showMessage(
								commonlyRouteBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (tag.equals("CAR_OWNER_COMMONLY_TRIP_LIST")) {
			try {
				if (evt.get("data") != null) {
					commonlyRouteBean = new Gson().fromJson(evt.toString(),
							CommonlyRouteBean.class);
					if (commonlyRouteBean.code == 1) {
						updataList(commonlyRouteBean);
					} else {
						TXToastUtil.getInstatnce().showMessage(
								commonlyRouteBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void updataList(CommonlyRouteBean listBean) {
		// hasnext equal to 1 means there are more pages. The cursor becomes the coid of the last
		// item, for example data.get(9) for a page of 10.
		hasNext = listBean.hasnext == 1;
		if (hasNext) {
			lastId = listBean.data.get(
					listBean.data.size() - 1).coid;
		}
		// A refresh replaces the list with this response's page; a next page is appended.
		if (firstPage) {
			commonlyList.clear();
			commonlyList.addAll(listBean.data);
			// The same list instance is passed each time, and the notify call redraws the rows.
			commonlyTripAdapter.setData(commonlyList);
			commonlyTripAdapter.notifyDataSetChanged();
		} else {
			commonlyList.addAll(listBean.data);
			commonlyTripAdapter.setData(commonlyList);
			commonlyTripAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		myCommonlyTrip = (PullToRefreshListView) findViewById(R.id.myCommonlyTrip);
		// BOTH enables pull down (onPullDownToRefresh) and pull up (onPullUpToRefresh).
		myCommonlyTrip.setMode(PullToRefreshBase.Mode.BOTH);
		myCommonlyTrip.setOnRefreshListener(this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		noDataLayout = getLayoutInflater().inflate(R.layout.view_nodate_layout,
				null);
		findViewById(R.id.rlAddAddCommonlyTrip).setOnClickListener(this);
		commonlyTripAdapter = new CommonlyRouteListAdapter(this);
		myCommonlyTrip.setAdapter(commonlyTripAdapter);
		txtTitle.setText("常用行程");
		myCommonlyTrip.setOnItemClickListener(this);
	}

	@Override
	public void updateView() {
		// The loading view stays until onResponseSuccess calls hideLoading.
		showLoadingAndStay();
		getCommonlyTripList(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the result code and the request code must match, so cancelling the add screen
		// leaves the list as it is.
		if (resultCode == RESULT_OK) {
			if (requestCode == ADD_ROUTE) {
				getCommonlyTripList(true);
			}
		}
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		getCommonlyTripList(true);
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// When there are no more pages, no request is sent and no response will stop the
		// indicator. The handler therefore shows the "no more data" toast and calls
		// onRefreshComplete itself 200 ms later.
		if (hasNext) {
			getCommonlyTripList(false);
		} else {
			new Handler() {
				public void handleMessage(android.os.Message msg) {
					TXToastUtil.getInstatnce().showMessage(
							R.string.no_more_data_for_list);
					myCommonlyTrip.onRefreshComplete();
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The "commonly" extra marks the launch as coming from saved routes, and the chosen trip
		// object travels with it to ReleaseRouteActivity.
		intent.putExtra("commonly", "commonly");
		// Position counts the pull view's header row, so position - 1 indexes the rows loaded so far.
		intent.putExtra("commonlyRoute", commonlyList.get(position - 1));
		intent.setClass(this, ReleaseRouteActivity.class);
		startActivity(intent);
	}

}
