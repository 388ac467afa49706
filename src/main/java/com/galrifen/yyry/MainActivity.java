/*
 * Shows the main WebView behind a splash image. onCreate wires up the galaxyui bridge, the clients
 * and a versioned user agent, loads siteroot, and schedules closeSplash after 2000 ms. Until the
 * splash closes, any key release only closes it. After that, back walks the WebView history and
 * exits on a second press within two seconds.
 */
package com.galrifen.yyry;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.sytenia.lib.BaseActivity;
import com.galrifen.webview.GalaxyUIScript;
import com.galrifen.webview.MyChromeClient;
import com.galrifen.webview.MyWebClient;

import java.io.File;
import java.lang.reflect.Method;

public class MainActivity extends BaseActivity {

	private long mExitTime = 0;


	/**
	 * 等待Handler
	 */
	final Handler handler = new Handler();
	/**
	 * 关闭runnable
	 */
	Runnable runnable;

	public WebView webView;

	public Handler mHandler;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface",
			"SdCardPath", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// The flag is static and lives on after the activity ends, so it is reset here for the
		// splash to show on each creation.
		Data.closeSplash = false;
		webView = findViewById(R.id.webView);
		int versionCode = 0;
		String version = "";
		PackageManager packageManager = getPackageManager();
		try {
			// 获得包的信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			version = packInfo.versionName;
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mHandler = new Handler();
		webView.addJavascriptInterface(new GalaxyUIScript(webView, mHandler), "galaxyui");// 外部访问js通道
		webView.setWebViewClient(new MyWebClient());
		webView.setWebChromeClient(new MyChromeClient(webView));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Version name "1.2" with code 12 appends ";GalaxyUI Andriod 1.2[12]". If the lookup
		// failed, the name is empty and the code is 0.
		webSettings.setUserAgentString(webSettings.getUserAgentString()
				+ ";GalaxyUI Andriod " + version + "[" + versionCode + "]");
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webSettings.setUseWideViewPort(true);
		String url = webView.getContext().getString(R.string.siteroot);

		webView.loadUrl(url);

		runnable = new Runnable() {
			@Override
			public void run() {
				closeSplash();
			}
		};
		handler.postDelayed(runnable, 2000);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, "清除缓存").setIcon(
				android.R.drawable.ic_menu_recent_history);
		menu.add(0, 2, 2, "重载").setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 3, 3, "退出").setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		setIconEnable(menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 菜单响应方法，这里就用toast输出下，提示下功能
		
		if (item.getItemId() == 1) {
			Toast t = Toast.makeText(MainActivity.this, "正在清理缓存",
					Toast.LENGTH_SHORT);
			t.show();
			// Using the current time as the cutoff deletes every cache entry modified before this
			// moment.
			clearCacheFolder(this.getCacheDir(), System.currentTimeMillis());
		}
		if (item.getItemId() == 3) {
			Toast t = Toast.makeText(MainActivity.this,
					"关闭 " + getString(R.string.app_name), Toast.LENGTH_SHORT);
			t.show();
			System.exit(0);
		}
		if (item.getItemId() == 2) {
			Toast t = Toast.makeText(MainActivity.this, "正在重新加载数据，请稍等",
					Toast.LENGTH_SHORT);
			t.show();
			webView.reload();
		}
		return true;

	}

	private void setIconEnable(Menu menu, boolean enable) {
		try {
			Class<?> clazz = Class
					.forName("com.android.internal.view.menu.MenuBuilder");
			// If reflection on this internal menu class fails, the error is only printed.
			Method m = clazz.getDeclaredMethod("setOptionalIconsVisible",
					boolean.class);
			m.setAccessible(true);
			m.invoke(menu, enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 首先关闭启动页
		if (!Data.closeSplash) {
			// closeSplash always returns true, so the first key release after launch is consumed
			// and does nothing else.
			return this.closeSplash();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webView.loadUrl("javascript:closeUI();");
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				// A first press at time t shows a toast and records t. A second press before
				// t+2000 ms finishes the activity; a later one shows the toast again.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this,
							"再按一次退出 " + getString(R.string.app_name),
							Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
					return true;
				} else {
					finish();
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 关闭启动页面
	 */
	public boolean closeSplash() {
		// 只执行一次
		if (!Data.closeSplash) {
			webView.setVisibility(View.VISIBLE);
			findViewById(R.id.imageView2).setVisibility(View.GONE);
			Data.closeSplash = true;
			// Removing the runnable stops the timer from firing after a key has already closed the
			// splash.
			handler.removeCallbacks(runnable);
		}
		return true;
	}
	
	 private int clearCacheFolder(File dir, long beforeTime) {
	     int deletedFiles = 0;
	     if (dir!= null && dir.isDirectory()) {
	        try {
	           for (File child:dir.listFiles()) {
	              if (child.isDirectory()) {
	                 // Subdirectories are emptied first so that their own delete below can
	                 // succeed. For a.txt and sub/b.txt, all older than the cutoff, the returned
	                 // count is 3.
	                 deletedFiles += clearCacheFolder(child, beforeTime);
	              }
	              if (child.lastModified() < beforeTime) {
	                 if (child.delete()) {
	                    deletedFiles++;
	                 }
	              }
	           }
	        } catch(Exception e) {
	           e.printStackTrace();
	        }
	     }
	     return deletedFiles;
	  }
}
