/*
 * Gathers a route id, order id, status, label id and free text as string params in the inherited
 * RequestParams, which create() returns. The class adds no checks, so a key that is never set is
 * absent.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CarOwnerCancelOrderFactory extends BaseFactory {

	public void setRouteId(String rid) {
		mRequestParams.put("rid", rid);
	}

	public void setOrderId(String oid) {
		mRequestParams.put("oid", oid);
	}

	public void setStatus(String status) {
		mRequestParams.put("status", status);
	}

	public void setLabelId(String labelid) {
		mRequestParams.put("labelid", labelid);
	}

	public void setContent(String content) {
		mRequestParams.put("content", content);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
