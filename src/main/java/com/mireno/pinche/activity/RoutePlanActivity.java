/*
 * Shows a driving route between a trip's start and end points on an AMap map, and hands navigation
 * toward the end point over to AMap. initView binds the views. initData then reads the RouteBean
 * extra, registers this activity as the map's location source and as its load, marker-click and
 * route-search listener, and fills the address labels. Once the map reports it has loaded,
 * resetRoute sends an asynchronous drive query, and onDriveRouteSearched draws the first returned
 * path and shows its length and time. Location fixes flow from the proxy created in activate,
 * through onLocationChanged, into the map's own listener, and each lifecycle callback is forwarded
 * to the MapView.
 */
package com.mireno.pinche.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.NaviPara;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.util.AMapUtil;
import com.mireno.pinche.util.Debug;
import com.mireno.pinche.util.PincheRouteOverlay;

public class RoutePlanActivity extends BaseActivity implements LocationSource, AMapLocationListener , AMap.OnMapLoadedListener ,AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener {
	

	private TextView txtStartAddress;
	private TextView txtEndAddress;
	private TextView txtDistanceTime;
	
	
	private AMap aMap;
	private MapView mapView;
	private RouteSearch routeSearch;
	/**
	 * Holds the last successful drive result; it is assigned only in onDriveRouteSearched, and
	 * only when at least one path came back.
	 */
	private DriveRouteResult mDriveRouteResult;
	
	
	/**
	 * The map's location callback, handed over in activate and cleared in deactivate; while it is
	 * null, onLocationChanged forwards nothing.
	 */
	private OnLocationChangedListener locationListener;

	/**
	 * Created lazily in activate, then destroyed and set to null in deactivate, so at most one
	 * proxy is held at a time.
	 */
	private LocationManagerProxy aMapLocationManager;
	
	private Marker startMarker;
	private Marker endMarker;
	
	/**
	 * Trip read from the intent extra "routeBean" in initData; it supplies the start and end
	 * coordinates and the address parts, and is read again by resetRoute and by the navigate
	 * button.
	 */
	private RouteBean routeBean;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.navicate:
			// Builds a navigation request to the trip's end point; if openAMapNavi throws
			// AMapException, the code falls back to AMapUtils.getLatestAMapApp.
			NaviPara naviPara=new NaviPara();
			naviPara.setTargetPoint(new LatLng(routeBean.elatitude, routeBean.elongitude));
			naviPara.setNaviStyle(4);
			
			try {
				AMapUtils.openAMapNavi(naviPara,getApplicationContext());
			} catch (AMapException e) {
				
				AMapUtils.getLatestAMapApp(getApplicationContext());
				
			}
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
	public void setContentView() {
		setContentView(R.layout.activity_route_plan);
	}

