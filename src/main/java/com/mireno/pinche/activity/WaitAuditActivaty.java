/*
 * Shows a screen saying that verification is awaiting review, with a back button and no data
 * loaded. The title depends on which kind of verification opened it.
 */
package com.mireno.pinche.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mireno.pinche.R;

/**
 * 中文名：等待审核
 * 名称：WaitAuditActivaty
 * 包名：com.mireno.pinche.activity
 */
public class WaitAuditActivaty extends BaseActivity {



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                backPage();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_wait_audit);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        // The "passeng" extra selects the real-name verification title; without it the screen is
        // titled as car-owner verification.
        if (getIntent().hasExtra("passeng")) {
            txtTitle.setText("实名认证");
        }else {
            txtTitle.setText("车主认证");
        }
    }

    @Override
    public void updateView() {}

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }
}
