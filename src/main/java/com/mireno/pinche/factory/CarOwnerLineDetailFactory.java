/*
 * Sets province, city and area for two places as six string params, with keys prefixed s and e, on
 * the inherited RequestParams that create() returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CarOwnerLineDetailFactory extends BaseFactory {

	public void setSprovince(String sprovince) {
		mRequestParams.put("sprovince", sprovince);
	}

	public void setScity(String scity) {
		mRequestParams.put("scity", scity);
	}

	public void setSarea(String sarea) {
		mRequestParams.put("sarea", sarea);
	}

	public void setEprovince(String eprovince) {
		mRequestParams.put("eprovince", eprovince);
	}

	public void setEcity(String ecity) {
		mRequestParams.put("ecity", ecity);
	}

	public void setEarea(String earea) {
		mRequestParams.put("earea", earea);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