	@Override
	public void initData() {
		// initView must have run first, because mapView and the address labels used below are
		// assigned there.
		routeBean=(RouteBean) getIntent().getSerializableExtra("routeBean");
		aMap=mapView.getMap();
		// After these registrations the map calls back activate, onMapLoaded and onMarkerClick,
		// and the route search reports to onDriveRouteSearched.
		aMap.setLocationSource(this);// 设置定位监听
        aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        aMap.setOnMarkerClickListener(this);
        routeSearch=new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        
        MarkerOptions startMarkerOption=new MarkerOptions();
        startMarkerOption.title("起点");
        startMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.start));
        startMarkerOption.draggable(false);
        if(routeBean!=null){
        	startMarkerOption.position(new LatLng(routeBean.slatitude, routeBean.slongitude));
        }
        else 
        	TXToastUtil.getInstatnce().showMessage("起点位置不能为空");
        
        MarkerOptions endMarkerOption=new MarkerOptions();
        endMarkerOption.title("终点");
        endMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.end));
        endMarkerOption.draggable(false);
        if(routeBean!=null){
        	endMarkerOption.position(new LatLng(routeBean.elatitude, routeBean.elongitude));
        }
        else 
        	TXToastUtil.getInstatnce().showMessage("终点位置不能为空");
        
        MyLocationStyle myLocationStyle=new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
        myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(0f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationRotateAngle(0);// 设置自身位置转向前的角度
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式
        
        // Only zoom and scroll gestures stay on, and rotation and tilt are off, so the map stays
        // north-up and flat; the built-in zoom, scale and compass controls are hidden while the
        // my-location button is shown.
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
    	aMap.getUiSettings().setScaleControlsEnabled(false);
    	aMap.getUiSettings().setCompassEnabled(false);
    	aMap.getUiSettings().setRotateGesturesEnabled(false);
    	aMap.getUiSettings().setTiltGesturesEnabled(false);
    	aMap.getUiSettings().setZoomGesturesEnabled(true);
    	aMap.getUiSettings().setScrollGesturesEnabled(true);
    	aMap.getUiSettings().setLogoPosition(0);
    	aMap.getUiSettings().setZoomPosition(1);
    	
    	
    	
    	// Each label joins province, city and POI title directly, with no separator.
    	txtStartAddress.setText(routeBean.sprovince + routeBean.scity + routeBean.spoi_title);
    	txtEndAddress.setText(routeBean.eprovince + routeBean.ecity + routeBean.epoi_title);
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		((TextView)findViewById(R.id.txtTitle)).setText("路线规划");
		
		findViewById(R.id.navicate).setOnClickListener(this);
		mapView=(MapView) findViewById(R.id.map);
		txtStartAddress=(TextView) findViewById(R.id.txtStartAddress);
		txtEndAddress=(TextView) findViewById(R.id.txtEndAddress);
		txtDistanceTime=(TextView) findViewById(R.id.txtDistanceTime);
		
	}

	@Override
	public void updateView() {
		

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mapView must already be assigned when super.onCreate returns, since the next line
		// dereferences it.
		super.onCreate(savedInstanceState);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
	}
	
	/**
	 * Like onCreate, the resume, pause, save-state and destroy callbacks each forward to the
	 * MapView after the base class, keeping the map's rendering and saved state in step with the
	 * activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		Debug.o(new Exception());
		locationListener = listener;
        // The proxy is created on activation; deactivate destroys it, so the next activation
        // creates a new one.
        if (aMapLocationManager == null) {
            aMapLocationManager = LocationManagerProxy.getInstance(this);
        }
        // Requests network-provider fixes with this activity as the AMapLocationListener, so
        // results arrive in onLocationChanged(AMapLocation).
        aMapLocationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
	}

	@Override
	public void deactivate() {
		// The listener is cleared first so no late fix reaches the map, and updates are removed
		// before the proxy is destroyed.
		locationListener = null;
		if (aMapLocationManager != null) {
			aMapLocationManager.removeUpdates(this);
			aMapLocationManager.destroy();
		}
		aMapLocationManager = null;
	}

	/**
	 * The plain Location and provider callbacks are left empty; only the AMapLocation variant
	 * below forwards fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		Debug.o(new Exception(), "location : " + location);
		// A fix reaches the map only when a listener is attached, the location is non-null and its
		// AMapException error code is 0; any other fix is dropped without notice.
		if (locationListener != null && location != null) {
			if(location != null && location.getAMapException().getErrorCode() == 0)
				locationListener.onLocationChanged(location);// 显示系统小蓝点
		}

	}

	@Override
	public void onMapLoaded() {
        // The route query is sent only after the map has loaded; its answer arrives later in
        // onDriveRouteSearched.
        Debug.o(new Exception());
        // 路径规划
        resetRoute();
	}

	// 发起起点到终点的驾车路径规划
    private void resetRoute() {
    	LatLonPoint startLatLngPoint=new LatLonPoint(routeBean.slatitude, routeBean.slongitude);
    	LatLonPoint endLatLngPoint=new LatLonPoint(routeBean.elatitude, routeBean.elongitude);
        // Both endpoints come from routeBean; calculateDriveRouteAsyn returns at once, and the
        // result comes back through onDriveRouteSearched.
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startLatLngPoint , endLatLngPoint);
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
    }
    
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Moves the camera's centre to the tapped marker and keeps the current zoom; returning
		// true marks the click as handled, so the map's default marker handling does not also run.
		CameraUpdate cameraUpdate=CameraUpdateFactory.changeLatLng(
        		new LatLng(marker.getPosition().latitude,marker.getPosition().longitude));
        aMap.animateCamera(cameraUpdate);
		return true;
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int code) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int code) {
		Debug.o(new Exception(), "code = " + code);
		// Code 0 is success; codes 27 and 32 are reported as network and app key errors, and any
		// other code gets a generic error toast.
		switch (code) {
		case 0:
			// A success with no paths changes nothing: no overlay is drawn and the distance label
			// keeps its previous text.
			if (result != null && result.getPaths() != null  && result.getPaths().size() > 0) {
		        mDriveRouteResult = result;
		        // Only the first returned path is drawn and measured.
		        final DrivePath drivePath = mDriveRouteResult.getPaths().get(0);
		        Debug.o(new Exception(), "distuance : " + drivePath.getDistance() + ", duration : "
		        		+ drivePath.getDuration() + ", strategy : " + drivePath.getStrategy());
                // PincheRouteOverlay draws that path between the result's start and target
                // positions; turn-node icons are hidden, via-point icons stay visible, and after
                // adding, the camera zooms to fit the route.
                DrivingRouteOverlay drivingRouteOverlay = new PincheRouteOverlay(this, aMap, drivePath,mDriveRouteResult.getStartPos(),mDriveRouteResult.getTargetPos());
                drivingRouteOverlay.setThroughPointIconVisibility(true);
                drivingRouteOverlay.setNodeIconVisibility(false);//隐藏转弯的节点
                drivingRouteOverlay.removeFromMap();
                drivingRouteOverlay.addToMap();
                drivingRouteOverlay.zoomToSpan();
		        // Distance and duration are truncated to int before AMapUtil formats them for the
		        // label.
		        int dis = (int) drivePath.getDistance();
		        int dur = (int) drivePath.getDuration();
		        int taxiCost = (int) mDriveRouteResult.getTaxiCost();
		        txtDistanceTime.setText("全程约"+AMapUtil.getFriendlyLength(dis)+"，耗时约"+AMapUtil.getFriendlyTime(dur));
		    }
			break;
		case 27:
		    TXToastUtil.getInstatnce().showMessage("网络异常");
		    break;
		case 32:
		    TXToastUtil.getInstatnce().showMessage("APPKEY错误");
		    break;
		default:
		    TXToastUtil.getInstatnce().showMessage("其它错误");
		    break;
		}

	}
	
	/**
     * 把秒转成小时，分钟的显示格式
     */
    public static String getFriendlyTime(int second) {
        // More than 3600 seconds gives hours plus leftover minutes, e.g. 3725 gives 1小时2分钟
        // (3725/3600 = 1, 3725%3600 = 125, 125/60 = 2). Exactly 3600 falls to the minute branch as
        // 60分钟, and anything under 60 stays in seconds. Leftover seconds are dropped.
        String value;
        if (second > 3600) {
            value = (second / 3600) + "小时" + (second % 3600 / 60) + "分钟";
        } else if (second >= 60) {
            value = (second / 60) + "分钟";
        } else {
            value = second + "秒";
        }
        return value;
    }


	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int code) {
		
	}
	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		
	}

}
