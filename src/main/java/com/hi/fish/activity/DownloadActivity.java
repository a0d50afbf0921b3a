/*
 * Downloads the file named by the intent's "apkUrl" extra on a worker thread into a folder on
 * external storage, and reports progress to the bar through the handler. On success it hands the
 * file to the system installer and closes. The worker sets length from the response before the
 * first progress callback, and each UI update reads length for the bar's maximum and its
 * percentage. A failure, a blank url or unmounted storage shows a toast and finishes the screen.
 */
package com.hi.fish.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hi.fish.common.BaseActivity;
import com.hi.fish.util.ConnectUtil;
import com.hi.fish.util.download.DownloadProgressListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 下载新版本安装包，完成后交给系统安装
 */
public class DownloadActivity extends BaseActivity {

	private static final String FILE_PATH = "/.fish/";

	private ProgressBar downloadbar;
	private TextView result;
	private int length;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "DownloadActivity";
		((CustomApplication) getApplication()).addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download);
		downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
		result = (TextView) findViewById(R.id.result);
		final String apkUrl = getIntent().getStringExtra("apkUrl");
		// The screen closes before any thread starts when the url is missing or only blanks, or
		// when there is no mounted storage to write to.
		if (apkUrl == null || "".equals(apkUrl.trim())
				|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			handler.sendToastMessage("下载失败");
			finish();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(apkUrl, new DownloadProgressListener() {
					@Override
					public void onDownloadSize(final int size) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// setMax runs on each update because length is written by the
								// worker thread only once the server has answered.
								downloadbar.setMax(length);
								downloadbar.setProgress(size);
								// For example, 5120 of 20480 bytes gives 5120 * 100 / 20480 = 25%.
								// A length of 0 or below, as getContentLength gives when the
								// server sends none, shows 0%.
								result.setText((length > 0 ? size * 100 / length : 0) + "%");
							}
						});
					}
				});
			}
		}).start();
	}

	private void download(String apkUrl, DownloadProgressListener listener) {
		try {
			HttpURLConnection conn = ConnectUtil.openGETConnection(apkUrl);
			// Any status other than 200 goes to the catch below, which logs it, shows the failure
			// toast and finishes.
			if (conn.getResponseCode() != 200) {
				throw new Exception("ResponseCode:" + conn.getResponseCode());
			}
			length = conn.getContentLength();
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + FILE_PATH);
			dir.mkdirs();
			// The saved file takes the last segment of the url as its name, so a url ending in
			// "/fish.apk" is written as fish.apk in the folder.
			final File file = new File(dir, new File(apkUrl).getName());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				size += len;
				listener.onDownloadSize(size);
			}
			out.close();
			in.close();
			// Starting the installer and finishing run on the UI thread. FLAG_ACTIVITY_NEW_TASK
			// lets the installer start in its own task.
			handler.post(new Runnable() {
				@Override
				public void run() {
					handler.sendToastMessage("下载完成");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			});
		} catch (Exception e) {
			android.util.Log.e(tag, msg + "download", e);
			handler.sendToastMessage("下载失败");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
