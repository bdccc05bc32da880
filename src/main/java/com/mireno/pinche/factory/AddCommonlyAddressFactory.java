/*
 * Collects coordinates, a POI title and address, and an int type into the inherited RequestParams.
 * Each setter adds one key, and create() returns that same object, so a setter called after
 * create() still changes what it returned.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class AddCommonlyAddressFactory extends BaseFactory {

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
