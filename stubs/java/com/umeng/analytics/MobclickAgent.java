package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK, which is not served here: the app only reports page
 * sessions through it, so each call just logs the page it was given.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
		android.util.Log.d("MobclickAgent", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		android.util.Log.d("MobclickAgent", "onPause " + context.getClass().getSimpleName());
	}
}
