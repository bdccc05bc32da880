/*
 * Adds the given MD5 string to the request params under "img_md5".
 */
package com.mireno.pinche.factory;

public class SplashImageFactory extends CommonFactory {

	public void setSplashImageMd5(String md5) {
		mRequestParams.put("img_md5", md5);
	}

}
