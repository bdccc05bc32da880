/*
 * Same shape as the comment-label builder: the role string is sent under "status".
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetComplainLabelFactory extends BaseFactory {

	public void setRoleType(String role) {
		mRequestParams.put("status", role);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
