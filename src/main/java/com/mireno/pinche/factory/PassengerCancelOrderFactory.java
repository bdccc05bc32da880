/*
 * Collects an order id, rtoken, a car user id, status, route id, label id and text as string
 * params in the inherited RequestParams that create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class PassengerCancelOrderFactory extends BaseFactory {

	public void setOrderId(String oid) {
		mRequestParams.put("oid", oid);
	}

	public void setRtoken(String rtoken) {
		mRequestParams.put("rtoken", rtoken);
	}

	/**
	 * setUid writes "caruid", the same key that GetCarOwnerCommentFactory sets from setCarId.
	 */
	public void setUid(String caruid) {
		mRequestParams.put("caruid", caruid);
	}

	public void setStatus(String status) {
		mRequestParams.put("status", status);
	}

	public void setRouteId(String rid) {
		mRequestParams.put("rid", rid);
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
