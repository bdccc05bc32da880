/*
 * Puts three route ids and a status string into the inherited params. "rid_car" and "carrid" are
 * separate keys set by separate setters.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetMatchingRouteFactory extends BaseFactory {

	public void setRouteId(String rid) {
		mRequestParams.put("rid", rid);
	}

	public void setCarRouteId(String rid_car) {
		mRequestParams.put("rid_car", rid_car);
	}

	public void setCarRId(String carrid) {
		mRequestParams.put("carrid", carrid);
	}

	public void setRouteStatus(String status) {
		mRequestParams.put("status", status);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
