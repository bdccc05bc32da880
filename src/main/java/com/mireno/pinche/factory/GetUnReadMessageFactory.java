/*
 * Adds no keys; only the base-class helpers can fill the returned params.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetUnReadMessageFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
