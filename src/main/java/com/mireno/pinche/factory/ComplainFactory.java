/*
 * Collects an order id, label id, text and an id value into the inherited params that create()
 * returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class ComplainFactory extends BaseFactory {

	/**
	 * setUid stores its argument under "rtoken", not "uid".
	 */
	public void setUid(String uid) {
		mRequestParams.put("rtoken", uid);
	}

	public void setOid(String oid) {
		mRequestParams.put("oid", oid);
	}

	public void setLableId(String labelid) {
		mRequestParams.put("labelid", labelid);
	}

	public void setContent(String content) {
		mRequestParams.put("content", content);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
