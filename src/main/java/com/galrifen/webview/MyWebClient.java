package com.galrifen.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galrifen.yyry.R;
import com.galrifen.yyry.pageview;

@SuppressLint("DefaultLocale")
public class MyWebClient extends WebViewClient {

	public MyWebClient() {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (url.toUpperCase().contains(
				view.getContext().getString(R.string.domain).toUpperCase())) {
			if (url.endsWith("#newwin") || url.endsWith("#newtab")) {// 打开到新窗口
				Intent it = new Intent(view.getContext(), pageview.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				it.putExtras(bundle);
				view.getContext().startActivity(it);
				((android.app.Activity) view.getContext())
						.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_in);
				return true;
			} else {
				view.loadUrl(url);
				return true;
			}

		} else {
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// 网页加载完毕后执行处理代码
		// 得到进度条实例
		android.app.Activity activity = (android.app.Activity) view
				.getContext();
		ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar);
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
		if (failingUrl.indexOf("http://") != -1) {
			view.loadUrl("file:///android_asset/error.html");
		}

	}
}
