/*
 * Builds complaint request params with the contact number under "telephone", the text under
 * "describe" and the reason under "purpose"; create() returns the params the setters filled, so
 * call the setters first.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

/**
 * 客服申诉
 *
 */
public class SubmitComplain extends BaseFactory {

    /**
     * 设置联系方式
     * @param telephone
     */
    public void setTelephone(String telephone) {
        mRequestParams.put("telephone", telephone);
    }

    /**
     * 设置申诉内容
     * @param describe
     */
    public void setContent(String describe) {
        mRequestParams.put("describe", describe);
    }

    /**
     * 设置申诉原因
     * @param purpose
     */
    public void setPurpose(String purpose) {
        mRequestParams.put("purpose", purpose);
    }

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
