/*
 * Shows, in a window of its own, the page whose address arrives in the Intent's "url" extra, wired
 * with the galaxyui bridge, PageViewWebClient for link handling and MyChromeClient.
 */
package com.galrifen.yyry;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.sytenia.lib.BaseActivity;
import com.galrifen.webview.GalaxyUIScript;
import com.galrifen.webview.MyChromeClient;
import com.galrifen.webview.PageViewWebClient;

/**
 * 新窗口页面，显示 Intent 中 "url" 指向的网页
 */
public class pageview extends BaseActivity {

	public WebView webView;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pageview);
		webView = findViewById(R.id.webView2);
		// onCreate runs on the main thread, so this Handler binds the bridge to the main looper.
		webView.addJavascriptInterface(new GalaxyUIScript(webView, new Handler()), "galaxyui");// 外部访问js通道
		webView.setWebViewClient(new PageViewWebClient());
		webView.setWebChromeClient(new MyChromeClient(webView));
		// Set before loadUrl so the first page can already run its scripts and reach the bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
