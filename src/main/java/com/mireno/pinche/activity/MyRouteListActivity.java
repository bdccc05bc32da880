/*
 * Shows the signed-in user's trips in a pull-to-refresh list, paged by a last-id cursor, and lets
 * the user open, edit or cancel a trip. Whether the user is treated as car owner or passenger is
 * read from the stored "user_role" value, and it picks the endpoint and the response tag. Requests
 * go out through the shared manager, and results come back to onResponseSuccess by tag.
 * handleSuccess then fills or extends the adapter. The firstPage, lastId and hasNext fields carry
 * paging state from each request to the next. A long click on an unmatched trip stores it in
 * routeBean and asks for confirmation before removeRoute is called.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXNetworkUtil;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.MyRouteAdapter;
import com.mireno.pinche.custom.ConfirmDialog;
import com.mireno.pinche.factory.CarOwnerRouteFactory;
import com.mireno.pinche.factory.GetMatchingRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.CarOwnerRouteListBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.model.UserInfoBean;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的行程
 */
public class MyRouteListActivity extends BaseActivity implements
		OnItemClickListener, OnRefreshListener2<ListView>,
		OnItemLongClickListener {
	private PullToRefreshListView myRouteList;
	/**
	 * Last parsed trip-list response; handleSuccess reads its paging flag and rows.
	 */
	private CarOwnerRouteListBean bean ;
	private MyRouteAdapter myRouteAdapter;
	/**
	 * Cursor for the next page: the rid of the last row of the latest page that reported more
	 * data.
	 */
	private String lastId;
	private boolean hasNext;
	/**
	 * Set when a request is sent and read when its response arrives, so it decides whether that
	 * page replaces or extends the list.
	 */
	private boolean firstPage;
	private UserInfoBean userInfoBean;
	private TextView txtNoDataHint;
	private Button btnAgainRefresh;
	private Button btnReslaseRoute;
	private View noDataLayout;
	private View emptyView;
	/**
	 * Trip chosen by the latest long click; the confirm step deletes this one, not the row of the
	 * tapped button.
	 */
	private RouteBean routeBean;
	private ConfirmDialog deleteDialog;
	private int currentCheckPosition;
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		case R.id.yes:
			deleteDialog.dismiss();
			// Uses the routeBean field set in onItemLongClick. The local variable in the
			// txtBookSeat case below shadows it and does not change it.
			removeRoute(routeBean.rid, routeBean.status);
			break;
		case R.id.no:
			deleteDialog.dismiss();
			break;
		case R.id.txtBookSeat:
			// The adapter stores the row index in the button tag. It is looked up in the adapter's
			// rows, which hold every page loaded.
			currentCheckPosition = (Integer) v.getTag();
			RouteBean routeBean = (RouteBean) myRouteAdapter.getItem(currentCheckPosition);
			// Status "0" trips open the release screen in update mode with the whole bean. Any
			// other status opens the read-only detail with only rid and status.
			if (routeBean.status.equals("0")) {
				intent.putExtra("routeBean", routeBean);
				intent.putExtra("updateRoute", "update");
				intent.setClass(this, ReleaseRouteActivity.class);
				this.startActivity(intent);
			}
			else {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("rid", routeBean.rid);
				intent.putExtra("status", routeBean.status);
				intent.setClass(this, RouteDetailActivity.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btnAgainRefresh:
			// Refreshes the empty-view state before reloading page one. The request is sent even
			// when offline.
			noNetWork();
			showLoadingAndStay();
			reuqestMyRoute(true);
			break;
		case R.id.btnReslaseRoute:
			// Stores tab 0 and posts the string event before starting the home screen, then
			// finishes this screen so it is not left on the back stack.
			TXShareFileUtil.getInstance().putInt("homeTabPosition", 0);
			EventBus.getDefault().post("homeTabPosition"); 
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
			finish();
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
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		// Both list tags are handled the same way. The loading overlay and refresh indicator are
		// cleared first, so they stop even if parsing fails. org.json's get throws JSONException
		// when "data" is absent, which is caught and only printed. A code other than 1 shows the
		// server message.
		if (requestTag.equals("PASSENGER_MY_ROUTE")) {
			hideLoading();
			myRouteList.onRefreshComplete();
			try {
				if (jsonObject.get("data") != null) {
					bean =  new Gson().fromJson(jsonObject.toString(), CarOwnerRouteListBean.class );
					if (bean.code == 1) {
						handleSuccess();
					} else {
						TXToastUtil.getInstatnce().showMessage(bean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("CAROWNER_MY_ROUTE")) {
			hideLoading();
			myRouteList.onRefreshComplete();
			try {
				if (jsonObject.get("data") != null) {
					bean =  new Gson().fromJson(jsonObject.toString(), CarOwnerRouteListBean.class );
					if (bean.code == 1) {
						handleSuccess();
					} else {
						TXToastUtil.getInstatnce().showMessage(bean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("CAR_OWNER_DELETE_ROUTE")) {
			try {
				if (jsonObject.get("data") != null) {
					BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
					if (baseBean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("取消成功");
						reuqestMyRoute(true);
					} else {
						TXToastUtil.getInstatnce().showMessage(baseBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("PASSENGER_DELETE_ROUTE")) {
			try {
				if (jsonObject.get("data") != null) {
					BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
					if (baseBean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("取消成功");
						reuqestMyRoute(true);
					} else {
						TXToastUtil.getInstatnce().showMessage(baseBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 处理行程列表数据 */
	private void handleSuccess() {
		// Example: a page of 10 rows with hasnext 1 sets lastId to the tenth row's rid, and the
		// next pull-up sends it. With hasnext 0, lastId keeps its old value, but no further page
		// is requested.
		hasNext = bean.hasnext ==1;
		if (hasNext) {
			// Assumes a non-empty data list whenever hasnext is 1.
			lastId = bean.data.get(bean.data.size() - 1).rid;
		}
		if (firstPage) {
			myRouteAdapter.updateItems(bean.data);
		} else {
			myRouteAdapter.appendItems(bean.data);
		}
		myRouteAdapter.notifyDataSetChanged();
		// Called after the adapter update, so the count it checks includes the rows just loaded.
		noData();
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_my_route);
	}

	@Override
	public void initData() {
	}
	
	/**
	 * 删除行程 
	 * @param rid   行程id
	 * @param status 状态      */
	private void removeRoute(String rid, String status) {
		GetMatchingRouteFactory getMatchingRouteFactory= new GetMatchingRouteFactory();
		getMatchingRouteFactory.setRouteId(rid);
		getMatchingRouteFactory.setRouteStatus(status);
		// With no stored role, this treats the user as car owner (default 1). Any other value uses
		// the passenger endpoint and tag.
		if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
			String url = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_REMOVE_ROUTE);
			PincheManager.getInstance().makePostRequest(url, getMatchingRouteFactory.create(),"CAR_OWNER_DELETE_ROUTE");
		} else {
			String url = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_PASSENGER_REMOVE_ROUTE);
			PincheManager.getInstance().makePostRequest(url, getMatchingRouteFactory.create(),"PASSENGER_DELETE_ROUTE");
		}	
	}
	
	/**
	 * 没网时显示点击刷新的按钮
	 */
	private void noNetWork() {
		// Set in both branches so the empty list shows this layout. Offline, it also disables
		// pulling and shows the retry button in place of the release button. Online, it re-enables
		// pulling in both directions.
		myRouteList.setEmptyView(noDataLayout);
		if (!TXNetworkUtil.isNetworkConnected(this)) {
			txtNoDataHint.setText("网络连接异常，请检查网络");
			myRouteList.setMode(Mode.DISABLED);
			btnAgainRefresh.setVisibility(View.VISIBLE);
			btnReslaseRoute.setVisibility(View.GONE);
		} else {
			myRouteList.setMode(Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}

	/**
	 * 列表为空时显示默认的空视图
	 */
	private void noData() {
		// Acts only when the adapter is empty. The list shows its empty view only then anyway, so
		// nothing needs hiding here when rows exist.
		if (myRouteAdapter.getCount() == 0) {
			myRouteList.setEmptyView(noDataLayout);
			txtNoDataHint.setVisibility(View.VISIBLE);
			txtNoDataHint.setText("您还没有发布过行程");
			btnAgainRefresh.setVisibility(View.GONE);
			btnReslaseRoute.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the GET for one page. Page one sends no cursor, and later pages send lastId. With no
	 * stored role, this uses the passenger endpoint (default 0). The response tag tells
	 * onResponseSuccess which request answered.
	 */
	private void reuqestMyRoute(boolean firstpage) {
		this.firstPage = firstpage;
		CarOwnerRouteFactory carOwnerRouteFactory = new CarOwnerRouteFactory();
		if (!firstPage) {
			carOwnerRouteFactory.setLastId(lastId);
		}
		
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			String url = carOwnerRouteFactory.getUrlWithQueryString(Constants.URL_CAROWNER_MY_ROUTE);
			PincheManager.getInstance().makeGetRequest(url, carOwnerRouteFactory.create(),"CAROWNER_MY_ROUTE");
		} else {
			String url = carOwnerRouteFactory.getUrlWithQueryString(Constants.URL_PASSENGER_MY_ROUTE);
			PincheManager.getInstance().makeGetRequest(url, carOwnerRouteFactory.create(),"PASSENGER_MY_ROUTE");
		}
	}

	@Override
	public void initView() {
		userInfoBean = (UserInfoBean) getIntent().getSerializableExtra("userInfo");
		findViewById(R.id.imgBack).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.txtTitle);
		// Inflated without a parent because it is only attached as the list's empty view in
		// noNetWork and noData.
		noDataLayout = getLayoutInflater().inflate(R.layout.view_nodate_layout,null);
		txtNoDataHint = (TextView) noDataLayout.findViewById(R.id.txtNoDataHint);
		btnAgainRefresh = (Button) noDataLayout.findViewById(R.id.btnAgainRefresh);
		btnAgainRefresh.setOnClickListener(this);
		btnReslaseRoute = (Button) noDataLayout.findViewById(R.id.btnReslaseRoute);
		btnReslaseRoute.setOnClickListener(this);
		myRouteList = (PullToRefreshListView) findViewById(R.id.myRouteList);
		myRouteList.setOnItemClickListener(this);
		// The long-click listener is set on the inner ListView returned by getRefreshableView.
		myRouteList.getRefreshableView().setOnItemLongClickListener(this);
		myRouteList.setMode(Mode.BOTH);
		myRouteList.setOnRefreshListener(this);
		myRouteList.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_pulldown_load));
		myRouteAdapter = new MyRouteAdapter(this);
		myRouteList.setAdapter(myRouteAdapter);
		title.setText("我的行程");
	}

	@Override
	public void updateView() {
		// First load: the empty-view state is set before the loading overlay and the page-one
		// request.
		noNetWork();
		showLoadingAndStay();
		reuqestMyRoute(true);
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onResponseFailed(TXResponseEvent evt) {
		super.onResponseFailed(evt);
		// Stops the pull indicator. Otherwise it would keep spinning after a failed page.
		myRouteList.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		noNetWork();
		reuqestMyRoute(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no further page, no request is made. A handler posts the "no more data" toast and
		// closes the refresh indicator 200 ms later.
		if (hasNext) {				
			noNetWork();
			reuqestMyRoute(false);
		} else {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					TXToastUtil.getInstatnce().showMessage(R.string.no_more_data_for_list);
					myRouteList.onRefreshComplete();
				};
			}.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The code treats list positions as one ahead of adapter indexes, so it subtracts one. The
		// pull-to-refresh header takes the first slot.
		RouteBean routeBean = (RouteBean) myRouteAdapter.getItem( position -1 );
		Intent intent = new Intent();
		
		// Routing by numeric status, where a non-numeric status throws NumberFormatException.
		// Status 0 goes to the trip detail, adding "copy" when the copy flag is "1". Statuses 1 to
		// 4 go to the order detail. Statuses 5 to 7 go there only when an order id exists. Any
		// other status goes to the trip detail. For orders, role 1 passes the trip rid and role 0
		// passes the first order id. Other roles start the screen with no extras.
		if (Integer.valueOf(routeBean.status) == 0) {
			intent.setClass(this, RouteDetailActivity.class);
			intent.putExtra("myroute", "myroute");
			intent.putExtra("inqurieID", routeBean.rid);
			if (!TextUtils.isEmpty(routeBean.copy) && routeBean.copy.equals("1")) {
				intent.putExtra("copy", "copy");
			}
			intent.putExtra("route_status", routeBean.status);
			startActivity(intent);
		}
		else if (Integer.valueOf(routeBean.status) == 1) {
			intent.setClass(this, OrderDetailActiviy.class);
			if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("route_status", routeBean.status);
				intent.putExtra("inqurieID", routeBean.oid.get(0));
			}
			startActivity(intent);
		}
		else if (Integer.valueOf(routeBean.status) == 2) {
			intent.setClass(this, OrderDetailActiviy.class);
			if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("route_status", routeBean.status);
				intent.putExtra("inqurieID", routeBean.oid.get(0));
			}
			startActivity(intent);
		}
		else if (Integer.valueOf(routeBean.status) == 3) {
			intent.setClass(this, OrderDetailActiviy.class);
			if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("route_status", routeBean.status);
				intent.putExtra("inqurieID", routeBean.oid.get(0));
			}
			startActivity(intent);
		}
		else if (Integer.valueOf(routeBean.status) == 4) {
			intent.setClass(this, OrderDetailActiviy.class);
			if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
				intent.putExtra("myroute", "myroute");
				intent.putExtra("route_status", routeBean.status);
				intent.putExtra("inqurieID", routeBean.oid.get(0));
			}
			startActivity(intent);
		}
		else if (Integer.valueOf(routeBean.status) == 5) {
			// A null list or an empty first order id counts as no order. An empty but non-null
			// list would throw on get(0).
			if (routeBean.oid == null || routeBean.oid.get(0).length() == 0) { // 没有订单，进行程详情
				intent.setClass(this, RouteDetailActivity.class);
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			}
			else {// 有订单，进订单详情
				intent.setClass(this, OrderDetailActiviy.class);
				if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
					intent.putExtra("myroute", "myroute");
					intent.putExtra("inqurieID", routeBean.rid);
					intent.putExtra("route_status", routeBean.status);
				} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
					intent.putExtra("myroute", "myroute");
					intent.putExtra("route_status", routeBean.status);
					intent.putExtra("inqurieID", routeBean.oid.get(0));
				}
			}
			startActivity(intent);
		} 
		else if (Integer.valueOf(routeBean.status) == 6) {
			if (routeBean.oid == null || routeBean.oid.get(0).length() == 0) { // 没有订单，进行程详情
				intent.setClass(this, RouteDetailActivity.class);
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			}
			else {// 有订单，进订单详情
				intent.setClass(this, OrderDetailActiviy.class);
				if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
					intent.putExtra("myroute", "myroute");
					intent.putExtra("inqurieID", routeBean.rid);
					intent.putExtra("route_status", routeBean.status);
				} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
					intent.putExtra("myroute", "myroute");
					intent.putExtra("route_status", routeBean.status);
					intent.putExtra("inqurieID", routeBean.oid.get(0));
				}
			}
			startActivity(intent);
		} 
		else if (Integer.valueOf(routeBean.status) == 7) {
			if (routeBean.oid == null || routeBean.oid.get(0).length() == 0) { // 没有订单，进行程详情
				intent.setClass(this, RouteDetailActivity.class);
				intent.putExtra("myroute", "myroute");
				intent.putExtra("inqurieID", routeBean.rid);
				intent.putExtra("route_status", routeBean.status);
			}
			else {// 有订单，进订单详情
				intent.setClass(this, OrderDetailActiviy.class);
				if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
					intent.putExtra("myroute", "myroute");
					intent.putExtra("inqurieID", routeBean.rid);
					intent.putExtra("route_status", routeBean.status);
				} else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {
					intent.putExtra("myroute", "myroute");
					intent.putExtra("route_status", routeBean.status);
					intent.putExtra("inqurieID", routeBean.oid.get(0));
				}
			}
			startActivity(intent);
			}
		else {
			intent.setClass(this, RouteDetailActivity.class);
			intent.putExtra("myroute", "myroute");
			intent.putExtra("inqurieID", routeBean.rid);
			intent.putExtra("route_status", routeBean.status);
			 startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only status "0" trips can be cancelled, and other statuses do nothing. The dialog shows
		// before its content is set. Returning true consumes the long click, so no item click
		// follows.
		routeBean = (RouteBean) myRouteAdapter.getItem(position - 1);
		if (routeBean.status.equals("0")) {
			deleteDialog = new ConfirmDialog(this,R.style.alert_dialog);
			deleteDialog.show();
			deleteDialog.setContent("确定要取消该行程？");
		}
 		return true;
	}
	
}
