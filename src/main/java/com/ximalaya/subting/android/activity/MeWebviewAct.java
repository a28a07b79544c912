/*
 * Shows the page named by the "url" extra in an in-app WebView with JavaScript on, and puts each
 * loaded page's title in the title bar. Back first walks the page history before it leaves the
 * screen.
 */
package com.ximalaya.subting.android.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ximalaya.subting.android.R;

/**
 * 网页（推送的活动页等）：显示 extra "url" 的页面，标题栏显示网页标题
 */
public class MeWebviewAct extends BaseActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_me_webview);
        initCommon();
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 页面里的链接仍在这里打开，不跳到浏览器
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, so the title also follows navigation inside the
                // page.
                setTitleText(view.getTitle());
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // 返回键和返回按钮先在网页里后退，退到第一页再关闭
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
