package com.mireno.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Base screen: registers on EventBus for its whole life, runs the setContentView/initView/initData
 * hooks in onCreate, calls updateView in onResume and keeps a loading dialog and a main-thread handler.
 */
public abstract class TXAbsActivity extends FragmentActivity implements View.OnClickListener, Handler.Callback {

    private static final List<Activity> sActivities = new ArrayList<Activity>();

    protected Handler mMainHandler;
    private ProgressDialog mLoadingDialog;

    public abstract void setContentView();

    public abstract void initView();

    public abstract void initData();

    public abstract void updateView();

    public abstract boolean handleAsynMsg(Message msg);

    public void onEventMainThread(Object evt) {
    }

    /** Finishes every live TXAbsActivity (used when the app exits). */
    public static void finishAll() {
        for (Activity activity : new ArrayList<Activity>(sActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        sActivities.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivities.add(this);
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        EventBus.getDefault().register(this);
        setContentView();
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        mMainHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        sActivities.remove(this);
        super.onDestroy();
    }

    public void showLoading() {
        showLoadingDialog(true);
    }

    public void showLoadingAndStay() {
        showLoadingDialog(false);
    }

    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void backPage() {
        finish();
    }

    private void showLoadingDialog(boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setMessage("加载中...");
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.setCancelable(cancelable);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }
}
