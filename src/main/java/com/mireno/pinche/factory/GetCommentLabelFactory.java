/*
 * Sends the given role string under the key "status"; create() returns the params.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetCommentLabelFactory extends BaseFactory {

	public void setRoleType(String role) {
		mRequestParams.put("status", role);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
