/*
 * Has no keys of its own; create() returns the base class's params.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetMyOrderListFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
