/*
 * Shows a paged list of nearby car-owner routes with pull-down refresh and pull-up paging, and
 * lets the user reserve seats on a route. List requests go through PincheManager tagged
 * "GET_CAROWNER_ROUTE". Their replies reach onResponseSuccess, which replaces the adapter's rows
 * for a first page or appends them otherwise, and keeps the last row's rid as the cursor for the
 * next page. A seat button stores its row in posstion and opens ReserveSeatDialog; confirming
 * checks the entered count against the route's seats before requesting a reservation. One inflated
 * empty-view layout serves both the offline state and the no-routes state.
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
import com.mireno.pinche.activity.PassengerWaitAcceptOrderActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.adapter.CarOwnerRouteAdapter;
import com.mireno.pinche.custom.ReserveSeatDialog;
import com.mireno.pinche.factory.CarOwnerRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerRouteListBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.model.RouteDetailBean;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CarOwnerRouteFragment extends  BaseFragment
implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<ListView>,PullToRefreshBase.OnLastItemVisibleListener,ReserveSeatDialog.DialogInterface{
	private PullToRefreshListView listView;
	private CarOwnerRouteAdapter adapter;
	private View noDataLayout;
	private TextView txtNoDataHint;
	private Button btnAgainRefresh;//重新加载
	private Button btnReslaseRoute;//跳转到途径路线页面，发布行程
    private CarOwnerRouteListBean bean;
    /**
     * Set only when the server reports another page; reuqestNearRoute sends it as the cursor for
     * every page after the first.
     */
    private String lastId; //最后一项的ID，用于分页
    private boolean hasNext; //是否拥有下一页
    /**
     * Written by each request and read when a reply arrives, so the reply is handled using the
     * flag of the most recent request.
     */
    private boolean firstPage; //是否是第一页
    private ReserveSeatDialog dialog;
    /**
     * Adapter index of the row whose seat button was tapped, with no header offset;
     * OnOkClickListener reads it later.
     */
    private int posstion;
     
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	} 

	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		// Stops the refresh indicator before any parsing, so it ends for both tags and for failed
		// codes alike.
		listView.onRefreshComplete();
		JSONObject jobj = (JSONObject)obj;
		if(requestTag.equals("GET_CAROWNER_ROUTE")){
			bean = new Gson().fromJson(jobj.toString(), CarOwnerRouteListBean.class);
			// A code of 1 means success; any other code only shows the server's message and leaves
			// the list as it was.
			if(bean.code == 1){
				hasNext = bean.hasnext==1;
				if(hasNext){
					// For example, a page of three routes makes the third route's rid the cursor.
					// When hasnext is not 1, the old value stays, but it is not used because
					// hasNext is false.
					lastId = bean.data.get(bean.data.size()-1).rid;
				}
				if(firstPage){
					adapter.updateItems(bean.data);
				}else{
					adapter.appendItems(bean.data);
				}
				// The empty layout is changed only when the adapter holds no rows after this
				// update.
				noData();
			}else{
				TXToastUtil.getInstatnce().showMessage(bean.msg);
			}
		}else if(requestTag.equals("RESERVE_SEATCAR_ROUTE_NEARBY")){
			RouteDetailBean baseBean=new Gson().fromJson(jobj.toString(), RouteDetailBean.class);
			if(baseBean.code==1){
				Intent intent=new Intent();
				intent.putExtra("rid", baseBean.data.rid);
				intent.putExtra("action", "reserve");
				intent.setClass(getActivity(), PassengerWaitAcceptOrderActivity.class);
				startActivity(intent);
			}else{
				//预定失败，则提示失败
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		} 
		
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_carowner_route, container, false);
		// Inflated with no parent, so it appears only once noNetWork or noData sets it as the
		// list's empty view.
		noDataLayout = inflater.inflate(R.layout.view_nodate_layout, null);
		return view;
	}

	@Override
	public void initView(View rootView) {
		listView = (PullToRefreshListView) rootView.findViewById(R.id.lvCarOwnerRoute);
		
		noDataLayout.findViewById(R.id.btnAgainRefresh).setOnClickListener(this);
		//获取到无数据的视图布局
		txtNoDataHint=(TextView)noDataLayout.findViewById(R.id.txtNoDataHint);
		btnAgainRefresh=(Button)noDataLayout.findViewById(R.id.btnAgainRefresh);
		btnAgainRefresh.setOnClickListener(this);
		btnReslaseRoute=(Button)noDataLayout.findViewById(R.id.btnReslaseRoute);
		btnReslaseRoute.setOnClickListener(this);
		
		 listView.setOnItemClickListener(this);
		 // BOTH enables both pull-down refresh and pull-up loading of the next page.
		 listView.setMode(PullToRefreshBase.Mode.BOTH);
		 //下拉刷新时，用自定义的下拉图标
		 listView.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_pulldown_load));
		 //在刷新时，禁用ListView的滚动
		 listView.setScrollingWhileRefreshingEnabled(false);
		 listView.setOnRefreshListener(this);
		 listView.setOnLastItemVisibleListener(this);
		 listView.setAdapter(adapter);
	}

	@Override
	public void initData() {
		dialog=new ReserveSeatDialog(getActivity(), R.style.alert_dialog);
		adapter = new CarOwnerRouteAdapter(getActivity(),this);
		// The first page is requested as soon as the data is set up.
		reuqestNearRoute(true);
	}

	@Override
	public void updateView() {
		// Re-checks connectivity each time the view is updated.
		noNetWork();
	}

	@Override
	public void onLastItemVisible() {
		
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Restores BOTH, because noNetWork may have set the mode to DISABLED while offline.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		noNetWork();
		reuqestNearRoute(true);
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		 // hasNext comes from the last reply. When it is false no request is sent, and after 200
		 // ms a toast appears and the footer closes.
		 if(hasNext){
			 noNetWork();
			 reuqestNearRoute(false); 
		 }else{
          // 没有数据，0.2后关闭刷新头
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//在此跳转到详情页面
		 Intent intent = new Intent();
	     // The pull-to-refresh list counts its loading header as row 0, so the clicked position is
	     // one past the index in the adapter, which holds every page loaded so far.
	     intent.putExtra("role",((RouteBean)adapter.getItem(position-1)).role);//用户角色
	     intent.putExtra("inqurieID",((RouteBean)adapter.getItem(position-1)).rid);//首页的途径的行程rid
	     intent.putExtra("nearby", "nearby");
	     intent.setClass(getActivity(), RouteDetailActivity.class); 
	     startActivity(intent);
	} 
   
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtBookSeat:
			// The adapter tags each seat button with its row index, which indexes the adapter
			// directly with no header offset.
			posstion =(Integer)v.getTag(); //获取某一行item的所在索引值
			dialog.setMode(ReserveSeatDialog.MAKE_ORDER);
			dialog.show();
			dialog.setAlertDialog("请输入你要预定的座位数","取消","完成", this);
			break;
		//点击无数据时的off_line的重新加载按钮   
		case R.id.btnAgainRefresh:
			noNetWork();
			showLoadingAndStay();
			reuqestNearRoute(true);
			break;
		case R.id.btnReslaseRoute: 
			// Stores tab index 0 and posts the "homeTabPosition" string on EventBus for
			// subscribers to act on.
			TXShareFileUtil.getInstance().putInt("homeTabPosition", 0); 
			EventBus.getDefault().post("homeTabPosition");
			break;
		}
		
	}

	@Override
	public void OnOkClickListener() {
		// A blank entry only shows a toast, and the dialog stays open for another try.
		String seats=dialog.edtSeatNum.getText().toString().trim();
		String rid=((RouteBean)adapter.getItem(posstion)).rid;
		if(seats.length()==0){
			//座位数为空
			TXToastUtil.getInstatnce().showMessage("座位数不能为空");
		}else{
			//座位数不能超过该车主的座位数
			int carSeat = Integer.parseInt(((RouteBean)adapter.getItem(posstion)).seats);
			if(Integer.parseInt(seats)>carSeat){
				TXToastUtil.getInstatnce().showMessage("该车主只能提供"+carSeat+"个座位");	
			}else{
				PincheManager.getInstance().requestReserveSeat(rid, seats,"CAR_ROUTE_NEARBY");
			}
			// The dialog closes both after an over-limit entry and after a request is sent, so the
			// user must reopen it to retry.
			dialog.dismiss();
		}
		
	}

	@Override
	public void OnCancelClickListener() {
		dialog.dismiss();
	}

	/**
	 * 无网络时的判断
	 */
	private void noNetWork(){
		// The hint text is set only in the offline branch, so when online the layout keeps
		// whatever text it showed before.
		listView.setEmptyView(noDataLayout);
		if(!TXNetworkUtil.isNetworkConnected(getActivity())){
			txtNoDataHint.setText("网络连接异常，请检查网络");
			// While DISABLED, pull gestures do nothing; the retry button in the empty layout is
			// the way to reload.
			listView.setMode(PullToRefreshBase.Mode.DISABLED); //设置成禁用状态
			btnAgainRefresh.setVisibility(View.VISIBLE);
			btnReslaseRoute.setVisibility(View.GONE);
		}else{
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 有无数据时的判断
	 */
	private void noData(){
		// Only the empty case is handled; with rows present, the list does not show its empty
		// view.
		if(adapter.getCount()==0){
			listView.setEmptyView(noDataLayout);
		    txtNoDataHint.setVisibility(View.VISIBLE);
		    txtNoDataHint.setText("暂无附近行程");
		    btnAgainRefresh.setVisibility(View.GONE);
		    btnReslaseRoute.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 请求附近行程
	 */
	private void reuqestNearRoute(boolean first){
		// Recorded before the request so that the reply is treated as a replace or an append.
		firstPage=first;
		CarOwnerRouteFactory factory=new CarOwnerRouteFactory();
		//获取经纬度
		String latitude= TXShareFileUtil.getInstance().getString("near_latitude","0.0");
		String longitude= TXShareFileUtil.getInstance().getString("near_longitude","0.0");
		factory.setNearPoint(latitude, longitude);
		// A first page omits the cursor so the results start from the top.
		if(!firstPage){
			factory.setLastId(lastId);
		}
		String url=factory.getUrlWithQueryString(Constants. URL_GET_CAROWNER_ROUTE);
		PincheManager.getInstance().makeGetRequest(url, factory.create(), "GET_CAROWNER_ROUTE");
	}

	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);
		if(evt instanceof String){
			// A "nearby_route" event reloads the first page after re-checking the network.
			if(evt.equals("nearby_route")){
				noNetWork();
				reuqestNearRoute(true);
			}
		}
	}
	
}
