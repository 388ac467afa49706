/*
 * Offers an update to a newer version, downloads the package on a background thread and hands the
 * saved file to the system installer. checkUpdateInfo shows the offer. Accepting it opens a
 * progress dialog and starts downloadApk, which streams the file into apkFile and reports
 * progress, completion or failure through mHandler. The cancel button only sets interceptFlag,
 * which the download loop checks before every read.
 */
package com.galrifen.yyry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示新版本，下载安装包并交给系统安装
 */
public class UpdateManager {

	/**
	 * Message codes the download thread sends to mHandler; for DOWN_UPDATE, arg1 carries the
	 * percentage from 0 to 100.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private static final int DOWN_FAIL = 3;

	private Context mContext;

	private int newVersion;

	private String name;

	private String apkUrl;

	private File apkFile;

	private Dialog downloadDialog;

	private ProgressBar mProgress;

	/**
	 * 取消下载
	 */
	private volatile boolean interceptFlag = false;

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that constructs the
	 * manager; progress, dismissal and installApk therefore run there, never on the download
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				downloadDialog.dismiss();
				break;
			}
		}
	};

	public UpdateManager(Context context, int newVersion, String name) {
		this.mContext = context;
		this.newVersion = newVersion;
		this.name = name;
		this.apkUrl = context.getString(R.string.apkUrl);
		// The target file is fixed once: the last path segment of apkUrl inside the app's external
		// files directory, so a repeated download overwrites the same file.
		this.apkFile = new File(context.getExternalFilesDir(null),
				Uri.parse(apkUrl).getLastPathSegment());
	}

	/**
	 * 提示有新版本
	 */
	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件版本更新")
				.setMessage("发现新版本 " + name + "[" + newVersion + "]，是否立即更新？")
				.setPositiveButton("立即下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showDownloadDialog();
							}
						}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);
		// mProgress and downloadDialog are assigned before the thread starts, so every handler
		// message finds them set.
		downloadDialog = new AlertDialog.Builder(mContext)
				.setTitle("正在下载新版本").setView(v)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only raises the flag; the dialog closes as any button click does, and
						// the download thread stops at its next loop check without sending
						// DOWN_OVER.
						interceptFlag = true;
					}
				}).show();
		new Thread(new Runnable() {
			public void run() {
				downloadApk();
			}
		}).start();
	}

	/**
	 * 后台线程下载安装包
	 */
	private void downloadApk() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl)
					.openConnection();
			// -1 when the server sends no length; the loop then reports no progress but still
			// completes.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[1024];
			int count = 0;
			int numread;
			while (!interceptFlag && (numread = is.read(buf)) != -1) {
				fos.write(buf, 0, numread);
				count += numread;
				if (length > 0) {
					// The long multiply keeps count * 100 from overflowing on large files; e.g.
					// 25000 of 50000 bytes gives 2500000 / 50000 = 50.
					mHandler.obtainMessage(DOWN_UPDATE, (int) (count * 100L / length), 0)
							.sendToTarget();
				}
			}
			fos.close();
			is.close();
			// A cancelled download stops here silently, so the installer is only started for a
			// complete read.
			if (!interceptFlag) {
				mHandler.sendEmptyMessage(DOWN_OVER);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an HTTP error status that makes getInputStream throw, just
			// closes the dialog without starting the installer.
			mHandler.sendEmptyMessage(DOWN_FAIL);
		}
	}

	/**
	 * 交给系统安装
	 */
	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
