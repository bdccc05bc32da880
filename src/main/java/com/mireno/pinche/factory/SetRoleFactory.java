/*
 * Puts the role as an int under "role"; create() returns those same request params.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class SetRoleFactory extends BaseFactory {
    public void setRole(int role) {
        mRequestParams.put("role", role);
    }

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
