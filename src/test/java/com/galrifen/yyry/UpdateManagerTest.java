/*
 * Runs the update flow end to end against an HttpServer on port 8080 that serves 50000 seeded
 * random bytes at /yyry.apk. The bridge's updateApp offers a newer version, and pressing the
 * offer's positive button opens the download dialog. The tests then wait for the background
 * download while draining the main looper so the handler's messages arrive.
 */
package com.galrifen.yyry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.galrifen.webview.GalaxyUIScript;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	MainActivity activity;
	GalaxyUIScript bridge;
	HttpServer server;
	/**
	 * Far larger than the downloader's 1024-byte buffer, so many progress messages are sent;
	 * Random(7) makes the bytes the same on every run.
	 */
	final byte[] apk = new byte[50000];

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		bridge = (GalaxyUIScript) shadowOf(activity.webView).getJavascriptInterface("galaxyui");
		new Random(7).nextBytes(apk);
		// 本机上的站点，端口与 apkUrl 一致
		server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/yyry.apk", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Sending the exact length gives the client a positive content length, so it
				// reports progress.
				ex.sendResponseHeaders(200, apk.length);
				ex.getResponseBody().write(apk);
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// stop(0) releases the port at once for the next test's server.
		server.stop(0);
	}

	AlertDialog startDownload() {
		// Version 2 is above the installed one, which the older-or-equal test shows is at least 1.
		bridge.updateApp(2, "1.1");
		MainActivityTest.idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("1.1"));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog proves the positive button reached showDownloadDialog.
		assertNotSame(notice, download);
		return download;
	}

	AlertDialog downloadNow() {
		AlertDialog download = startDownload();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s; yield lets the download thread run, and idle delivers the handler
		// messages whose DOWN_OVER or DOWN_FAIL closes the dialog.
		while (download.isShowing() && System.currentTimeMillis() < end) {
			Thread.yield();
			MainActivityTest.idle();
		}
		assertFalse(download.isShowing());
		return download;
	}

	@Test
	public void olderOrEqualVersionShowsNothing() {
		// An offer of version 1 shows no dialog at all.
		bridge.updateApp(1, "1.0");
		MainActivityTest.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionDownloadsAndHandsFileToInstaller() throws IOException {
		AlertDialog download = downloadNow();
		// After the last chunk, count equals length, so 50000 * 100 / 50000 = 100.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("application/vnd.android.package-archive", it.getType());
		// The installer Intent points at the saved file, whose bytes must equal what the server
		// sent.
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(it.getData().getPath())));
	}

	@Test
	public void cancelStopsDownloadBeforeInstaller() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		server.removeContext("/yyry.apk");
		// Sends the first 2048 bytes and then blocks for up to 5 s, holding the download
		// mid-transfer; a first 1024-byte read already gives 102400 / 50000 = 2 percent.
		server.createContext("/yyry.apk", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, apk.length);
				ex.getResponseBody().write(apk, 0, 2048);
				ex.getResponseBody().flush();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				ex.getResponseBody().write(apk, 2048, apk.length - 2048);
				ex.close();
			}
		});
		AlertDialog download = startDownload();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.progress);
		long end = System.currentTimeMillis() + 10000;
		// Waits for a first nonzero progress, so the cancel lands while the transfer is running.
		while (bar.getProgress() == 0 && System.currentTimeMillis() < end) {
			MainActivityTest.idle();
		}
		download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MainActivityTest.idle();
		assertFalse(download.isShowing());
		// Releases the server so the blocked read returns and the loop sees the flag; the sleep
		// gives the thread time to finish before the check.
		release.countDown();
		Thread.sleep(500);
		MainActivityTest.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void missingFileShowsNoInstaller() {
		// With the context removed, the server answers 404, getInputStream throws, and DOWN_FAIL
		// closes the dialog without starting the installer.
		server.removeContext("/yyry.apk");
		downloadNow();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
