/*
 * A single-method contract: create() yields a RequestParams to be sent.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public interface ParamsFactory {
    public RequestParams create();
}
