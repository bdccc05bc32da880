/*
 * Puts a telephone string and a code string into the inherited params that create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CheckPhoneFactory extends BaseFactory {

	public void setTelephone(String telephone) {
		mRequestParams.put("telephone", telephone);
	}

	public void setCode(String code) {
		mRequestParams.put("code", code);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
