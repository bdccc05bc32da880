/*
 * Stores the push id under "push_id" in the request params, which create() hands back for the
 * upload request.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

/**
 * 上传推送id
 *
 */
public class UploadPushIdFactory extends BaseFactory {

    /**
     * 设置推送id
     * @param push_id
     */
    public void setPushId(String push_id) {
        mRequestParams.put("push_id", push_id);
    }

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
