/*
 * Shows the carpool agreement in a WebView loaded from a page under Constants.HOST, with a back
 * icon that closes the screen.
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
 * 拼车协议页面
 * 
 */
public class CarpoolActivity extends BaseActivity {
	private TextView txtTitle;
	private WebView webView;
	
	private TextView txtEmptyStub;
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgBack:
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
	public void onResponseSuccess(String requestTag, Object obj) {

	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_webview);

	}

	@Override
	public void initData() {
		// Uses txtTitle and webView assigned in initView, so initView must have run before this
		// call, or these lines throw NullPointerException.
		txtTitle.setText("拼车协议");
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// LOAD_DEFAULT lets the WebView use its cache while the entry is valid and otherwise fetch
		// from the network; the query string passes type=2 and inApp=1.
		webView.loadUrl(Constants.HOST + "Home/Router/show?type=2&inApp=1");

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
