/*
 * Puts nickname, sex and age, all as strings, into the inherited RequestParams that create()
 * returns.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class ModifyUserInfoFactory extends BaseFactory {

	public void setNickName(String nickName) {
		mRequestParams.put("nickname", nickName);
	}

	public void setSex(String sex) {
		mRequestParams.put("sex", sex);
	}

	public void setAge(String age) {
		mRequestParams.put("age", age);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
