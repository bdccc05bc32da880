/*
 * Has no keys of its own; create() returns the inherited params, which may hold the token.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetCommonlyAddressListFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}

}
