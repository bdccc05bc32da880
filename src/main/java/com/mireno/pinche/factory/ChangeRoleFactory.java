/*
 * Adds no keys of its own; create() returns the inherited params.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class ChangeRoleFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
