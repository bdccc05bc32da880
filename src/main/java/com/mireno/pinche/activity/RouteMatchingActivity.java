/*
 * Shows matches for one route, whose id comes in as the intent extra "rid". It first runs a
 * rotating clock with a countdown, then fetches the matching routes and lists them. The stored
 * "user_role" picks the side: role 1 is a car owner who fetches passenger routes and takes their
 * orders, and otherwise the user is a passenger who fetches car owner routes and reserves seats.
 * Each network call goes through PincheManager with a string tag, and onResponseSuccess switches
 * on that tag. Paging state (firstPage, hasNext, lastId) is shared by getMatchIngRoute, the
 * response handler and the pull-to-refresh callbacks.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CarOwnerMatchingAdapter;
import com.mireno.pinche.adapter.MatchingRouteAdapter;
import com.mireno.pinche.custom.ConfirmDialog;
import com.mireno.pinche.custom.ReserveSeatDialog;
import com.mireno.pinche.custom.SharePopupWindow;
import com.mireno.pinche.factory.GetMatchingRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.OwnerMatchRouteListBean;
import com.mireno.pinche.model.PassengerRouteListBean;
import com.mireno.pinche.model.PassengerRouteListBean.PassengerRouteBean;
import com.mireno.pinche.model.ReceiveOrderSuccessBean;
import com.mireno.pinche.model.RouteBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行程匹配界面
 */
