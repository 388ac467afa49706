/*
 * Exposes methods that page JavaScript calls through the WebView bridge. Each working method posts
 * its body to mHandler, so WebView and Activity calls run on that handler's thread rather than the
 * bridge thread. The casts in newWin, loading and exit require the WebView's context to be an
 * Activity.
 */
package com.galrifen.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galrifen.yyry.R;
import com.galrifen.yyry.UpdateManager;
import com.galrifen.yyry.pageview;

@SuppressLint({ "SdCardPath", "DefaultLocale" })
public class GalaxyUIScript {
	// MainActivity creates this handler in onCreate, so the posted runnables run on the main
	// thread.
	public Handler mHandler;
	WebView webView;
	private String SelectedChannels = "SelectedChannels";

	public GalaxyUIScript(WebView webView, Handler mHandler) {
		this.webView = webView;
		this.mHandler = mHandler;
	}
	@JavascriptInterface
	public void updateApp(final int newVersion, final String name) {
		mHandler.post(new Runnable() {
			public void run() {
				PackageManager packageManager = webView.getContext()
						.getPackageManager();
				 int versionCode = 0;
					 try {
						PackageInfo packInfo = packageManager
								.getPackageInfo(webView.getContext().getPackageName(),
										0);
						versionCode = packInfo.versionCode;
						// Only a strictly newer version starts the update check. With installed
						// versionCode 5, newVersion 5 does nothing and 6 creates an UpdateManager;
						// a failed package lookup skips both.
						if (newVersion > versionCode) {
							UpdateManager up = new UpdateManager(webView
									.getContext(), newVersion, name);
							up.checkUpdateInfo();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
			}
		});
	}

	@JavascriptInterface
	public void newWin(final String url) {
		mHandler.post(new Runnable() {
			@SuppressLint("DefaultLocale")
			public void run() {
				String urls = url;
				if (!url.toLowerCase().startsWith("http://")
						&& !url.toLowerCase().startsWith("https://")) {
					urls = webView.getContext().getString(R.string.siteroot)
							+ url;
				}

				// The pageview activity reads the address from the "url" extra and slides in from
				// the left.
				Intent it = new Intent(webView.getContext(), pageview.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", urls);
				it.putExtras(bundle);
				webView.getContext().startActivity(it);
				((Activity) webView.getContext()).overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	@JavascriptInterface
	public void share(final String type, final String title, final String body,
			final String url) {
	}

	@JavascriptInterface
	public void payment(String type, String title, String body, float fee) {
	}

	@JavascriptInterface
	public void loading(final boolean show) {
		mHandler.post(new Runnable() {
			public void run() {
				Activity activity = (Activity) webView
						.getContext();
				ProgressBar pb = activity
						.findViewById(R.id.progressBar);
				// A layout without progressBar makes the call do nothing.
				if (pb != null) {
					pb.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	@JavascriptInterface
	public void exit() {
		mHandler.post(new Runnable() {
			public void run() {
				((Activity) webView.getContext()).finish();
				// The Activity is finished first, and the blank page then replaces the content
				// still held by this WebView.
				webView.loadUrl("about:blank");
			}
		});
	}

	@JavascriptInterface
	public void tips(final String msg) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(webView.getContext(), msg,
						Toast.LENGTH_SHORT);

				t.show();

			}
		});
	}
	
	
	@JavascriptInterface
	public void shareWx(final String summary, final String url) {
		mHandler.post(new Runnable() {
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void login(final String username, final int userid) {
	}

}
