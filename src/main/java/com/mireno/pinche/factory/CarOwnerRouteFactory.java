/*
 * Builds search params for two points plus the user's position. Start and end coordinates arrive
 * as doubles and are stored as strings, while the user position is stored as given.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CarOwnerRouteFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}

	/**
	 * String.valueOf uses Java's double text form, so 30.5 becomes "30.5" and 0.0001 becomes
	 * "1.0E-4".
	 */
	public void setStartPoint(double latitude, double longitude) {
		mRequestParams.put("search_slatitude", String.valueOf(latitude));
		mRequestParams.put("search_slongitude", String.valueOf(longitude));
	}

	public void setEndPoint(double latitude, double longitude) {
		mRequestParams.put("search_elatitude", String.valueOf(latitude));
		mRequestParams.put("search_elongitude", String.valueOf(longitude));
	}

	public void setNearPoint(String latitude, String longitude) {
		mRequestParams.put("user_latitude", latitude);
		mRequestParams.put("user_longitude", longitude);
	}
}