public class RouteMatchingActivity extends BaseActivity implements OnItemClickListener,OnRefreshListener2<ListView>,OnLastItemVisibleListener, ReserveSeatDialog.DialogInterface{
	/**
	 * Request code for the order detail screen; onActivityResult hides the cancel button when that
	 * screen returns, whatever its result code.
	 */
	private static final int CAR_IS_ORDER = 1001;
	private static final int MSG_REFRESH_TEXT = 1;
	/**
	 * Delay in milliseconds between countdown ticks, so each MSG_REFRESH_TEXT message takes one
	 * second off waittingTime.
	 */
	private static final long REFRESH_TEXT_TIME = 1000;
	private LinearLayout linReserveSuccess;
	private LinearLayout llMatchingList;
	private LinearLayout llShare;
	private ImageView imgBack;
	private TextView txtTitle,txtMatchingCar,txtNoMatch,txtReserveSuccess;
	private TextView txtMore,txtTimeWarning;
	private RelativeLayout rlClock;
	private PullToRefreshListView listRouteMatching;
	private Button btnNotify;
	private int ownerCount = 0 ; //匹配到车主的数量
	private ConfirmDialog confirmDialog;
	private SharePopupWindow popupMenu;
	private boolean firstPage;
	private ReserveSeatDialog dialog;
	public ArrayList<PassengerRouteBean> passengerRouteList;
	public ArrayList<RouteBean> carOwnerRouteList;
	private RelativeLayout rlSecondHand;
	private MatchingRouteAdapter matchingRouteAdapter;
	private CarOwnerMatchingAdapter carOwnerMatchingAdapter;
	private int userRole;
	private View emptyView;
	/**
	 * Index of the row whose reserve button was tapped, read from the button's tag. It stays set
	 * so the later PASSENGER_MAKE_SEAT response and the seat dialog can find the same route.
	 */
	private int posstion;
	/**
	 * Set only from a successful list response's hasnext flag; when false, pulling up shows a
	 * no-more-data toast instead of requesting another page.
	 */
	private boolean hasNext;
	/**
	 * Paging cursor: the rid of the last row on the most recent page, sent as the last id when a
	 * non-first page is requested.
	 */
	private String lastId;
	private final static int WAITTING_TIME = 30;
	/**
	 * Seconds left on the countdown. It starts at WAITTING_TIME and is decremented only in
	 * handleMessage.
	 */
	private int waittingTime = WAITTING_TIME;
	/**
	 * Tag passed with the passenger seat reservation request made from the seat dialog.
	 */
	private final String ROUTE_MATCH = "ROUTE_MATCH";
	private String shareContent;
	private String shareUrl = Constants.SHARE_URL_CAR_ROUTE_DETAIL;
	/**
	 * All click listeners registered in initView land here and are routed by view id. Reserve,
	 * cancel and share actions all act on the route id from the intent extra "rid".
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReserveSeat:   //预定座位
			// The adapters are expected to store the row index as an Integer tag on each reserve
			// button; the cast fails for any other tag.
			posstion = (Integer) v.getTag();
			if(userRole == 1){
				// An owner takes the passenger's order directly, pairing the passenger route id
				// with the owner's own route id. A passenger sends a seat request for the chosen
				// car route instead.
				PincheManager.getInstance().carRouteOrder(passengerRouteList.get(posstion).rid,getIntent().getStringExtra("rid"));
			}else{
				passengerMakeSeat(carOwnerRouteList.get(posstion).rid);
			}
			break;
		case R.id.imgBack:
			backPage();
			break;
		case R.id.yes:              //确认取消行程
			removeRoute();
			confirmDialog.dismiss();
			break;
		case R.id.no:
			confirmDialog.dismiss();
			break;
		case R.id.txtMore:
			confirmDialog.show();
			confirmDialog.setContent("您确定要取消行程？");
			break;
		case R.id.txtWxFriend:   //分享到微信好友
			// The four share targets differ only in channel and in the boolean flag. Each link is
			// shareUrl followed by "rid=" and the current route id, with shareContent as the body.
			popupMenu.shareByWeixin(true, shareUrl + "rid=" + getIntent().getStringExtra("rid"),"行程详情",shareContent);
			break;
		case R.id.txtQQ:        //分享到qq好友
			popupMenu.shareToQQ(true, shareUrl + "rid=" + getIntent().getStringExtra("rid"),"行程详情",shareContent);
			break;
		case R.id.txtWxCircle: //分享到微信朋友圈
			popupMenu.shareByWeixin(false, shareUrl + "rid=" + getIntent().getStringExtra("rid"),"行程详情",shareContent);
			break;
		case R.id.txtQQzone:	//分享到qq空间
			popupMenu.shareToQQ(false, shareUrl + "rid=" + getIntent().getStringExtra("rid"),"行程详情",shareContent);
			break;
		}
	}
	/**
	 * Drives the countdown started by starAnimation. Each tick lowers waittingTime by one and
	 * posts the next tick one second later. For example, starting from 30, the first tick shows 29
	 * and the tick that reaches 0 comes about 29 seconds after the start.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REFRESH_TEXT:
			waittingTime--;
			// When the countdown runs out, pending ticks are removed and the clock is hidden and
			// stopped before the first page of matches is requested.
			if(waittingTime <= 0){
					mMainHandler.removeMessages(MSG_REFRESH_TEXT);
					rlClock.setVisibility(View.GONE);
					rlSecondHand.clearAnimation();
					getMatchIngRoute(true);
			}else{
				btnNotify.setText("正在搜索行程，请等待" + waittingTime + "秒");
				mMainHandler.sendEmptyMessageDelayed(MSG_REFRESH_TEXT,REFRESH_TEXT_TIME);
			}
			
			break;
		}
		return false;
	}
	/**
	 * Handles every tagged response. Each branch parses the JSON with Gson into the bean for that
	 * tag and acts only when code is 1; otherwise it toasts the server's msg.
	 */
	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// Runs for every tag, so any pull-to-refresh spinner stops whichever request finished.
		listRouteMatching.onRefreshComplete();
		JSONObject jsonObject = (JSONObject) evt;
		if(requestTag.equals("GET_MATCHING")){       //乘客获取匹配车主列表
			hideLoading();
			try {
			// org.json's get throws JSONException when "data" is missing, which skips straight to
			// the catch. passengerRefreshView still runs afterwards.
			if (jsonObject.get("data") != null) {
				OwnerMatchRouteListBean routeListBean = new Gson().fromJson(jsonObject.toString(), OwnerMatchRouteListBean.class);
				if(routeListBean.code == 1){
					mMainHandler.removeMessages(MSG_REFRESH_TEXT);
					rlClock.setVisibility(View.GONE);
					rlSecondHand.clearAnimation();
					hasNext = routeListBean.hasnext == 1;
					if(hasNext){
						// The cursor is taken from the last row of the page just received, so the
						// next pull-up continues after it.
						lastId = routeListBean.data.cz_lists.get(routeListBean.data.cz_lists.size() - 1).rid;
					}
					// router_count is the total count reported by the server, not this page's
					// size, and it alone decides which panel passengerRefreshView shows.
					ownerCount = routeListBean.data.router_count;
					llMatchingList.setVisibility(View.VISIBLE);
					txtMatchingCar.setText( "找到并通知" + ownerCount + "位车主啦\n车主接单后，您将收到通知！");
					carOwnerRouteList = routeListBean.data.cz_lists;
					if(firstPage){
						matchingRouteAdapter.updateItems(carOwnerRouteList);
					}else{
						matchingRouteAdapter.appendItems(carOwnerRouteList);
					}
					matchingRouteAdapter.notifyDataSetChanged();
					// Points carOwnerRouteList back at the adapter's full list after an append, so
					// positions from clicks and reserve buttons index every loaded page, not just
					// the last one.
					carOwnerRouteList = matchingRouteAdapter.routeBeanList;
				}else{
					TXToastUtil.getInstatnce().showMessage(routeListBean.msg);
				}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Called even when parsing failed or code was not 1, so the clock is hidden and either
			// the list or the share panel appears.
			passengerRefreshView();
		}else if(requestTag.equals("PASSENGER_MAKE_SEAT")){     //乘客选择座位预约
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if(baseBean.code == 1){
				Intent intent = new Intent();
				// Uses posstion, set in onClick, to pass the reserved car route's id to the
				// waiting screen.
				intent.putExtra("rid", carOwnerRouteList.get(posstion).rid);
				intent.putExtra("action", "reserve");
				intent.setClass(RouteMatchingActivity.this, PassengerWaitAcceptOrderActivity.class);
				startActivity(intent);
			}else{
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}else if(requestTag.equals("CAR_OWNER_GET_MATCHING")){    //车主获取匹配乘客列表
			hideLoading();
			try {
			if (jsonObject.get("data") != null) {
				PassengerRouteListBean passengerRouteListBean = new Gson().fromJson(jsonObject.toString(), PassengerRouteListBean.class);
				if(passengerRouteListBean.code == 1){
					mMainHandler.removeMessages(MSG_REFRESH_TEXT);
					rlClock.setVisibility(View.GONE);
					rlSecondHand.clearAnimation();
					hasNext = passengerRouteListBean.hasnext == 1;
					if(hasNext){
						// Same cursor rule as the passenger branch, taken from the last passenger
						// route on this page.
						lastId = passengerRouteListBean.data.get(passengerRouteListBean.data.size() - 1).rid;
					}
					passengerRouteList = passengerRouteListBean.data;
					if(firstPage){
						carOwnerMatchingAdapter.updateItems(passengerRouteList);
					}else{
						carOwnerMatchingAdapter.appendItems(passengerRouteList);
					}
					carOwnerMatchingAdapter.notifyDataSetChanged();
					// Rebinds to the adapter's accumulated list so later index lookups cover every
					// loaded page.
					passengerRouteList = carOwnerMatchingAdapter.ownerBeanList;
				}else{
					TXToastUtil.getInstatnce().showMessage(passengerRouteListBean.msg);
				}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs whatever the outcome; ownerRefreshView decides visibility from the accumulated
			// passenger list size.
			ownerRefreshView();
		}else if(requestTag.equals("CAR_ROUTE_ORDER")){      //车主接乘客的订单
			try {
			if (jsonObject.get("data") != null) {
				ReceiveOrderSuccessBean orderSuccessBean = new Gson().fromJson(jsonObject.toString(), ReceiveOrderSuccessBean.class);
				if(orderSuccessBean.code == 1){
					TXToastUtil.getInstatnce().showMessage("接单成功");
					Intent intent = new Intent();
					// The new order's id from the response, not the tapped route id, is what the
					// order detail screen receives.
					intent.putExtra("inqurieID", orderSuccessBean.data.rid);
					intent.setClass(RouteMatchingActivity.this, OrderDetailActiviy.class);
					// Started for a result so that returning from it hides the cancel button
					// through onActivityResult.
					startActivityForResult(intent, CAR_IS_ORDER);
				}else{
					TXToastUtil.getInstatnce().showMessage(orderSuccessBean.msg);
				}
			}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(requestTag.equals("CAR_OWNER_REMOVE_ROUTE")){   //车主取消推送
			try {
			if (jsonObject.get("data") != null) {
				BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
				if(baseBean.code == 1){
					// Stops any countdown still pending before leaving, so no tick fires a match
					// request after the route is cancelled.
					mMainHandler.removeMessages(MSG_REFRESH_TEXT);
					rlSecondHand.clearAnimation();
					TXToastUtil.getInstatnce().showMessage("取消成功");
					backPage();
				}else{
					TXToastUtil.getInstatnce().showMessage(baseBean.msg);
				}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(requestTag.equals("PASSENGER_REMOVE_ROUTE")){   //乘客取消推送
			try {
				if (jsonObject.get("data") != null) {
					BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
					if(baseBean.code == 1){
						mMainHandler.removeMessages(MSG_REFRESH_TEXT);
						rlSecondHand.clearAnimation();
						TXToastUtil.getInstatnce().showMessage("取消成功");
						backPage();
						}else{
						TXToastUtil.getInstatnce().showMessage(baseBean.msg);
						}
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_route_matching);
	}
	
	// === 取消推送
	private void removeRoute() {
		// Sends the current route id with status "0" to the owner or passenger endpoint chosen by
		// role. The response tag decides which branch of onResponseSuccess handles it.
		GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
		String rid = getIntent().getStringExtra("rid");
		getMatchingRouteFactory.setRouteId(rid);			//行程id
		getMatchingRouteFactory.setRouteStatus("0");		//0 取消推送
		if(userRole == 1){
			String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_REMOVE_ROUTE);
			PincheManager.getInstance().makePostRequest(address,getMatchingRouteFactory.create(),"CAR_OWNER_REMOVE_ROUTE");
		}else{
			String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_PASSENGER_REMOVE_ROUTE);
			PincheManager.getInstance().makePostRequest(address,getMatchingRouteFactory.create(),"PASSENGER_REMOVE_ROUTE");
		}
		
		
	}
	
	/**
	 * Requests one page of matches. The first flag is saved in firstPage so the response replaces
	 * the list on true and appends on false.
	 */
	private void getMatchIngRoute(boolean first) {
		firstPage = first;
		showLoadingAndStay();
		GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
		String rid = getIntent().getStringExtra("rid");
		getMatchingRouteFactory.setRouteId(rid);
		// Only later pages carry lastId; a first-page request omits it, so the results start from
		// the beginning.
		if(!firstPage){
			getMatchingRouteFactory.setLastId(lastId);
		}
		if(userRole == 1){  //车主获取匹配乘客列表
			String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_GET_MATCHING);
			PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "CAR_OWNER_GET_MATCHING");
		}else{
			String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_MATCHING);
			PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "GET_MATCHING");
		}
	}
	
	/**
	 * Asks to join the car route rid_car with the current passenger route from the intent extra
	 * "rid".
	 */
	private void passengerMakeSeat(String rid_car){
		GetMatchingRouteFactory passengerMakeSeatFactory = new GetMatchingRouteFactory();
		passengerMakeSeatFactory.setRouteId(getIntent().getStringExtra("rid"));
		passengerMakeSeatFactory.setCarRId(rid_car);
		String address = passengerMakeSeatFactory.getUrlWithQueryString(Constants.URL_PASSENGER_MAKE_SEAT);
		PincheManager.getInstance().makeGetRequest(address, passengerMakeSeatFactory.create(), "PASSENGER_MAKE_SEAT");
	}
	

	@Override
	public void initData() {
		// The share link base depends on the stored role, with role 1 using the car route detail
		// link and any other value the passenger one. Here a missing role counts as 1, while
		// initView treats it as 0.
		if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 1){
			shareUrl = Constants.SHARE_URL_CAR_ROUTE_DETAIL;
		}else{
			shareUrl = Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL;
		}
		if(getIntent().hasExtra("shareContent")){
			shareContent = getIntent().getStringExtra("shareContent");
		}
		passengerRouteList = new ArrayList<PassengerRouteBean>();
		carOwnerRouteList = new ArrayList<RouteBean>();
		// Both lists are created before the countdown starts, so size and index checks before the
		// first response see empty lists rather than null.
		starAnimation();
	}
	
	/**
	 * Shows the clock, spins the second hand with a linear rotation and posts the first countdown
	 * tick at once. The tick loop in handleMessage keeps going until the count reaches zero or a
	 * list or cancel response removes it.
	 */
	private void starAnimation(){
		rlClock.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
	    LinearInterpolator lin = new LinearInterpolator();
	    operatingAnim.setInterpolator(lin);
	    rlSecondHand.startAnimation(operatingAnim);
		mMainHandler.sendEmptyMessage(MSG_REFRESH_TEXT);
	}

	@Override
	public void initView() {
		confirmDialog = new ConfirmDialog(this, R.style.alert_dialog);
		// A missing stored role counts as 0 here, which picks the passenger adapter below.
		userRole = TXShareFileUtil.getInstance().getInt("user_role", 0);
	    imgBack = (ImageView) findViewById(R.id.imgBack);
	    txtMore =  (TextView) findViewById(R.id.txtMore);
	    txtTitle = (TextView) findViewById(R.id.txtTitle);
	    txtMatchingCar = (TextView) findViewById(R.id.txtMatchingCar);
	    txtNoMatch = (TextView) findViewById(R.id.txtNoMatch);
	    llMatchingList = (LinearLayout) findViewById(R.id.llMatchingList);
	    llShare =  (LinearLayout) findViewById(R.id.llShare);
	    rlClock = (RelativeLayout) findViewById(R.id.rlClock);
	    rlSecondHand = (RelativeLayout) findViewById(R.id.rlSecondHand);
	    btnNotify = (Button) findViewById(R.id.btnNotify);
	    emptyView = findViewById(R.id.txtEmptyStub);
	    linReserveSuccess = (LinearLayout) findViewById(R.id.linReserveSuccess);
	    txtReserveSuccess = (TextView) findViewById(R.id.txtReserveSuccess);
	    listRouteMatching = (PullToRefreshListView) findViewById(R.id.listRouteMatching);
	    listRouteMatching.setOnItemClickListener(this);
	    listRouteMatching.setMode(Mode.BOTH);
	    listRouteMatching.setLoadingDrawable(this.getResources().getDrawable(R.drawable.icon_pulldown_load));
	    listRouteMatching.setScrollingWhileRefreshingEnabled(false);
	    listRouteMatching.setOnRefreshListener(this);
	    listRouteMatching.setOnLastItemVisibleListener(this);
	    listRouteMatching.setEmptyView(emptyView);
	    txtMore.setVisibility(View.VISIBLE);
	    txtMore.setText("取消");
	    txtMore.setTextColor(getResources().getColor(R.color.color_f54b4b));
	    txtMore.setOnClickListener(this);
	    findViewById(R.id.txtWxFriend).setOnClickListener(this);
	    findViewById(R.id.txtQQ).setOnClickListener(this);
	    findViewById(R.id.txtWxCircle).setOnClickListener(this);
	    findViewById(R.id.txtQQzone).setOnClickListener(this);
	    listRouteMatching.setOnItemClickListener(this);
	    txtTitle.setText("行程匹配");
	    imgBack.setOnClickListener(this);
	    // Only one adapter is created, for the user's side, and the other stays null. The seat
	    // dialog is created only on the non-zero side.
	    if(userRole == 0){
	    	matchingRouteAdapter = new MatchingRouteAdapter(this);
	    	listRouteMatching.setAdapter(matchingRouteAdapter);
	    }else{
	    	carOwnerMatchingAdapter = new CarOwnerMatchingAdapter(this);
	    	listRouteMatching.setAdapter(carOwnerMatchingAdapter);
	    	dialog = new ReserveSeatDialog(this, R.style.alert_dialog);
	    }
	    popupMenu = new SharePopupWindow(this);
	    popupMenu.initPopopMenu();
	}
	
	/**
	 * With at least one matched owner, the list is shown; with none, the clock and list are hidden
	 * and the share panel is shown instead.
	 */
	private void passengerRefreshView(){
		if(ownerCount > 0)
		{
			llMatchingList.setVisibility(View.VISIBLE);
			rlClock.setVisibility(View.GONE);
			llShare.setVisibility(View.GONE);
			listRouteMatching.setVisibility(View.VISIBLE);
		}else{
			rlClock.setVisibility(View.GONE);
			llShare.setVisibility(View.VISIBLE);
			llMatchingList.setVisibility(View.GONE);
			listRouteMatching.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also swaps in the reserve-success banner when passengers were found, or the no-passenger
	 * warning text when none were.
	 */
	private void ownerRefreshView(){
		// Rows on the pages loaded so far decide whether the list or the share panel is shown.
		if(passengerRouteList.size() > 0)
		{
			txtReserveSuccess.setText("行程搜索成功");
			linReserveSuccess.setVisibility(View.VISIBLE);
			llMatchingList.setVisibility(View.GONE);
			rlClock.setVisibility(View.GONE);
			llShare.setVisibility(View.GONE);
			listRouteMatching.setVisibility(View.VISIBLE);
		}else{
			rlClock.setVisibility(View.GONE);
			txtNoMatch.setText(this.getResources().getString(R.string.no_passenger_match_warning));
			llShare.setVisibility(View.VISIBLE);
			linReserveSuccess.setVisibility(View.GONE);
			llMatchingList.setVisibility(View.GONE);
			listRouteMatching.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void updateView() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any return from the order detail screen hides the cancel action, whether or not the user
		// changed anything there.
		case CAR_IS_ORDER:
			txtMore.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent();
		if(userRole == 1){
			// Subtracts one because the list reports a leading row ahead of the data, so position
			// 1 maps to index 0 of the accumulated list for the user's side.
			intent.putExtra("inqurieID", passengerRouteList.get(position - 1).rid);
		}else{
			intent.putExtra("inqurieID", carOwnerRouteList.get(position - 1).rid);
		}
		intent.setClass(RouteMatchingActivity.this, RouteDetailActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResponseFailed(TXResponseEvent evt) {
		super.onResponseFailed(evt);
		listRouteMatching.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resets the mode to both directions and reloads from the first page, so the list is
		// replaced rather than appended.
		listRouteMatching.setMode(Mode.BOTH);
		getMatchIngRoute(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if(hasNext){
			getMatchIngRoute(false);
		}else{
			// With no next page, the toast and onRefreshComplete run 200 ms later through the main
			// handler instead of inside this callback.
			mMainHandler.postDelayed(new Runnable() {
				public void run() {
					TXToastUtil.getInstatnce().showMessage(R.string.no_more_data_for_list);
					listRouteMatching.onRefreshComplete();
				}
			}, 200);
		}
	}

	@Override
	public void onLastItemVisible() {
	}
	
	@Override
	public void OnOkClickListener() {
		// Checks the seat count typed into the dialog against the route at posstion before sending
		// a request.
		String seats = dialog.edtSeatNum.getText().toString().trim();
		String rid;
		if(userRole == 1){
			rid = passengerRouteList.get(posstion).rid;
		}else{
			rid = carOwnerRouteList.get(posstion).rid;
		}
		// An empty entry leaves the dialog open after the toast; the later branches dismiss it.
		if(seats.length() == 0){
			TXToastUtil.getInstatnce().showMessage("座位数不能为空");
		}else{
			if(userRole == 1){
				int carSeat = Integer.parseInt(passengerRouteList.get(posstion).seats);
				// An owner must offer at least the seats the passenger needs. For example, a
				// passenger needing 3 seats with 2 entered gets the toast, while 3 or more places
				// the order.
				if(Integer.parseInt(seats) < carSeat){
					TXToastUtil.getInstatnce().showMessage("该乘客需要" + carSeat + "个座位");
				}else{
					PincheManager.getInstance().carRouteOrder(rid,getIntent().getStringExtra("rid"));
				}
			}else{
				int carSeat = Integer.parseInt(carOwnerRouteList.get(posstion).seats);
				// A passenger may ask for no more than the owner offers. For example, 4 requested
				// against 3 offered is refused; 3 or fewer sends the reservation tagged
				// ROUTE_MATCH.
				if(Integer.parseInt(seats) > carSeat){
					TXToastUtil.getInstatnce().showMessage("该车主只能提供" + carSeat + "个座位");
				}else{
					PincheManager.getInstance().requestReserveSeat(rid,seats,ROUTE_MATCH);
				}
			}
			// Reached after every non-empty entry, so the dialog closes whether or not the seat
			// check passed.
			dialog.dismiss();
		}
	}

	@Override
	public void OnCancelClickListener() {
		dialog.dismiss();
	}

}
