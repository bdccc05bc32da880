/*
 * Gathers an rtoken, order id, star value, text and label ids, all strings, into the inherited
 * params. Label ids go as one string, so joining several ids must happen before the call.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class CommentCarOwnerFactory extends BaseFactory {

	public void setToken(String rtoken) {
		mRequestParams.put("rtoken", rtoken);
	}

	public void setOrderId(String oid) {
		mRequestParams.put("oid", oid);
	}

	public void setStar(String star) {
		mRequestParams.put("star", star);
	}

	public void setContent(String content) {
		mRequestParams.put("content", content);
	}

	public void setLabelIds(String labelIds) {
		mRequestParams.put("labelids", labelIds);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
