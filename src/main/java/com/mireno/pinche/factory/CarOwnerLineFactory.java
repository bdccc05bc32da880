/*
 * Adds only the user's latitude and longitude, as the given strings, to the params that create()
 * returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CarOwnerLineFactory extends BaseFactory {
	@Override
	public RequestParams create() {
		return mRequestParams;
	}

	public void setNearPoint(String latitude, String longitude) {
		mRequestParams.put("user_latitude", latitude);
		mRequestParams.put("user_longitude", longitude);
	}
}
