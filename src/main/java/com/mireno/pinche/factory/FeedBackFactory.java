/*
 * Puts a telephone string and a content string into the inherited RequestParams, which create()
 * returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class FeedBackFactory extends BaseFactory {

	public void setTelephone(String telephone) {
		mRequestParams.put("telephone", telephone);
	}

	public void setContent(String content) {
		mRequestParams.put("content", content);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
