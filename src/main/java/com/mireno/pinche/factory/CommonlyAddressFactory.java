/*
 * Builds params for an address entry: province, city, area and addid as strings, coordinates as
 * doubles, POI title and address, and an int type. All go into the inherited RequestParams that
 * create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CommonlyAddressFactory extends BaseFactory {

	/**
	 * The region setters write sprovince, scity and sarea, the same keys CarOwnerLineDetailFactory
	 * uses for its first place.
	 */
	public void setProvince(String sprovince) {
		mRequestParams.put("sprovince", sprovince);
	}

	public void setCity(String scity) {
		mRequestParams.put("scity", scity);
	}

	public void setArea(String sarea) {
		mRequestParams.put("sarea", sarea);
	}
	
	public void setAddid(String addid) {
		mRequestParams.put("addid", addid);
	}

	public void setLongitude(double longitude) {
		mRequestParams.put("longitude", longitude);
	}

	public void setLatitude(double latitude) {
		mRequestParams.put("latitude", latitude);
	}

	public void setPoi_title(String poi_title) {
		mRequestParams.put("poi_title", poi_title);
	}

	public void setPoi_address(String poi_address) {
		mRequestParams.put("poi_address", poi_address);
	}

	public void setType(int type) {
		mRequestParams.put("type", type);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}

}
