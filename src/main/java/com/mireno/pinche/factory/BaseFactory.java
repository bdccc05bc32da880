/*
 * Base for the parameter builders: one RequestParams is made in the constructor, subclass setters
 * fill it, and create() returns it.
 */
package com.mireno.pinche.factory;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.mireno.android.util.TXShareFileUtil;

public abstract class BaseFactory implements ParamsFactory {

	protected RequestParams mRequestParams;

	public BaseFactory() {
		mRequestParams = new RequestParams();
	}

	/**
	 * Leaves url unchanged and adds the stored "user_token" value as "token" only when both url
	 * and token are non-empty; an empty or null url returns null and adds nothing.
	 */
	public String getUrlWithQueryString(String url) {
		String usertoken = null;
		if (!TextUtils.isEmpty(url)) {
			usertoken = TXShareFileUtil.getInstance().getString(
					"user_token",
					"");
			if (!TextUtils.isEmpty(usertoken)) {
				mRequestParams.put("token", usertoken);
			}
		} else {
			url = null;
		}

		return url;
	}

	/**
	 * pageflag is fixed at 1 whenever lastid is set.
	 */
	public void setLastId(String lastid) {
		mRequestParams.put("pageflag", 1);
		mRequestParams.put("lastid", lastid);
	}
}
