package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class ProgressOrderFactory extends BaseFactory {

	/**
	 * The role goes under the status key as an int.
	 */
	public void setRoleType(int role) {
		mRequestParams.put("status", role);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
