/*
 * Defines no setters; create() returns the inherited RequestParams as filled.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetSealDetailFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
