package com.mireno.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mireno.android.http.TXResponseEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import de.greenrobot.event.EventBus;

/**
 * Sends requests with loopj and posts each reply on EventBus as a TXResponseEvent carrying the
 * request tag. Replies are handled on loopj's pool threads; EventBus moves them to the main thread.
 */
public class TXHttpUtil {

    private static TXHttpUtil instance;

    private final AsyncHttpClient mClient = new AsyncHttpClient();

    public static synchronized TXHttpUtil getInstance() {
        if (instance == null) {
            instance = new TXHttpUtil();
        }
        return instance;
    }

    private TXHttpUtil() {
        mClient.setTimeout(20000);
        mClient.setMaxRetriesAndTimeout(1, 1000);
    }

    public void setHttpClientHeadInfo(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TXDebug.o(e, "no package info");
        }
        mClient.removeAllHeaders();
        mClient.addHeader("platform", "android");
        mClient.addHeader("version", version == null ? "" : version);
        mClient.addHeader("os", String.valueOf(Build.VERSION.RELEASE));
        mClient.addHeader("device", String.valueOf(Build.MODEL));
    }

    public void get(String url, RequestParams params, String tag) {
        mClient.get(url, params, new ResponseHandler(tag));
    }

    public void post(String url, RequestParams params, String tag) {
        mClient.post(url, params, new ResponseHandler(tag));
    }

    private static class ResponseHandler extends JsonHttpResponseHandler {
        private final String tag;

        ResponseHandler(String tag) {
            this.tag = tag;
            setUsePoolThread(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            EventBus.getDefault().post(new TXResponseEvent(tag, 200, response));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            EventBus.getDefault().post(new TXResponseEvent(tag, 200, response));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            TXResponseEvent evt = new TXResponseEvent(tag, 200);
            evt.message = responseString;
            EventBus.getDefault().post(evt);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            fail(statusCode, throwable, errorResponse == null ? null : errorResponse.toString());
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            fail(statusCode, throwable, errorResponse == null ? null : errorResponse.toString());
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            fail(statusCode, throwable, responseString);
        }

        private void fail(int statusCode, Throwable throwable, String body) {
            // 0 means no reply at all; 200 here means an unreadable body. Both count as failures.
            TXResponseEvent evt = new TXResponseEvent(tag, statusCode == 0 || statusCode == 200 ? -1 : statusCode);
            evt.message = body != null ? body : throwable == null ? null : throwable.toString();
            TXDebug.o(tag, "request failed: " + statusCode + " " + evt.message);
            EventBus.getDefault().post(evt);
        }
    }
}
