/*
 * Collects the old number under "telephone", the new one under "target_telephone", and a code,
 * into the RequestParams that create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class ChangePhoneFactory extends BaseFactory {

	public void setOldTelephone(String oldTelephone) {
		mRequestParams.put("telephone", oldTelephone);
	}

	public void setNewTelephone(String newTelephone) {
		mRequestParams.put("target_telephone", newTelephone);
	}

	public void setCode(String code) {
		mRequestParams.put("code", code);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}

}
