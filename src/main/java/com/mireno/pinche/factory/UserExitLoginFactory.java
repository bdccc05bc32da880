/*
 * Adds no parameters; create() returns the inherited request params as they are.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

/**
 * 用户退出登录
 *
 */
public class UserExitLoginFactory extends BaseFactory {

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
