/*
 * Puts two route ids and an agree value, all strings, into the inherited RequestParams; create()
 * returns that same object.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CarOwnerIsAgreeFactory extends BaseFactory {
	public void setCarRid(String rid_car) {
		mRequestParams.put("rid_car", rid_car);
	}

	public void setRid(String rid) {
		mRequestParams.put("rid", rid);
	}

	public void setIsAgreed(String agree) {
		mRequestParams.put("agree", agree);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
