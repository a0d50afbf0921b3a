package com.umeng.common;

/**
 * Stand-in for the Umeng SDK's log helper, which is not served here: it hands the error on to
 * Android's own log.
 */
public class Log {

	public static void e(String tag, String msg, Exception e) {
		android.util.Log.e(tag, msg, e);
	}
}
