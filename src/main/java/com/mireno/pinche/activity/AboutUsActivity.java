/*
 * About screen built through BaseActivity's hooks: setContentView inflates the layout, initView
 * sets the title and the back button, and initData fills in the version. It makes no requests, so
 * the message and response callbacks do nothing.
 */
package com.mireno.pinche.activity;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mireno.pinche.R;
import com.mireno.pinche.util.AndroidUtil;

/**
 * About page: logo, name, slogan and installed version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    public void onClick(View v) {
        // The back arrow is the only view given this listener.
        if (v.getId() == R.id.imgBack) {
            finish();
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
        setContentView(R.layout.activity_about_us);
    }

    @Override
    public void initView() {
        ((TextView) findViewById(R.id.txtTitle)).setText("关于我们");
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    public void initData() {
        ((TextView) findViewById(R.id.txtAboutVersion)).setText("版本 " + AndroidUtil.getVersionName(this));
    }

    @Override
    public void updateView() {
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }
}
