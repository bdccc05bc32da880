/*
 * Shows one short toast at a time from a single shared instance. The instance holds the
 * application context set by init, and every call is ignored until init runs.
 */
package com.mireno.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

/** Short toasts; a new message replaces the one showing. The Application calls init(context). */
public class TXToastUtil {

    private static TXToastUtil instance;

    private Context mContext;
    private Toast mToast;

    public static synchronized TXToastUtil getInstatnce() {
        if (instance == null) {
            instance = new TXToastUtil();
        }
        return instance;
    }

    private TXToastUtil() {
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void showMessage(String msg) {
        if (mContext == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // Cancelling the previous toast makes a new message replace it instead of queuing behind
        // it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showMessage(int resId) {
        if (mContext == null) {
            return;
        }
        try {
            showMessage(mContext.getString(resId));
        } catch (Resources.NotFoundException e) {
            showMessage(String.valueOf(resId));
        }
    }
}
