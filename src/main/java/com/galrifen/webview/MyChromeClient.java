/*
 * Keeps a reference to the WebView it serves and otherwise leaves every WebChromeClient callback
 * at its default.
 */
package com.galrifen.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyChromeClient extends WebChromeClient {
	WebView webView;

	public MyChromeClient(WebView webView) {
		this.webView = webView;
	}
}
