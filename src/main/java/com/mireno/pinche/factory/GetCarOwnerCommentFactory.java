/*
 * Sets two user ids, "uid" from setPassengerId and "caruid" from setCarId, on the params that
 * create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetCarOwnerCommentFactory extends BaseFactory {

	public void setPassengerId(String uid) {
		mRequestParams.put("uid", uid);
	}

	public void setCarId(String caruid) {
		mRequestParams.put("caruid", caruid);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
