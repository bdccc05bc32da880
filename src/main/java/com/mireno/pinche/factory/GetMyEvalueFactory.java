/*
 * Sends an int status; create() returns the inherited params that hold it.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetMyEvalueFactory extends BaseFactory {

	public void setStatus(int status) {
		mRequestParams.put("status", status);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
