/*
 * Shows the legal-terms web page inside the app, with a title and a back button. initView finds
 * the views, and initData, which needs them, sets the title and loads the page using the WebView's
 * default cache mode. No network requests are made through the app's request layer, so the
 * response and message handlers do nothing.
 */
package com.mireno.pinche.activity;

import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.mireno.pinche.Constants;
import com.mireno.pinche.R;

/**
 * 法律条款
 */
public class LegalProvisionsActivity extends BaseActivity {

	private TextView txtEmptyStub; // 空页面提示
	private TextView txtTitle; // 标题
	private WebView webView; // 网页控件

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imgBack: // 返回
			finish();
			break;

		default:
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
		setContentView(R.layout.activity_webview);

	}

	@Override
	public void initData() {

		txtTitle.setText("法律条款");

		// 使用默认缓存模式
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// The page URL is HOST with a relative path appended, so HOST must end in "/".
		webView.loadUrl(Constants.HOST + "Home/Router/show?type=3&inApp=1");//在这里设置访问哪一个网页

	}

	@Override
	public void initView() {

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		webView = (WebView) findViewById(R.id.webview);
		txtEmptyStub = (TextView) findViewById(R.id.txtEmptyStub);

		findViewById(R.id.imgBack).setOnClickListener(this);
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}
}
