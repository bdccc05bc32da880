/*
 * Sends one string under "rtoken" in the params that create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetUserCommentFactory extends BaseFactory {

	public void setToken(String rtoken) {
		mRequestParams.put("rtoken", rtoken);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
