/*
 * Shows a splash screen for two seconds, using a poster image from external storage when one
 * matches the configured poster id and the bundled welcome drawable otherwise. A Timer task then
 * copies any saved login into the application object, opens the main screen and finishes the
 * splash. onDestroy cancels the timer and recycles the poster bitmap.
 */
package com.hi.fish.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import com.hi.fish.util.CommonUtil;
import com.hi.fish.util.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName 欢迎界面
 */
public class WelcomeActivity extends Activity{
	
	private Activity activity = this;
	
	/** 日志标记 */
	private static final String TAG = "WelcomeActivity";
	
	/** 日志标记信息*/
	private static final String MSG = "------------------";
	
	/**
	 * Appended to the external storage root to form the poster folder.
	 */
	private static final String FILE_PATH = "/.fish/welcome/";
	
	private CustomApplication application;
	private Timer timer;
	private LinearLayout linearLayout;
	
	/* 广告图片 */
	private Bitmap advertBitmap;
	
	
	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CustomApplication)activity.getApplication();
		application.addActivity(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		timer = new Timer();
		linearLayout = (LinearLayout)findViewById(R.id.linshang_welcome);
		// The background is set before the timer starts, so the chosen image shows for the full
		// 2000 ms delay.
		loadWelcomFloor(CommonUtil.Welcome_Poster_Id);
		changeLayoutByTime(2000);	
	}
	
	private void changeLayoutByTime(long time){
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the UI thread, and cancels the timer since
				// it is used only once.
				timer.cancel();
				stopWelcome();
			}
		};
		timer.schedule(task, time);
	}
	
	/**
	 * 从外部存储加载欢迎图片,找不到时使用默认背景
	 */
	@SuppressLint("NewApi")
	private void loadWelcomFloor(String posterId) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String rootPath = Environment.getExternalStorageDirectory()
					.getPath();
			String dirPath = rootPath + FILE_PATH;
			File dirFile = new File(dirPath);
			// list() is null when the path is a plain file or can't be read.
			String[] files = dirFile.list();
			if (files != null) {
				for (String file : files) {
					// Only the first match is used, e.g. id "7" matches "7_a.jpg" but not
					// "70_a.jpg"; list() gives no fixed order, so with several matches any one may
					// be chosen.
					if (file.startsWith(posterId + "_")) {
						advertBitmap = BitmapFactory.decodeFile(dirPath + file);
						break;
					}
				}
			}
		}
		// decodeFile returns null for an unreadable image, and the loop has already stopped, so a
		// bad match falls back to the bundled drawable.
		if (advertBitmap != null) {
			linearLayout.setBackgroundDrawable(new BitmapDrawable(advertBitmap));
		}else{
			linearLayout.setBackgroundResource(R.drawable.welcome);
		}
	}
	
	private void stopWelcome() {
		boolean isLogin = SharedPreferencesUtil.judgeLoginPast(activity);
		// Only when judgeLoginPast is true is the saved user map copied to the application before
		// the main screen opens; otherwise the main screen starts without it.
		if (isLogin) {
			Map<String, String> userMap = SharedPreferencesUtil
					.getUserInfo(activity);
			application.setUserMap(userMap);
		}
		Intent intent = new Intent(activity, MainActivity.class);
		startActivity(intent);
		activity.finish();
	}
	
	@Override
	protected void onDestroy() {
		// A splash left before its delay starts no main screen.
		timer.cancel();
		Log.e(TAG, "开始释放Bitmap");
		if(advertBitmap != null){
			if (!advertBitmap.isRecycled())// 判断是否释放
			{
				advertBitmap.recycle();// 进行资源的释放
				Log.e(TAG, MSG);
			}
		}
		Log.e(TAG, "成功释放Bitmap");
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// MobclickAgent 页面统计代码
		MobclickAgent.onResume(activity);
	}

	protected void onPause() {
		super.onPause();
		// MobclickAgent 页面统计代码
		MobclickAgent.onPause(activity);
	}
	
}
