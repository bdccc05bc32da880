/*
 * Shows nearby passenger trips in a paged pull-to-refresh list and lets the user take one through
 * a seat dialog. The list follows the same cycle as the hot-line list: reuqestNearRoute sends
 * "GET_PASSENGER_ROUTE", and the reply replaces or appends rows and saves the rid cursor. Tapping
 * a row's book-seat view stores its row index in posstion and opens the shared ReserveSeatDialog.
 * OnOkClickListener checks the entered seat count against the passenger's need and sends the order
 * request. Its reply, matched by the "nearby" suffix, opens the order detail on success.
 */
package com.mireno.pinche.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.adapter.PassengerRouteAdapter;
import com.mireno.pinche.custom.ReserveSeatDialog;
import com.mireno.pinche.factory.PassengerRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.PassengerRouteListBean;
import com.mireno.pinche.model.ReceiveOrderSuccessBean;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerRouteFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener, ReserveSeatDialog.DialogInterface {

	private PullToRefreshListView listView;
	private PassengerRouteAdapter adapter;

	private PassengerRouteListBean bean;
	private View emptyView;
	private boolean firstPage;
	private String lastId;
	private boolean hasNext;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtBookSeat:
			// The clicked view's tag must be an Integer row index; it is kept so OnOkClickListener
			// can read the same row after the dialog closes.
			posstion = (Integer) v.getTag();
			dialog.setMode(ReserveSeatDialog.NEARBY_ORDER);
			dialog.show();
			// The mode is set before show so the dialog opens in it; this fragment receives
			// its OK and cancel clicks.
			dialog.setAlertDialog("请输入您的总座位数",
					"有剩余座",
					"立即接单", this);
			break;
		case R.id.btnAgainRefresh:
			noNetWork();
			showLoadingAndStay();
			reuqestNearRoute(true);
			break;
		case R.id.btnReslaseRoute:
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

	/**
	 * Passed to carOwnerOrderReceiving and appended to the order reply tag check, giving
	 * "CAR_OWNER_ORDER_RECEIVINGnearby".
	 */
	private String nearby = "nearby";

	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		// Completes the pull animation for every reply tag, including order replies.
		listView.onRefreshComplete();
		JSONObject jobj = (JSONObject) obj;
		if (requestTag.equals("GET_PASSENGER_ROUTE")) {
			bean = new Gson().fromJson(jobj.toString(),
					PassengerRouteListBean.class);
			if (bean.code == 1) {
				hasNext = bean.hasnext == 1 ? true : false;
				if (hasNext) {
					// The last row's rid is the next cursor; this expects a non-empty page
					// whenever hasnext is 1.
					lastId = bean.data.get(bean.data.size() - 1).rid;
				}
				if (firstPage) {
					adapter.updateItems(bean.data);
				} else {
					adapter.appendItems(bean.data);
				}
				noData();
			} else {
				TXToastUtil.getInstatnce().showMessage(bean.msg);
			}
		} else if (requestTag.equals("CAR_OWNER_ORDER_RECEIVING"
				+ nearby)) {
			try {
				// BaseFragment hands only replies that carry "data" to this method; it sends the
				// others to the message overload, which hides loading.
				if (jobj.get("data") != null) {
					ReceiveOrderSuccessBean orderSuccessBean = new Gson()
							.fromJson(jobj.toString(),
									ReceiveOrderSuccessBean.class);
					if (orderSuccessBean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("接单成功");

						Intent intent = new Intent();
						// The detail screen gets the rid from the order reply and a "nearby"
						// marker.
						intent.putExtra("inqurieID", orderSuccessBean.data.rid);
						intent.putExtra("nearby", "nearby");
						intent.setClass(getActivity(),
								OrderDetailActiviy.class);
						startActivity(intent);
					} else {
						TXToastUtil.getInstatnce()
								.showMessage(orderSuccessBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_passenger_route,
				container, false);
		noDataLayout = inflater.inflate(R.layout.view_nodate_layout, null);
		return view;
	}

	@Override
	public void initView(View rootView) {
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.lvPassengerRoute);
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
		listView.setAdapter(adapter);
	}

	private View noDataLayout;
	private TextView txtNoDataHint;
	private Button btnAgainRefresh;
	private Button btnReslaseRoute;

	@SuppressWarnings("deprecation")
	private void noNetWork() {
		listView.setEmptyView(noDataLayout);
		if (!TXNetworkUtil.isNetworkConnected(getActivity())) {
			txtNoDataHint.setText("网络连接异常，请检查网络");
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			btnAgainRefresh.setVisibility(View.VISIBLE);
			btnReslaseRoute.setVisibility(View.GONE);
		} else {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}

	private void noData() {
		if (adapter.getCount() == 0) {
			listView.setEmptyView(noDataLayout);
			txtNoDataHint.setVisibility(View.VISIBLE);
			// Shown only when the adapter ends up empty after a successful reply.
			txtNoDataHint.setText("暂无附近行程");
			btnAgainRefresh.setVisibility(View.GONE);
			btnReslaseRoute.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initData() {
		// One dialog is built here and reused for every booking; OnOkClickListener reads its seat
		// field.
		dialog = new ReserveSeatDialog(getActivity(), R.style.alert_dialog);
		adapter = new PassengerRouteAdapter(getActivity(), this);
		reuqestNearRoute(true);
	}

	private void reuqestNearRoute(boolean first) {
		firstPage = first;
		PassengerRouteFactory factory = new PassengerRouteFactory();
		// Without a stored point, fixed default coordinates are sent instead.
		String latitude = TXShareFileUtil.getInstance().getString(
				"near_latitude", "34.213470");
		String longitude = TXShareFileUtil.getInstance().getString(
				"near_longitude", "108.890171");
		factory.setNearPoint(latitude, longitude);
		if (!firstPage) {
			factory.setLastId(lastId);
		}
		String url = factory.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ROUTE);
		PincheManager.getInstance().makeGetRequest(url, factory.create(),
				"GET_PASSENGER_ROUTE");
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
		noNetWork();
		reuqestNearRoute(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (hasNext) {
			// noNetWork may disable both pull modes if offline, but the next page is still
			// requested.
			noNetWork();
			reuqestNearRoute(false);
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
		// The list header shifts positions by one
		intent.putExtra("inqurieID", ((PassengerRouteListBean.PassengerRouteBean) adapter
				.getItem(position - 1)).rid);
		intent.putExtra("nearby", "neayby");
		intent.setClass(getActivity(), RouteDetailActivity.class);
		startActivity(intent);
	}

	private int NEARBY_ROUTE_ORDER_BACK = 1001;
	private ReserveSeatDialog dialog;

	@Override
	public void OnOkClickListener() {
		// Empty input falls back to the passenger's own seat count, which always passes the check
		// below.
		String seats = dialog.edtSeatNum.getText().toString().trim();
		PassengerRouteListBean.PassengerRouteBean passengerRouteBean = (PassengerRouteListBean.PassengerRouteBean) adapter
				.getItem(posstion);
		String rid = passengerRouteBean.rid;
		if (TextUtils.isEmpty(seats)) {
			seats = passengerRouteBean.seats;
		}

		// Both values must parse as integers. Example: the passenger needs "3"; input "2" shows
		// the needs-3-seats message, while input "4" or empty input ("3") sends the order with
		// that count.
		int passengerSeats = Integer.parseInt(passengerRouteBean.seats);
		if (Integer.parseInt(seats) < passengerSeats) {
			TXToastUtil.getInstatnce().showMessage("该乘客需要" + passengerSeats + "个座位");
		} else {
			PincheManager.getInstance().carOwnerOrderReceiving(rid, seats,
					nearby);
		}
		// The dialog closes in both branches, so a rejected count means tapping book-seat again.
		dialog.dismiss();
	}

	@Override
	public void OnCancelClickListener() {
		dialog.dismiss();
	}

	/**
	 * Adapter index from the book-seat tag, used directly in getItem; unlike onItemClick, no
	 * header offset is subtracted.
	 */
	private int posstion;

	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);
		// A "nearby_route" event reloads from the first page.
		if (evt instanceof String && evt.equals("nearby_route")) {
			noNetWork();
			reuqestNearRoute(true);
		}
	}
}
