/*
 * Collects a name, an id number and one image file into the inherited params for create() to
 * return.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class IDCardAuthFactory extends BaseFactory {

	public void setRealName(String realName) {
		mRequestParams.put("name", realName);
	}

	public void setIDCard(String idCard) {
		mRequestParams.put("id_num", idCard);
	}

	/**
	 * A FileNotFoundException from put is caught and printed, so this setter never throws.
	 */
	public void setIDCardPic(File file) {
		try {
			mRequestParams.put("pic", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
