/*
 * Puts a route id and an order id, as strings, into the params that create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetOrderDetailFactory extends BaseFactory {

	public void setRouteId(String rid) {
		mRequestParams.put("rid", rid);
	}

	public void setOrderId(String oid) {
		mRequestParams.put("oid", oid);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
