/*
 * Displays a web page in an embedded WebView under a title bar with a back button. The
 * BaseActivity hooks divide the work: setContentView inflates the layout, initView finds the views
 * and wires the back button, and initData reads the intent extras and then either loads the URL or
 * shows a placeholder text. initData uses the views found in initView, so initView has to run
 * first.
 */
package com.mireno.pinche.activity;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mireno.pinche.R;

/**
 * Shows a web page from a message: extras "title" and "webUrl".
 */
public class WebviewActivity extends BaseActivity {

    private TextView txtTitle;
    private TextView txtEmptyStub;
    private WebView webView;

    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener, so any other id does nothing here.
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
        setContentView(R.layout.activity_webview);
    }

    @Override
    public void initView() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtEmptyStub = (TextView) findViewById(R.id.txtEmptyStub);
        webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps links the user follows inside this WebView instead of
        // handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    public void initData() {
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("webUrl");
        txtTitle.setText(title == null ? "" : title);
        // TextUtils.isEmpty covers both a missing extra and an empty string, and in either case
        // the page area is swapped for the stub text.
        if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
            txtEmptyStub.setVisibility(View.VISIBLE);
            txtEmptyStub.setText("暂无内容");
            return;
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(url);
    }

    @Override
    public void updateView() {
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }
}
