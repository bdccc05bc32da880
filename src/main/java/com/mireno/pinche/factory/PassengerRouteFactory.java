/*
 * Builds route params from two points, converted from doubles to strings, plus the user's position
 * stored as given. Its point keys are shorter than the ones CarOwnerRouteFactory uses for setters
 * of the same name.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class PassengerRouteFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}

	public void setStartPoint(double latitude, double longitude) {
		mRequestParams.put("slat", String.valueOf(latitude));
		mRequestParams.put("slng", String.valueOf(longitude));
	}

	public void setEndPoint(double latitude, double longitude) {
		mRequestParams.put("elat", String.valueOf(latitude));
		mRequestParams.put("elng", String.valueOf(longitude));
	}

	public void setNearPoint(String latitude, String longitude) {
		mRequestParams.put("user_latitude", latitude);
		mRequestParams.put("user_longitude", longitude);
	}
}
