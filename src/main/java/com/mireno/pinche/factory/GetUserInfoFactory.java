/*
 * Has no setters; create() returns the inherited params, including the token if it was added.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetUserInfoFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
