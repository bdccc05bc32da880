/*
 * Holds two route ids and a seat count, all passed as strings, in the inherited RequestParams that
 * create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CarOwnerOrderReceivingFactory extends BaseFactory {

	public void setCar_rid(String rid_car) {
		mRequestParams.put("rid_car", rid_car);
	}

	public void setCarOwnerSeats(String seats) {
		mRequestParams.put("seats", seats);
	}

	public void setRouteId(String rid) {
		mRequestParams.put("rid", rid);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
