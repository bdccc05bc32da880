// Stand-in for the QQ SDK's Tencent entry point.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    /** The last share request: "qq" or "qzone", and a copy of its Bundle. */
    public static String lastShareKind;
    public static Bundle lastShare;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE)
            return false;
        // Any result but cancelled reports ret 0 here, whatever the intent holds.
        if (resultCode == Activity.RESULT_CANCELED)
            listener.onCancel();
        else
            listener.onComplete(result());
        return true;
    }

    /**
     * Records the request and reports success on the main thread without opening QQ or waiting for
     * the user.
     */
    private void share(String kind, Bundle params, final IUiListener listener) {
        lastShareKind = kind;
        lastShare = new Bundle(params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result());
            }
        });
    }

    private static JSONObject result() {
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
