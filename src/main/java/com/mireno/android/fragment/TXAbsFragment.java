package com.mireno.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mireno.android.activity.TXAbsActivity;

import de.greenrobot.event.EventBus;

/**
 * Base fragment: createView, then initData, then initView(root); updateView in onResume; EventBus
 * registration from onCreate to onDestroy; loading helpers go to the hosting TXAbsActivity.
 */
public abstract class TXAbsFragment extends Fragment implements View.OnClickListener, Handler.Callback {

    protected Handler mHandler = new Handler(Looper.getMainLooper(), this);

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initView(View root);

    public abstract void initData();

    public abstract void updateView();

    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    public void onEventMainThread(Object evt) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = createView(inflater, container, savedInstanceState);
        initData();
        initView(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void showLoading() {
        if (getActivity() instanceof TXAbsActivity) {
            ((TXAbsActivity) getActivity()).showLoading();
        }
    }

    public void showLoadingAndStay() {
        if (getActivity() instanceof TXAbsActivity) {
            ((TXAbsActivity) getActivity()).showLoadingAndStay();
        }
    }

    public void hideLoading() {
        if (getActivity() instanceof TXAbsActivity) {
            ((TXAbsActivity) getActivity()).hideLoading();
        }
    }
}
