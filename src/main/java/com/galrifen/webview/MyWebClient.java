/*
 * Routes link navigation in the main WebView. On-site links load in place or, when tagged #newwin
 * or #newtab, open in a new pageview activity; off-site links go to an external app. isSite and
 * openOutside are shared with PageViewWebClient. The other callbacks hide the progress bar, cancel
 * loads with certificate errors and show a local error page.
 */
package com.galrifen.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
		if (isSite(view, url)) {
			// The tag must be the very end of the URL, and the full URL, tag included, is passed
			// on as the "url" extra.
			if (url.endsWith("#newwin") || url.endsWith("#newtab")) {// 打开到新窗口
				Intent it = new Intent(view.getContext(), pageview.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				it.putExtras(bundle);
				view.getContext().startActivity(it);
				((Activity) view.getContext())
						.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
				return true;
			} else {
				view.loadUrl(url);
				return true;
			}

		} else {
			return openOutside(view, url);
		}

	}

	// 只有 domain 本身或其子域名的网址算站内
	static boolean isSite(WebView view, String url) {
		String host = Uri.parse(url).getHost();
		String domain = view.getContext().getString(R.string.domain);
		return host != null && (host.equalsIgnoreCase(domain)
				|| host.toUpperCase().endsWith("." + domain.toUpperCase()));
	}

	// 站外网址交给浏览器打开，不在带 galaxyui 的 WebView 里加载
	static boolean openOutside(WebView view, String url) {
		try {
			view.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Returns true even when no app opens the URL, so off-site addresses never load in this
		// WebView.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// 网页加载完毕后执行处理代码
		// 得到进度条实例
		Activity activity = (Activity) view
				.getContext();
		ProgressBar pb = activity.findViewById(R.id.progressBar);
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
