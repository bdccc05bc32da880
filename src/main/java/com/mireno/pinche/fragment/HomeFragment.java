/*
 * Shows the home map screen of a ride-sharing app. It locates the user through the AMap location
 * service, keeps one marker pinned to the centre of the map, and reverse-geocodes the centre each
 * time the camera stops, so the marker's title and snippet name the spot under it. Tapping the
 * marker's info window opens route release with that spot as the start. The first successful fix
 * stores currentLocation, posts it to the server and only then turns on camera-change handling.
 * updateView and an "update_home" event refresh banner tips from stored auth flags, and a
 * progress-order request decides whether a route tip is shown and where it leads, with replies
 * matched by request tag in onResponseSuccess.
 */
package com.mireno.pinche.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.AddCarOwnerAuthActivity;
import com.mireno.pinche.activity.AddRealNameAuthActivity;
import com.mireno.pinche.activity.MyRouteListActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.ReleaseRouteActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.factory.CommonFactory;
import com.mireno.pinche.factory.ProgressOrderFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.model.ProgressOrderBean;
import com.mireno.pinche.util.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements LocationSource, AMapLocationListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, View.OnClickListener,
		AMap.InfoWindowAdapter, GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener {

	private AMap aMap;
	
	private TextView txtTip,txtCarTip,txtRouteTip;
	/**
	 * Measured in onLocationChanged to place the marker at its pixel centre, so it must be laid
	 * out before the first fix arrives.
	 */
	private View mapContainer;
	
	/**
	 * Created lazily in onCreate or activate and set to null by deactivate and onDestroy, so
	 * either path can rebuild it later.
	 */
	private LocationManagerProxy aMapLocationManager;
	
	private MarkerOptions markerOptions;
	/**
	 * The single marker on the map. Its title and snippet are rewritten by location fixes and
	 * reverse-geocode results, and onInfoWindowClick reads them back.
	 */
	private Marker marker;
	/**
	 * Set by the map through activate and cleared in deactivate. While it is null, location fixes
	 * are ignored.
	 */
	private LocationSource.OnLocationChangedListener locationListener;
	/**
	 * Stays null until the first fix with error code 0. reportLocation, the locator button and
	 * onInfoWindowClick each check for null first.
	 */
	private AMapLocation currentLocation;
	
	private GeocodeSearch geocodeSearch;
	/**
	 * Filled from the progress-order reply. "0" sends a single route to RouteDetailActivity, and
	 * any other value sends it to OrderDetailActiviy.
	 */
	private String routeStatus="0";
	/**
	 * Number of in-progress orders from the last reply that had at least one. Zero means tapping
	 * the route tip does nothing.
	 */
	private int routeNum=0;
	private String fid;
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txtTip:
			startActivity(new Intent(getActivity(), AddRealNameAuthActivity.class));
			break;
			
		case R.id.txtCarTip:
			startActivity(new Intent(getActivity(),AddCarOwnerAuthActivity.class));
			break;
			
		case R.id.txtRouteTip:
		    // More than one order opens the full list. Exactly one opens its detail screen with
		    // the stored fid and status.
		    if(routeNum>1){
		    	startActivity(new Intent(getActivity(),MyRouteListActivity.class));
		    }else if(routeNum==1){
		    	Intent intent=new Intent();
		    	if(routeStatus.equals("0")){
		    		intent.setClass(getActivity(),RouteDetailActivity.class);
		    		intent.putExtra("inqurieID", fid);
		    		intent.putExtra("myroute", "myroute");
		    		intent.putExtra("route_status", routeStatus);
		    		startActivity(intent);
		    	}else{
		    		intent.setClass(getActivity(),OrderDetailActiviy.class);
		    		intent.putExtra("myroute", "myroute");
		    		intent.putExtra("inqurieID", fid);
		    		intent.putExtra("route_status", routeStatus);
		    		startActivity(intent);
		    	}
		    }
			break;
			
		case R.id.btnLocator:		
			// Re-attaches this fragment as the location source, which makes the map call activate
			// again and rebuild the manager if deactivate released it.
			aMap.setLocationSource(this);
			aMap.setMyLocationEnabled(true);			
			// Without a stored fix the button only re-enables locating and leaves the camera where
			// it is.
			if (currentLocation != null) {
				aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (aMapLocationManager == null) {
			aMapLocationManager = LocationManagerProxy.getInstance(getActivity());
		}

		// Asks for network-based location with a time argument of -1 and a distance of 15. Fixes
		// arrive in onLocationChanged(AMapLocation).
		aMapLocationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops updates before destroying the manager so no callback reaches a fragment that is
		// going away.
		if (aMapLocationManager != null) {
			aMapLocationManager.removeUpdates(this);
			aMapLocationManager.destroy();
		}
		aMapLocationManager = null;
	}
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void initView(View root) {
		
		Debug.o(new Exception());
		
		root.findViewById(R.id.imgBack).setVisibility(View.GONE);
		
		TextView txtTitle = (TextView) root.findViewById(R.id.txtTitle);
		
		root.findViewById(R.id.btnLocator).setOnClickListener(this);
		
		txtTitle.setText(R.string.app_name);
		txtTip=(TextView)root.findViewById(R.id.txtTip);
		txtCarTip=(TextView)root.findViewById(R.id.txtCarTip);
		txtRouteTip=(TextView)root.findViewById(R.id.txtRouteTip);

		this.mapContainer = root.findViewById(R.id.map_container);
		// The map comes from the child SupportMapFragment in the inflated layout, so this needs
		// that layout's map fragment to exist.
		aMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();

		aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.getCameraPosition().zoom));
		Debug.o(new Exception(), "map origin zoom level : " + aMap.getCameraPosition().zoom);

		this.markerOptions = new MarkerOptions();
		this.markerOptions.title("发布行程");
		this.markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_position_big));
		this.markerOptions.draggable(false);
		// The marker is added with no position. onLocationChanged gives it one later by pixels.
		this.marker = aMap.addMarker(markerOptions);
		this.marker.setZIndex(10);

		aMap.setLocationSource(this);// 设置定位监听
		aMap.setOnMarkerDragListener(this);// 设置标记拖拽
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);

		// 自定义系统定位蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		// 自定义定位蓝点图标
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
		// 自定义精度范围的圆形边框颜色
		myLocationStyle.strokeColor(Color.TRANSPARENT);
		// 设置圆形的填充颜色
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);
		// 自定义精度范围的圆形边框宽度
		myLocationStyle.strokeWidth(0);
		// 将自定义的 myLocationStyle 对象添加到地图上
		aMap.setMyLocationStyle(myLocationStyle);
		// The arrow is kept at zero rotation to match the disabled rotate and tilt gestures below.
		aMap.setMyLocationRotateAngle(0);
		// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationEnabled(true);
		// 设置定位的类型为定位模式 ，可以由定位 、跟随或地图根据面向方向
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		// 设置为true表示系统定位按钮显示并响应点击，false表示隐藏，默认是false
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		// 控制缩放控件是否显示
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// 设置比例尺是否可用
		aMap.getUiSettings().setScaleControlsEnabled(true);
		// 设置是否允许显示指南针
		aMap.getUiSettings().setCompassEnabled(false);
		// 设置地图默认的旋转手势是否可用
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		// 设置地图默认的倾斜手势是否可用
		aMap.getUiSettings().setTiltGesturesEnabled(false);
		// 设置地图默认的缩放手势是否可用
		aMap.getUiSettings().setZoomGesturesEnabled(true);
		// 设置地图默认的滑动手势是否可用
		aMap.getUiSettings().setScrollGesturesEnabled(true);
		// 设置地图logo显示在左下方
		aMap.getUiSettings().setLogoPosition(0);
		// 控制缩放按钮的位置
		aMap.getUiSettings().setZoomPosition(1);
	}

	@Override
	public void initData() {
		// Must run before the camera-change listener is set in onLocationChanged, because
		// onCameraChangeFinish uses this object for every query.
		geocodeSearch = new GeocodeSearch(getActivity());
		geocodeSearch.setOnGeocodeSearchListener(HomeFragment.this);
	}

	private void reportLocation() {
		// Does nothing before the first fix. The reply comes back to onResponseSuccess under the
		// tag "ADD_BEHAVIOR".
		if (this.currentLocation != null) {
			CommonFactory factory = new CommonFactory();
			RequestParams params = factory.create();

			params.put("poi_title", this.currentLocation.getPoiName());
			params.put("poi_address", this.currentLocation.getRoad());
			params.put("latitude", this.currentLocation.getLatitude());
			params.put("longitude", this.currentLocation.getLongitude());

			final String saveBehaiviorUrl = factory.getUrlWithQueryString(Constants.URL_ADD_BEHAIVIOR);
			PincheManager.getInstance().makePostRequest(saveBehaiviorUrl, params, "ADD_BEHAVIOR");
		}
	}
	
  //判断是否已经实名认证，车主认证
	private void isAuth(){
		// A role of 1 checks car-owner status before real-name status, and only the first match is
		// shown. Status "0" means not yet submitted and "-1" means rejected, as the messages say.
		// If neither status matches, both tips are hidden.
		if(TXShareFileUtil.getInstance().getInt("user_role",0)==1){
			if(TXShareFileUtil.getInstance().getString("car_auth_status","0").equals("0")){//车主认证状态
				txtTip.setVisibility(View.GONE);
				txtCarTip.setVisibility(View.VISIBLE);
				txtCarTip.setText("您还没有车主认证，快去认证吧！");
				txtCarTip.setOnClickListener(this);
			}else if(TXShareFileUtil.getInstance().getString("car_auth_status","0").equals("-1")){
				txtTip.setVisibility(View.GONE);
				txtCarTip.setVisibility(View.VISIBLE);
				txtCarTip.setText("您提交的车主认证未通过，点击查看！");
				txtCarTip.setOnClickListener(this);
			}else if(TXShareFileUtil.getInstance().getString("name_auth_status","0").equals("0")){//实名认证
				txtCarTip.setVisibility(View.GONE);
				txtTip.setVisibility(View.VISIBLE);
				txtTip.setText("您还没有实名认证，快去认证吧！");
				txtTip.setOnClickListener(this);
			}else if(TXShareFileUtil.getInstance().getString("name_auth_status","0").equals("-1")){
				txtCarTip.setVisibility(View.GONE);
				txtTip.setVisibility(View.VISIBLE);
				txtTip.setText("您提交的实名认证未通过，点击查看！");
				txtTip.setOnClickListener(this);
			}else{
				txtCarTip.setVisibility(View.GONE);
				txtTip.setVisibility(View.GONE);
			}
		}else if(TXShareFileUtil.getInstance().getInt("user_role",0)==0
				&& TXShareFileUtil.getInstance().getString("name_auth_status","0").equals("0")){
			txtCarTip.setVisibility(View.GONE);
			txtTip.setVisibility(View.VISIBLE);
			txtTip.setText("您还没有实名认证，快去认证吧！");
			txtTip.setOnClickListener(this);
		}else if(TXShareFileUtil.getInstance().getString("name_auth_status","0").equals("-1")){
			// Reached for every role other than 1 whose real-name status is "-1", whether the role
			// is 0 or some other value.
			txtCarTip.setVisibility(View.GONE);
			txtTip.setVisibility(View.VISIBLE);
			txtTip.setText("您提交的实名认证未通过，点击查看！");
			txtTip.setOnClickListener(this);
		}else{
			txtCarTip.setVisibility(View.GONE);
			txtTip.setVisibility(View.GONE);
		}
	}
	
	private void requestProgressOrder(){
		ProgressOrderFactory progressOrderFactory=new ProgressOrderFactory();
		// Unlike isAuth, which defaults the role to 0, a missing role here is sent as -1. The
		// reply returns under "PROGRESS_ORDER_HOME".
		progressOrderFactory.setRoleType(TXShareFileUtil.getInstance().getInt("user_role",-1));
		final String url=progressOrderFactory.getUrlWithQueryString(Constants.URL_PROGRESS_ORDER);
		PincheManager.getInstance().makeGetRequest(url,progressOrderFactory.create(),"PROGRESS_ORDER_HOME");
	}

	@Override
	public void updateView() {
		// Both the tip banners and the route tip are refreshed here. The "update_home" event
		// refreshes only the banners.
		this.isAuth();
		this.requestProgressOrder();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		Debug.o(new Exception());
		this.locationListener = listener;
		if (aMapLocationManager == null) {
			aMapLocationManager = LocationManagerProxy.getInstance(getActivity());
		}

		// Same request as onCreate. It runs again here because deactivate may have destroyed the
		// earlier manager.
		aMapLocationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
	}

	@Override
	public void deactivate() {
		Debug.o(new Exception());
		// Clearing the listener first makes any late fix fall through the null check in
		// onLocationChanged.
		this.locationListener = null;
		if (aMapLocationManager != null) {
			aMapLocationManager.removeUpdates(this);
			aMapLocationManager.destroy();
		}
		aMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Debug.o(new Exception(), "location : " + location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Debug.o(new Exception(), "provider = " + provider + ", status = " + status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Debug.o(new Exception(), "provider = " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Debug.o(new Exception(), "provider = " + provider);
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		Debug.o(new Exception(), "location : " + location);
		// Fixes with a nonzero error code are dropped whole: the marker, currentLocation and the
		// server report all keep their last values.
		if (this.locationListener != null && location != null) {
			if (location.getAMapException().getErrorCode() == 0) {
				// Forwards the fix to the map so it can draw the location dot.
				this.locationListener.onLocationChanged(location);
				Debug.o(new Exception(), "width = " + this.mapContainer.getWidth() + ", height = " + this.mapContainer.getHeight());
				// Pins the marker to the container's centre in screen pixels, so it stays at the
				// centre while the map pans. For example, a 1080 by 1501 container gives pixel
				// (540, 750), since integer division drops the remainder.
				this.marker.setPositionByPixels(this.mapContainer.getWidth() / 2, this.mapContainer.getHeight() / 2);
				this.marker.setTitle(location.getPoiName());
				this.marker.setSnippet(location.getAddress());

				// Registered only after a good fix, so reverse geocoding on camera stops starts
				// once the map has a location. Setting it again on later fixes replaces the same
				// listener.
				aMap.setOnCameraChangeListener(this);

				this.currentLocation = location;

				// Every successful fix is posted, not just the first.
				reportLocation();
			}
		}

	}

	@Override
	public View getInfoContents(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());
		// The layout shows only the marker title. The snippet is not placed in this view.
		View view = getActivity().getLayoutInflater().inflate(R.layout.release_route_window, null);

		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		txtName.setText(marker.getTitle());

		return view;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());
		// Returning null keeps the map's default window frame and fills it with the view from
		// getInfoContents.
		return null;
	}

	@Override
	public void onMapLoaded() {
		Debug.o(new Exception());
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());

		// The marker's new position is reverse-geocoded, and the answer updates the marker in
		// onRegeocodeSearched.
		this.regeoSearch(marker.getPosition());
	}
	private void regeoSearch(LatLng latlon) {

		LatLonPoint point = new LatLonPoint(latlon.latitude, latlon.longitude);
		RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		// Asynchronous. The result arrives in onRegeocodeSearched on this fragment, which initData
		// registered as the listener.
		geocodeSearch.getFromLocationAsyn(query);

	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());

		// Name and address come from the marker, so they reflect the latest reverse-geocode result
		// or location fix.
		LocationBean startLocation = new LocationBean();
		startLocation.latitude = marker.getPosition().latitude;
		startLocation.longtitude = marker.getPosition().longitude;
		startLocation.name = marker.getTitle();
		startLocation.address = marker.getSnippet();

		// Without a fix, province, city and district are left unset on the bean sent to
		// ReleaseRouteActivity.
		if (this.currentLocation != null) {
			startLocation.province = this.currentLocation.getProvince();
			startLocation.city = this.currentLocation.getCity();
			startLocation.district = this.currentLocation.getDistrict();

			Debug.o(new Exception(), "location : " + startLocation.toAddress());
		}

		Intent intent = new Intent(getActivity(), ReleaseRouteActivity.class);
		intent.putExtra("startLocation", startLocation);
		startActivity(intent);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());
		// Returning false lets the map apply its default click handling instead of consuming the
		// tap.
		return false;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int code) {
		
		Debug.o(new Exception(), "code = " + code);
		
		switch (code) {
		case 0:
			// On success this only logs the first match. Nothing in this class changes because of
			// a forward geocode.
			if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				Debug.o(new Exception(), "地址：" + address.getLatLonPoint());
				
			} 
			break;

		// The toast texts report a network error for 27 and an app key error for 32. Every other
		// nonzero code gets a generic error toast.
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

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		
		Debug.o(new Exception(), "code = " + code);

		switch (code) {
		case 0:
			// A success reply without a formatted address leaves the marker unchanged and shows no
			// info window.
			if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				Debug.o(new Exception(), "反地理：" + result.getRegeocodeAddress().getFormatAddress());
				if(result.getRegeocodeAddress().getPois() != null && result.getRegeocodeAddress().getPois().size() > 0) {
					// The nearest listed POI gives both the marker's title and its snippet.
					PoiItem poi = result.getRegeocodeAddress().getPois().get(0);

					marker.setTitle(poi.getTitle());
					marker.setSnippet(poi.getSnippet());
					
					Debug.o(new Exception(), "poi.title : " + poi.getTitle() + ", poi.snippet = " + poi.getSnippet());
				}else{
					// With no POI the title is kept, and the snippet becomes the formatted address
					// with its province, city and district text removed. For example, a province,
					// city, district and street string keeps only the street part.
					String address=result.getRegeocodeAddress().getFormatAddress();
                    address=address.replace(result.getRegeocodeAddress().getProvince(), "");
                    address=address.replace(result.getRegeocodeAddress().getCity(), "");
                    address=address.replace(result.getRegeocodeAddress().getDistrict(), "");
                    marker.setSnippet(address);
				}
				
				// Opens or refreshes the info window so the new text shows without a tap.
				marker.showInfoWindow();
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

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		Debug.o(new Exception(), "position : " + position.target);
		// The camera target is where the pixel-pinned marker sits, so this query names the spot
		// under the marker.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(position.target.latitude, position.target.longitude), 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocodeSearch.getFromLocationAsyn(query);
	}


	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		JSONObject jsonObject=(JSONObject)obj;
		if(requestTag.equals("ADD_BEHAVIOR")){
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			// On a code of 1 only the returned bid is logged. Other codes are ignored without a
			// message.
			if (baseBean.code == 1) {
				JSONObject jobj = jsonObject.optJSONObject("data");
				
				if(jobj != null) {
					Debug.o(new Exception(), "bid = " + jobj.optInt("bid"));
				}
			}
		}else if(requestTag.equals("PROGRESS_ORDER_HOME")){
			try {
				// BaseFragment hands only replies that carry "data" to this method; it sends the
				// others to the message overload, which hides loading.
				if (jsonObject.get("data") != null) {
					hideLoading();
					ProgressOrderBean progressOrderBean = new Gson().fromJson(jsonObject.toString(), ProgressOrderBean.class);
					if (progressOrderBean.code == 1) {
						// Any count of one or more shows the route tip. onClick then chooses
						// between the list and a detail screen by routeNum.
						if(progressOrderBean.data.size()>=1){
							txtRouteTip.setVisibility(View.VISIBLE);
							txtRouteTip.setOnClickListener(this);
							// The tip's visibility and routeNum are set only when the list is
							// non-empty, so an empty list hides the tip but keeps the old
							// routeNum.
							routeNum=progressOrderBean.data.size();
							// Each pass overwrites routeStatus and fid, so after the loop they hold the
							// last entry's values. onClick uses them only when routeNum is 1,
							// where the last entry is the only entry.
							for (int i = 0; i < progressOrderBean.data.size(); i++) {
								routeStatus = progressOrderBean.data.get(i).status;
								fid=progressOrderBean.data.get(i).fid;
							}
						}else{
							txtRouteTip.setVisibility(View.GONE);
						}
					} else {
						// A code other than 1 shows the server's message and leaves the route tip
						// as it was.
						TXToastUtil.getInstatnce().showMessage(progressOrderBean.msg);
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);
		if (evt instanceof String) {
			// Only the auth banners are refreshed here. The route tip waits for the next
			// updateView.
			if (evt.equals("update_home")) {
				isAuth();
			}
		}
	}
}
