package com.mireno.android.http;

/**
 * A reply posted on EventBus: statusCode 200 on success (object[0] is the reply's JSONObject),
 * anything else on failure. message carries text-only results.
 */
public class TXResponseEvent {

    public int statusCode;
    public String requestTag;
    public String message;
    public Object[] object;

    public TXResponseEvent(String requestTag, int statusCode, Object... object) {
        this.requestTag = requestTag;
        this.statusCode = statusCode;
        this.object = object;
    }
}
