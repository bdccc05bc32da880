/*
 * Adds nothing itself; create() returns the inherited RequestParams as they stand.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class GetCommonlyTripListFactory extends BaseFactory {

	@Override
	public RequestParams create() {
		return mRequestParams;
	}

}
