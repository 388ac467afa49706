/*
 * Drives MainActivity under Robolectric and checks the main window: the site loaded at launch, the
 * splash timing, the menu, the back key, link routing, page events and each galaxyui bridge call,
 * plus the pageview window it opens. setUp builds a fresh activity for every test and pulls the
 * registered bridge out of the shadow WebView. Bridge calls post their work, so tests run idle()
 * to drain the main looper before checking.
 */
package com.galrifen.yyry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrifen.webview.GalaxyUIScript;
import com.galrifen.webview.MyChromeClient;
import com.galrifen.webview.MyWebClient;
import com.galrifen.webview.PageViewWebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Page loaded at launch and the base that relative newWin paths resolve against.
	 */
	static final String SITE = "http://localhost:8080/";
	/**
	 * Asset page the clients load after an error on a site page.
	 */
	static final String ERROR_PAGE = "file:///android_asset/error.html";

	MainActivity activity;
	WebView webView;
	GalaxyUIScript bridge;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.webView;
		bridge = (GalaxyUIScript) shadowOf(webView).getJavascriptInterface("galaxyui");
	}

	static void idle() {
		// Runs every task already queued on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String loaded(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	static void assertOpenedOutside(android.app.Activity a, String url) {
		// Reading the started-activity queue removes its head, so each check consumes exactly one
		// started Intent.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(url, it.getDataString());
	}

	Intent startedPageview() {
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(pageview.class.getName(), it.getComponent().getClassName());
		return it;
	}

	@Test
	public void launchLoadsSiteWithBridgeAndClosesSplashAfterTwoSeconds() {
		assertEquals(SITE, loaded(webView));
		// The user agent keeps the system string and gains this suffix.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(";GalaxyUI Andriod 1.0[1]"));
		assertNotNull(bridge);
		assertTrue(shadowOf(webView).getWebViewClient() instanceof MyWebClient);
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof MyChromeClient);
		// Splitting the clock into 1900 ms and then 100 ms brackets the two-second splash: the
		// splash is still up just before the mark and is replaced at it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(View.INVISIBLE, visibility(R.id.webView));
		assertEquals(View.VISIBLE, visibility(R.id.imageView2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, visibility(R.id.webView));
		assertEquals(View.GONE, visibility(R.id.imageView2));
	}

	@Test
	public void clearCacheDeletesOlderFilesInCacheTree() throws Exception {
		File sub = new File(activity.getCacheDir(), "sub");
		sub.mkdirs();
		File old = new File(sub, "old");
		old.createNewFile();
		// One file is backdated a minute inside a subdirectory and one is dated a minute ahead, so
		// the check covers recursion and shows that only files older than the click are deleted.
		old.setLastModified(System.currentTimeMillis() - 60000);
		File newer = new File(activity.getCacheDir(), "newer");
		newer.createNewFile();
		newer.setLastModified(System.currentTimeMillis() + 60000);
		// Menu item ids: 1 clears the cache, 2 reloads, 3 exits.
		shadowOf(activity).clickMenuItem(1);
		assertEquals("正在清理缓存", ShadowToast.getTextOfLatestToast());
		assertFalse(old.exists());
		assertTrue(newer.exists());
	}

	@Test
	public void reloadMenuReloadsPage() {
		shadowOf(activity).clickMenuItem(2);
		assertEquals("正在重新加载数据，请稍等", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void exitMenuEndsProcess() {
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into an exception that carries the status; the empty checkPermission
		// allows everything else, including restoring the old manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(activity).clickMenuItem(3);
			fail("System.exit was not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored whatever happens, so later tests are not blocked from exiting or replacing
			// it.
			System.setSecurityManager(before);
		}
		assertEquals("关闭 yyry", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyClosesSplashThenGoesBackThenExitsOnSecondPress() {
		// Any key release closes the splash early without reloading the site.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(View.GONE, visibility(R.id.imageView2));
		assertEquals(SITE, loaded(webView));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// While the page can go back, the back key runs closeUI() in the page and steps back once;
		// without history, the first press only warns and the second finishes the activity.
		shadowOf(webView).setCanGoBack(true);
		activity.dispatchKeyEvent(back);
		assertEquals("javascript:closeUI();", loaded(webView));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		activity.dispatchKeyEvent(back);
		assertEquals("再按一次退出 yyry", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainWindowLinksStayOpenNewWindowOrGoToBrowser() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The host match ignores case, so this stays in the WebView and starts nothing.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://LOCALHOST:8080/a.html"));
		assertEquals("http://LOCALHOST:8080/a.html", loaded(webView));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The "#newtab" ending sends a same-site link to a new pageview instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "b.html#newtab"));
		assertEquals(SITE + "b.html#newtab", startedPageview().getStringExtra("url"));
		// The site's host name appearing in a path or as part of a longer host does not count, so
		// these go to an outside app and the main page is left as it was.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/localhost"));
		assertOpenedOutside(activity, "http://example.com/localhost");
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost.example.com/"));
		assertOpenedOutside(activity, "http://localhost.example.com/");
		assertEquals("http://LOCALHOST:8080/a.html", loaded(webView));
	}

	@Test
	public void mainWindowPageEvents() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, SITE);
		assertEquals(View.GONE, visibility(R.id.progressBar));
		final boolean[] cancelled = { false };
		// The handler records cancel(); the SslError itself may be null because the client only
		// calls cancel.
		client.onReceivedSslError(webView, new SslErrorHandler() {
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		// An error on a URL with another scheme and port leaves the site loaded; only an error on
		// a site page swaps in the error asset.
		client.onReceivedError(webView, -2, "", "https://localhost/");
		assertEquals(SITE, loaded(webView));
		client.onReceivedError(webView, -2, "", SITE + "x.html");
		assertEquals(ERROR_PAGE, loaded(webView));
	}

	@Test
	public void newWinOpensPageviewRelativeToSiteroot() {
		// A relative path is joined to SITE, while http and https addresses, in any letter case,
		// pass through unchanged.
		bridge.newWin("news.html");
		idle();
		assertEquals(SITE + "news.html", startedPageview().getStringExtra("url"));
		// The new window enters with the push-left animation.
		assertEquals(R.anim.push_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		bridge.newWin("http://localhost:8080/a.html");
		idle();
		assertEquals("http://localhost:8080/a.html", startedPageview().getStringExtra("url"));
		bridge.newWin("HTTPS://localhost/a.html");
		idle();
		assertEquals("HTTPS://localhost/a.html", startedPageview().getStringExtra("url"));
	}

	@Test
	public void tipsShowsToast() {
		bridge.tips("你好");
		idle();
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadingShowsAndHidesProgressBarFromPageThread() throws Exception {
		final Throwable[] thrown = { null };
		Thread page = new Thread(new Runnable() {
			public void run() {
				try {
					// Called off the main thread, as a page's script thread would; it must not
					// throw, and its effect shows only after idle().
					bridge.loading(false);
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		page.start();
		page.join();
		assertNull(thrown[0]);
		idle();
		assertEquals(View.GONE, visibility(R.id.progressBar));
		bridge.loading(true);
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.progressBar));
	}

	@Test
	public void exitFinishesWindow() {
		bridge.exit();
		idle();
		assertTrue(activity.isFinishing());
		// exit clears the page to about:blank before the window finishes.
		assertEquals("about:blank", loaded(webView));
	}

	@Test
	public void pageviewLoadsUrlAndKeepsDomainLinks() {
		bridge.newWin("news.html");
		idle();
		pageview page = Robolectric.buildActivity(pageview.class, startedPageview()).setup().get();
		WebView webView2 = page.webView;
		assertEquals(SITE + "news.html", loaded(webView2));
		WebViewClient client = shadowOf(webView2).getWebViewClient();
		assertTrue(client instanceof PageViewWebClient);
		// In pageview, same-site links load in place while other hosts open outside and leave the
		// page unchanged.
		client.shouldOverrideUrlLoading(webView2, SITE + "b.html");
		assertEquals(SITE + "b.html", loaded(webView2));
		assertTrue(client.shouldOverrideUrlLoading(webView2, "http://example.com/?localhost"));
		assertOpenedOutside(page, "http://example.com/?localhost");
		assertEquals(SITE + "b.html", loaded(webView2));
		client.onPageFinished(webView2, SITE);
		assertEquals(View.GONE, page.findViewById(R.id.progressBar2).getVisibility());
		// Unlike the main window, pageview shows the error asset even for an address on another
		// scheme and port.
		client.onReceivedError(webView2, -2, "", "https://localhost/");
		assertEquals(ERROR_PAGE, loaded(webView2));
		((GalaxyUIScript) shadowOf(webView2).getJavascriptInterface("galaxyui")).exit();
		idle();
		// The bridge's exit in pageview finishes only that window; the main activity stays open.
		assertTrue(page.isFinishing());
		assertFalse(activity.isFinishing());
	}
}
