/*
 * Holds a route id and an order id as string params, which create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class OrderPaymentFactory extends BaseFactory {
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
