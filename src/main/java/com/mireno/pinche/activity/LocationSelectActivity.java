/*
 * Picks a location on an AMap map and returns it to the caller as a LocationBean in the
 * "locationBean" extra with RESULT_OK. After the first good network fix, a marker is pinned to the
 * centre of the map. From then on, each finished camera move reverse-geocodes the centre, fills
 * the list with nearby POIs, and records the province, city and district. A result can come from a
 * tap on the marker's info window, a row's OK button, or a saved home or company address fetched
 * from the server. The search button opens LocationSearchActivity with the current city, and the
 * map is animated to the POI it returns.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.LocationAdapter;
import com.mireno.pinche.factory.GetCommonlyAddressListFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CommonlyAddress;
import com.mireno.pinche.model.CommonlyAddressBean;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.util.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSelectActivity extends BaseActivity implements LocationSource, AMapLocationListener,
		GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener, AdapterView.OnItemClickListener,
		AMap.CancelableCallback, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener {

	/**
	 * Matched in onActivityResult to recognise the reply from LocationSearchActivity.
	 */
	private final static int REQUEST_CODE_SEARCH_LOCATION = 0x01;
	private MapView mapView;
	private AMap aMap;
	private GeocodeSearch geocodeSearch;
	private LocationManagerProxy aMapLocationManager;
	/**
	 * Set in activate and cleared in deactivate; fixes are forwarded to the map only while it is
	 * non-null.
	 */
	private LocationSource.OnLocationChangedListener locationListener;

	private LinearLayout lyHomeOrCompany;
	private TextView txtHome, txtCompany;
	private LinearLayout linHome, linCompany;
	/**
	 * Stays empty until a reverse geocode with POIs sets it; it is passed to the search screen.
	 */
	private String city = "";
	private ListView locationList;
	private LocationAdapter locationAdapter;
	private Marker marker;
	private MarkerOptions markerOptions;
	private AMapLocation currentLocation;
	/**
	 * Replaced by each reverse geocode that has POIs, holding only the region fields; the txtOk
	 * branch adds the chosen row's name, address and coordinates to it.
	 */
	private LocationBean locationBean;
	/**
	 * Filled from the server reply in onResponseSuccess, and null until then.
	 */
	private CommonlyAddressBean commonlyAddressBean;
	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.txtSearch:
			i.putExtra("city", city);
			i.setClass(this, LocationSearchActivity.class);
			startActivityForResult(i, REQUEST_CODE_SEARCH_LOCATION);
			break;
		// Scans every saved address and calls returnCommonlyAddress for each one of type "1".
		case R.id.linHome:// 读取家庭地址
			
			if (commonlyAddressBean != null) {
				for (int j = 0; j < commonlyAddressBean.data.size(); j++) {
					CommonlyAddress c = commonlyAddressBean.data.get(j);
					if (c.type.equals("1")) {
						returnCommonlyAddress(c);
					}
				}
				
			} else {
				TXToastUtil.getInstatnce().showMessage("你还没有添加家庭地址");
			}
			break;
		case R.id.linCompany:// 读取公司地址
			
			if (commonlyAddressBean != null) {
				for (int j = 0; j < commonlyAddressBean.data.size(); j++) {
					CommonlyAddress c = commonlyAddressBean.data.get(j);
					if (c.type.equals("2")) {
						returnCommonlyAddress(c);
					}
				}
			} else {
				TXToastUtil.getInstatnce().showMessage("你还没有添加公司地址");
			}
			break;

		case R.id.txtOk:
			// The clicked view's tag is read as the list position of its row.
			int position = (Integer) v.getTag();
			PoiItem poiItem = (PoiItem) locationAdapter.getItem(position);
			locationBean.name = poiItem.getTitle();
			locationBean.address = poiItem.getSnippet();
			locationBean.latitude = poiItem.getLatLonPoint().getLatitude();
			locationBean.longtitude = poiItem.getLatLonPoint().getLongitude();
			i = new Intent();
			i.putExtra("locationBean", locationBean);
			setResult(RESULT_OK, i);
			finish();
			break;
		}
	}

	/**
	 * An empty sprovince counts as an address that was never filled in, so only a toast is shown.
	 * Otherwise poi_address becomes both name and address. The latitude and longitude strings are
	 * parsed, which throws NumberFormatException if they are not numeric.
	 */
	private void returnCommonlyAddress(CommonlyAddress c) {
		if (TextUtils.isEmpty(c.sprovince)) {

			if (c.type.equals("1")) {
				TXToastUtil.getInstatnce().showMessage("你还没添加家庭地址");
			}else if(c.type.equals("2")){
				TXToastUtil.getInstatnce().showMessage("你还没添加公司地址");
			}

		} else {
			locationBean = new LocationBean();
			locationBean.name = c.poi_address;
			locationBean.address = c.poi_address;
			locationBean.province = c.sprovince;
			locationBean.city = c.scity;
			locationBean.district = c.sarea;
			locationBean.latitude = Double.parseDouble(c.latitude);
			locationBean.longtitude = Double.parseDouble(c.longitude);
			Intent i = new Intent();
			i.putExtra("locationBean", locationBean);
			setResult(RESULT_OK, i);
			finish();

		}
	}

	/**
	 * The reply comes back through onResponseSuccess with the tag "COMMONLY_ADDRESS_LIST".
	 */
	private void getCommonlyAddressList() {
		GetCommonlyAddressListFactory commonlyAddressListFactory = new GetCommonlyAddressListFactory();
		String urlGetCommonlyAddressList = commonlyAddressListFactory
				.getUrlWithQueryString(Constants.URL_COMMONLY_ADDRESS_LIST);
		PincheManager.getInstance().makeGetRequest(urlGetCommonlyAddressList,
				commonlyAddressListFactory.create(), "COMMONLY_ADDRESS_LIST");
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_location_select);
		// onCreate calls mapView.onCreate right after super.onCreate, so the view has to be bound
		// by then.
		mapView = (MapView) findViewById(R.id.map);
	}

	@Override
	public void initData() {
		getCommonlyAddressList();

		aMap = mapView.getMap();
		// Sets the starting zoom to 17.5.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(17.5f));
		Debug.o(new Exception(), "map origin zoom level : " + aMap.getCameraPosition().zoom);

		markerOptions = new MarkerOptions();
		markerOptions.title("当前位置");
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_position_big));
		markerOptions.draggable(false);
		// The marker is placed with no position here; onLocationChanged pins it to the view's
		// centre pixels so it stays at the middle while the map pans.
		marker = aMap.addMarker(markerOptions);
		marker.setZIndex(10);

		// Makes the map call activate and deactivate here to start and stop location updates.
		aMap.setLocationSource(this);
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.TRANSPARENT);
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);
		myLocationStyle.strokeWidth(0);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationRotateAngle(0);
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setTiltGesturesEnabled(false);
		aMap.getUiSettings().setZoomGesturesEnabled(true);
		aMap.getUiSettings().setScrollGesturesEnabled(true);
		aMap.getUiSettings().setLogoPosition(0);
		aMap.getUiSettings().setZoomPosition(1);

		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);

		locationAdapter = new LocationAdapter(this);
		locationList.setAdapter(locationAdapter);
	}

	@Override
	public void initView() {
		lyHomeOrCompany = (LinearLayout) findViewById(R.id.lyHomeOrCompany);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.txtSearch).setOnClickListener(this);
		linHome = (LinearLayout) findViewById(R.id.linHome);

		linCompany = (LinearLayout) findViewById(R.id.linCompany);

		txtHome = (TextView) findViewById(R.id.txtHome);

		txtCompany = (TextView) findViewById(R.id.txtCompany);
		locationList = (ListView) findViewById(R.id.lvLocation);
		locationList.setOnItemClickListener(this);

		// When the caller passes "add_family_or_company", the home/company shortcut row is hidden.
		if (getIntent().hasExtra("add_family_or_company")) {
			lyHomeOrCompany.setVisibility(View.GONE);

		}
	}

	@Override
	public void updateView() {
		// An entry is enabled, and gets this click listener, only when its saved id in shared
		// preferences is non-empty; otherwise its text is greyed.
		if (TXShareFileUtil.getInstance().getString("famil_address_addid", "").length() == 0) {
			linHome.setEnabled(false);
			txtHome.setTextColor(getResources().getColor(R.color.color_999999));
		} else {
			linHome.setOnClickListener(this);
			linHome.setEnabled(true);
			txtHome.setTextColor(getResources().getColor(R.color.black));
		}
		if (TXShareFileUtil.getInstance().getString("company_address_addid", "").length() == 0) {
			txtCompany.setTextColor(getResources().getColor(R.color.color_999999));
			linCompany.setEnabled(false);
		} else {
			txtCompany.setTextColor(getResources().getColor(R.color.black));
			linCompany.setOnClickListener(this);
			linCompany.setEnabled(true);
		}

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("COMMONLY_ADDRESS_LIST")) {
			hideLoading();
			try {
				// get throws JSONException when "data" is missing, which is caught, and the bean
				// then stays null. Gson parses the whole object, and a code other than 1 shows the
				// server's msg.
				if (jsonObject.get("data") != null) {
					commonlyAddressBean = new Gson().fromJson(jsonObject.toString(), CommonlyAddressBean.class);
					if (commonlyAddressBean.code != 1) {
						TXToastUtil.getInstatnce().showMessage(commonlyAddressBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView.onCreate(savedInstanceState);
	}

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
	public void activate(LocationSource.OnLocationChangedListener listener) {
		Debug.o(new Exception());
		locationListener = listener;
		if (aMapLocationManager == null) {
			aMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		// Requests data from the AMap network provider, passing -1 as the interval and 15 as the
		// distance, with this activity as the listener.
		aMapLocationManager.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
	}

	@Override
	public void deactivate() {
		Debug.o(new Exception());
		locationListener = null;
		// Removes updates and destroys the manager; setting it to null makes the next activate
		// create a new one.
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
		Debug.o(new Exception(), "provider : " + provider + ", status : " + status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Debug.o(new Exception(), "provider : " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Debug.o(new Exception(), "provider : " + provider);
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		Debug.o(new Exception(), "location : " + location);

		if (locationListener != null && location != null) {
			// Only fixes with error code 0 are forwarded. The camera listener is attached here, so
			// reverse geocoding starts only after the first good fix.
			if (location.getAMapException().getErrorCode() == 0) {
				locationListener.onLocationChanged(location);
				marker.setPositionByPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
				aMap.setOnCameraChangeListener(this);
				locationAdapter.setCurrentLocation(location.getPoiName());
			}
		}

		// Recorded even for failed fixes or when no listener is active.
		currentLocation = location;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		Debug.o(new Exception(), "position : " + position.target);
		// Reverse-geocodes the camera target within a radius of 200.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(position.target.latitude,
				position.target.longitude), 200, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int code) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		Debug.o(new Exception(), "code = " + code);
		switch (code) {
		case 0:
			// The first POI titles the marker, and the whole list replaces the adapter's data.
			// When there are no POIs, the info window still shows the marker's previous title.
			if (result != null && result.getRegeocodeAddress().getPois() != null
					&& result.getRegeocodeAddress().getPois().size() > 0) {
				PoiItem poiItem = result.getRegeocodeAddress().getPois().get(0);
				locationBean = new LocationBean();
				locationBean.province = result.getRegeocodeAddress().getProvince();
				locationBean.city = result.getRegeocodeAddress().getCity();
				locationBean.district = result.getRegeocodeAddress().getDistrict();
				locationAdapter.updateData(result.getRegeocodeAddress().getPois());
				city = locationBean.city;
				marker.setTitle(poiItem.getTitle());
				marker.setSnippet(poiItem.getSnippet());
			}
			marker.showInfoWindow();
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
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		locationAdapter.setSelected(pos);
		PoiItem poiItem = (PoiItem) locationAdapter.getItem(pos);
		CameraUpdate update = CameraUpdateFactory.changeLatLng(new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem
				.getLatLonPoint().getLongitude()));
		// The listener is removed so the pan to a picked row does not reverse-geocode and replace
		// the list being chosen from; onFinish attaches it again.
		aMap.setOnCameraChangeListener(null);
		aMap.animateCamera(update, 1000, this);
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onFinish() {
		aMap.setOnCameraChangeListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SEARCH_LOCATION && resultCode == RESULT_OK) {
			PoiItem poiItem = data.getParcelableExtra("poi");
			CameraUpdate update = CameraUpdateFactory.changeLatLng(new LatLng(poiItem.getLatLonPoint().getLatitude(),
					poiItem.getLatLonPoint().getLongitude()));
			// The listener stays attached here, so the move to the searched POI reverse-geocodes
			// its surroundings.
			aMap.animateCamera(update, 1000, this);
		}
	}

	@Override
	public View getInfoContents(Marker infoMarker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());

		// Inflates release_route_window and shows the title of the marker field in txtName.
		View infoContent = getLayoutInflater().inflate(R.layout.release_route_window, null);
		TextView name = (TextView) infoContent.findViewById(R.id.txtName);
		name.setText(marker.getTitle());
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the map's default window frame, filled by getInfoContents.
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Debug.o(new Exception(), "marker : " + marker.getTitle() + ", " + marker.getSnippet());
		// This local bean shadows the field. Region fields are copied from the field only when a
		// reverse geocode with points has filled it.
		LocationBean locationBean = new LocationBean();
		locationBean.latitude = marker.getPosition().latitude;
		locationBean.longtitude = marker.getPosition().longitude;
		locationBean.name = marker.getTitle();
		locationBean.address = marker.getSnippet();
		// The local bean's coordinates come from the marker's position, which is the map centre
		// once a fix has arrived.
		if (this.locationBean != null) {
			locationBean.province = this.locationBean.province;
			locationBean.city = this.locationBean.city;
			locationBean.district = this.locationBean.district;
			Debug.o(new Exception(), "location : " + locationBean.toAddress());
		}
		Intent intent = new Intent();
		intent.putExtra("locationBean", locationBean);
		setResult(RESULT_OK, intent);
		finish();
	}
}
