/*
 * Lists the routes running on one line, with paging, a seat-reservation dialog and sharing; the
 * line's start and end regions come from the bean extra. getCarOwnerLineRoute sends the request
 * and records in firstPage whether the reply should replace or extend the adapter's rows.
 * onResponseSuccess then stores hasNext and lastId so a pull up can ask for the page after the
 * last row. noNetWork and noData switch the shared empty-view layout between an offline retry
 * state and a no-lines state. The book button's tag gives the row that OnOkClickListener reserves
 * seats on, and a successful reservation opens the waiting screen with the new rid.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXNetworkUtil;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CarOwnerLineRouteListAdapter;
import com.mireno.pinche.custom.ReserveSeatDialog;
import com.mireno.pinche.custom.SharePopupWindow;
import com.mireno.pinche.factory.CarOwnerLineDetailFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerLineListBean;
import com.mireno.pinche.model.LineRouteListBean;
import com.mireno.pinche.model.RouteDetailBean;
import com.mireno.pinche.util.Debug;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  车主线路列表
 */
public class CarOwnerLineListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, ReserveSeatDialog.DialogInterface, IUiListener {

	private TextView txtTitle;
	private ImageView imgMenu;
	private PullToRefreshListView lineList;
	private CarOwnerLineRouteListAdapter adapter;
	/**
	 * True when the last reply's hasnext was 1; gates whether a pull up requests another page.
	 */
	private boolean hasNext;
	private ReserveSeatDialog dialog;
	/**
	 * Set by each request and read by its reply: true replaces the adapter's rows, false appends
	 * to them.
	 */
	private boolean firstPage;
	/**
	 * rid of the last row in the latest page that reported more data; sent as the cursor for the
	 * next page.
	 */
	private String lastId;
	private CarOwnerLineListBean.CarOwnerLineBean bean;
	private SharePopupWindow popupMenu;
	/**
	 * Both are filled only when the menu icon is tapped, so the share entries use the values from
	 * that tap.
	 */
	private String shareContent, routeParam;
	private LineRouteListBean lineDetailBean;
	/**
	 * Adapter index of the row whose book button opened the dialog.
	 */
	private int posstion;
	private Button btnAgainRefresh,btnReslaseRoute;
	private View noDataLayout;
	private TextView txtNoDataHint;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.txtBookSeat:
			posstion = (Integer) v.getTag();
			dialog.setMode(ReserveSeatDialog.MAKE_ORDER);
			dialog.show();
			dialog.setAlertDialog("请输入你要预定的座位数", "取消", "完成", this);
			break;
		case R.id.imgMenu:
			// Builds a query string from the line's six region fields, e.g. scity A and ecity B
			// give sprovince=...&scity=A&...&ecity=B&earea=..., which the share entries append to
			// the hot-line share URL.
			routeParam = "sprovince=" + bean.sprovince + "&scity=" + bean.scity + "&sarea=" + bean.sarea
					+ "&eprovince=" + bean.eprovince + "&ecity=" + bean.ecity + "&earea=" + bean.earea;
			shareContent = bean.scity + bean.sarea + bean.ecity + bean.earea;
			popupMenu.showSharePopwd(v);
			break;
		case R.id.txtSeareWX:
			popupMenu.close();
			popupMenu.shareByWeixin(true, Constants.SHARE_URL_CAR_HOT_LINE + routeParam, "热门线路", shareContent);
			break;
		case R.id.txtSeareWXFrend:
			popupMenu.close();
			popupMenu.shareByWeixin(false, Constants.SHARE_URL_CAR_HOT_LINE + routeParam, "热门线路", shareContent);
			break;
		case R.id.txtSeareQQ:
			popupMenu.close();
			popupMenu.shareToQQ(true, Constants.SHARE_URL_CAR_HOT_LINE + routeParam, "热门线路", shareContent);
			break;
		case R.id.txtSeareQQZone:
			popupMenu.close();
			popupMenu.shareToQQ(false, Constants.SHARE_URL_CAR_HOT_LINE + routeParam, "热门线路", shareContent);
			break;					
		case R.id.txtCloseSeare:
			popupMenu.close();
			break;
		case R.id.btnAgainRefresh:
			// Refreshes the offline or online state of the empty view before reloading the first
			// page.
			noNetWork();
			showLoadingAndStay();
			getCarOwnerLineRoute(true);
			break;
		case R.id.btnReslaseRoute:
            //发布行程
			TXShareFileUtil.getInstance().putInt("homeTabPosition", 0);
			EventBus.getDefault().post("homeTabPosition");
			Intent intent = new Intent();
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		hideLoading();
		JSONObject jobj = (JSONObject) evt;
		if (requestTag.equals("GET_CAROWNER_LINE_ROUTE")) {
			// Stops the pull indicator for both first-page and next-page loads.
			lineList.onRefreshComplete();
			Gson gson = new Gson();
			try {
				if (jobj.get("data") != null) {
					lineDetailBean = gson.fromJson(jobj.toString(), LineRouteListBean.class);
					if (lineDetailBean.code == 1) {
						hasNext = (lineDetailBean.hasnext == 1 ? true : false);
						if (hasNext) {
							// The cursor only advances when the server says more pages exist, so
							// lastId keeps its previous value on the final page.
							lastId = lineDetailBean.data.get(lineDetailBean.data.size() - 1).rid;
						}
						if (firstPage) {
							adapter.updateItems(lineDetailBean.data);

						} else {
							adapter.appendItems(lineDetailBean.data);

						}
					} else {
						TXToastUtil.getInstatnce().showMessage(lineDetailBean.msg);
					}
				}
				// Runs after any parsed reply, success or not, so an empty adapter shows the
				// no-lines state; a missing data key throws from get and skips it.
				noData();
			} catch (JSONException e) {
				e.printStackTrace();

			}
		} else if (requestTag.equals("RESERVE_SEATCAR_ROUTE_LINE")) {
			// A reservation reply with code 1 carries the new route in data; its rid opens the
			// waiting screen with action reserve.
			RouteDetailBean reserveBean = new Gson().fromJson(jobj.toString(), RouteDetailBean.class);
			if (reserveBean.code == 1) {
				Intent intent = new Intent(this, PassengerWaitAcceptOrderActivity.class);
				intent.putExtra("rid", reserveBean.data.rid);
				intent.putExtra("action", "reserve");
				startActivity(intent);
			} else {
				TXToastUtil.getInstatnce().showMessage(reserveBean.msg);
			}
		}
	}
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_car_owner_line_detail);
	}

	@Override
	public void initData() {
		// Reads the line from the bean extra; the title and every later request use its region
		// fields.
		bean = (CarOwnerLineListBean.CarOwnerLineBean) getIntent().getSerializableExtra("bean");
		txtTitle.setText(bean.scity + bean.sarea + "-" + bean.ecity + bean.earea);
		adapter = new CarOwnerLineRouteListAdapter(this);
		lineList.setAdapter(adapter);
		showLoadingAndStay();
		getCarOwnerLineRoute(true);
	}
	
	private void noNetWork() {

		// The inflated no-data layout is attached as the list's empty view here, so it only shows
		// while the adapter has no rows.
		lineList.setEmptyView(noDataLayout);
		if (!TXNetworkUtil.isNetworkConnected(this)) {
			txtNoDataHint.setText("网络连接异常，请检查网络");		
			lineList.setMode(PullToRefreshBase.Mode.DISABLED);
			btnAgainRefresh.setVisibility(View.VISIBLE);
			btnReslaseRoute.setVisibility(View.GONE);
		} else {
			// When online, only the pull mode and the retry button are reset; the hint text and
			// the release button keep whatever noData last set.
			lineList.setMode(PullToRefreshBase.Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
	}
	}

	private void noData() {
		// Only acts on an empty adapter; once rows exist, the empty view is simply not shown.
		if (adapter.getCount() == 0) {
			lineList.setEmptyView(noDataLayout);
			txtNoDataHint.setVisibility(View.VISIBLE);
			txtNoDataHint.setText("暂无热门线路");
			btnAgainRefresh.setVisibility(View.GONE);
			btnReslaseRoute.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initView() {
		dialog = new ReserveSeatDialog(this, R.style.alert_dialog);
		// Inflated without a parent; it becomes visible only through setEmptyView.
		noDataLayout = getLayoutInflater().inflate(R.layout.view_nodate_layout, null);
		txtNoDataHint = (TextView) noDataLayout.findViewById(R.id.txtNoDataHint);
		btnAgainRefresh = (Button) noDataLayout.findViewById(R.id.btnAgainRefresh);
		btnAgainRefresh.setOnClickListener(this);
		btnReslaseRoute= (Button) noDataLayout.findViewById(R.id.btnReslaseRoute);
		btnReslaseRoute.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		lineList = (PullToRefreshListView) findViewById(R.id.lineList);
		lineList.setOnItemClickListener(this);
		lineList.setOnRefreshListener(this);
		lineList.setMode(PullToRefreshBase.Mode.BOTH);
		lineList.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_pulldown_load));
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		imgMenu.setVisibility(View.VISIBLE);
		imgMenu.setImageResource(R.drawable.icon_nv_share);
		imgMenu.setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		popupMenu = new SharePopupWindow(this);
		popupMenu.initPopopMenu();
	}

	private void getCarOwnerLineRoute(boolean firstPage) {
		this.firstPage = firstPage;
		CarOwnerLineDetailFactory factory = new CarOwnerLineDetailFactory();
		factory.setSprovince(bean.sprovince);
		factory.setScity(bean.scity);
		factory.setSarea(bean.sarea);
		factory.setEprovince(bean.eprovince);
		factory.setEcity(bean.ecity);
		factory.setEarea(bean.earea);
		// The first page sends no cursor; later pages send lastId from the previous reply.
		if (!this.firstPage) {
			factory.setLastId(lastId);
		}
		String url = factory.getUrlWithQueryString(Constants.URL_GET_CAROWNER_LINE_ROUTE);
		PincheManager.getInstance().makeGetRequest(url, factory.create(), "GET_CAROWNER_LINE_ROUTE");
	}

	@Override
	public void updateView() {
		// Re-checks connectivity so the empty view and pull mode match the current network state.
		noNetWork();
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The pull-to-refresh list counts one row before the adapter's items, so position 1 maps
		// to adapter item 0.
		intent.putExtra("inqurieID", ((LineRouteListBean.LineRouteBean) adapter.getItem(position - 1)).rid);
		intent.putExtra("nearby", "neayby");
		intent.setClass(this, RouteDetailActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResponseFailed(TXResponseEvent evt) {
		super.onResponseFailed(evt);
		// Ends the pull indicator so a failed request does not leave it running.
		lineList.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		noNetWork();
		getCarOwnerLineRoute(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (hasNext) {
			noNetWork();
			getCarOwnerLineRoute(false);
		} else {
			// With no further page the refresh still has to be ended; the toast and
			// onRefreshComplete run 200 ms later through a Handler on the current thread's looper.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					TXToastUtil.getInstatnce().showMessage(R.string.no_more_data_for_list);
					lineList.onRefreshComplete();
				}
			}.sendEmptyMessageDelayed(0, 200);
		}
	}

	@Override
	public void OnOkClickListener() {
		String seats = dialog.edtSeatNum.getText().toString().trim();
		// posstion is the index read from the book button's tag, used here without any header
		// offset. rid is read before the empty check, so the adapter must already hold the rows.
		String rid = ((LineRouteListBean.LineRouteBean) adapter.getItem(posstion)).rid;
		// An empty entry only shows a toast and leaves the dialog open for another try.
		if (seats.length() == 0) {
			TXToastUtil.getInstatnce().showMessage("座位数不能为空");
		} else {
			int carSeat = Integer.parseInt(((LineRouteListBean.LineRouteBean) adapter.getItem(posstion)).seats);
			int preSeat = Integer.parseInt(seats);
			// Example: for a row offering 3 seats, input 4 shows the limit toast and input 3 sends
			// the request; in both cases the dialog then closes.
			if (preSeat > carSeat) {
				TXToastUtil.getInstatnce().showMessage("该车主只能提供" + carSeat + "个座位");
			} else {
				PincheManager.getInstance().requestReserveSeat(rid, seats, "CAR_ROUTE_LINE");
			}
			dialog.dismiss();
		}
	}

	@Override
	public void OnCancelClickListener() {
		dialog.dismiss();
	}

	@Override
	public void onCancel() {
		// The three share callbacks only report the outcome with a toast; onComplete and onError
		// also pass a new Exception to Debug.o.
		TXToastUtil.getInstatnce().showMessage("放弃分享");
	}

	@Override
	public void onComplete(Object obj) {
		Debug.o(new Exception());
		TXToastUtil.getInstatnce().showMessage("分享成功");
	}

	@Override
	public void onError(UiError error) {
		Debug.o(new Exception(), "code : " + error.errorCode + ", msg : " + error.errorMessage + ", detail : "
				+ error.errorDetail);
		TXToastUtil.getInstatnce().showMessage("分享失败");
	}

}
