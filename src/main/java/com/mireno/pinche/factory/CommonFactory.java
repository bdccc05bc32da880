/*
 * Adds no keys; create() returns the inherited params as they were filled elsewhere.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CommonFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
