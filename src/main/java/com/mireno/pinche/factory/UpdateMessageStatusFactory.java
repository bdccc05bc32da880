/*
 * Puts a message id under "msid" in the request params; create() returns those params as the
 * setter left them.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

/**
 * 设置消息已读
 *
 */
public class UpdateMessageStatusFactory extends BaseFactory {


    /**
     * 消息id
     * @param msid
     */
    public void setMsid(String msid) {
        mRequestParams.put("msid", msid);
    }

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
