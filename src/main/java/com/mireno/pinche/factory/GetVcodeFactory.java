/*
 * Sends one telephone string; create() returns the inherited RequestParams that hold it.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetVcodeFactory extends BaseFactory {

	public void setTelephone(String telephone) {
		mRequestParams.put("telephone", telephone);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
