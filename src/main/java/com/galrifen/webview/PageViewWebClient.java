/*
 * Handles navigation inside pageview windows with MyWebClient's site test but without new-window
 * tags. On-site links load in place and off-site ones go to an external app. It hides progressBar2
 * when a page finishes, cancels loads with certificate errors, and replaces every failed load with
 * the local error page.
 */
package com.galrifen.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galrifen.yyry.R;

@SuppressLint("DefaultLocale")
public class PageViewWebClient extends WebViewClient {

	public PageViewWebClient() {
	}

	public int XY = 10000000;

	@SuppressLint("DefaultLocale")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!MyWebClient.isSite(view, url)) {
			return MyWebClient.openOutside(view, url);
		} else {
			view.loadUrl(url);
			return true;
		}

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// 网页加载完毕后执行处理代码
		// 得到进度条实例
		Activity activity = (Activity) view
				.getContext();
		ProgressBar pb = activity.findViewById(R.id.progressBar2);
		if (pb != null) {
			pb.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		handler.cancel();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		view.stopLoading();
		view.clearView();
		// 加载错误处理页面（本地资源）
		view.loadUrl("file:///android_asset/error.html");

	}

}
