/*
 * Small stream, file and exit helpers. Two matching pairs of methods read a whole InputStream into
 * bytes or into a decoded string. One method writes text to a log file, and one handles exiting on
 * two presses of back, using a static flag that a timer resets.
 */
package com.hi.fish.util;

import android.app.Activity;
import android.widget.Toast;

import com.hi.fish.activity.CustomApplication;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class IOUtil {

	/**
	 * Shared by all calls; true only during the 2000 ms window after a first press.
	 */
	private static Boolean isExit = false;
	
	/** 输入流转换字符串 */
	public static String inputStreamToString(InputStream iStream, String encode)
			throws Exception {

		// Decodes with the named charset and turns each CR and each LF into a space, so "a\r\nb"
		// becomes "a  b" with two spaces.
		byte[] data = inputStreamToByte(iStream);
		return new String(data, encode).replaceAll("\\r", " ").replaceAll(
				"\\n", " ");
	}

	/** 输入流转byte数组 */
	public static byte[] inputStreamToByte(InputStream iStream) throws Exception {
		// Copies in 1024-byte chunks until read returns -1, then closes the caller's stream, which
		// cannot be read again.
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = iStream.read(buffer)) != -1) {
			bStream.write(buffer, 0, len);
		}

		byte[] data = bStream.toByteArray();
		bStream.flush();
		bStream.close();
		iStream.close();
		return data;
	}

	public static String readAsString(InputStream is, String encode)
			throws Exception {

		// Gives the same result as inputStreamToString and also closes the stream.
		byte[] data = readAsBytes(is);
		String result = new String(data, encode);
		// 替换掉结果中的换行与回车
		result = result.replaceAll("\\r", " ");
		result = result.replaceAll("\\n", " ");
		return result;
	}

	public static byte[] readAsBytes(InputStream is) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		byte[] data = baos.toByteArray();
		baos.close();
		is.close();
		return data;
	}

	public static void writeAsFile(String filePath, String content) {
		try {
			// Always writes content to log.txt under filePath. FileWriter overwrites any earlier
			// content.
			File f = new File(filePath + "/log.txt");
			// The existence check only prints a message; any exception here or while writing is
			// printed and not rethrown.
			if (f.exists()) {
				System.out.print("文件存在");
			} else {
				System.out.print("文件不存在");
				f.createNewFile();
			}

			try (BufferedWriter output = new BufferedWriter(new FileWriter(f))) {
				output.write(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 监听返回键2次点击事件 */
	public static void exitBy2Click(Activity context) {
		// The first press arms the flag and shows a toast. A second press within 2000 ms calls the
		// application's exit(); otherwise the timer clears the flag and the next press starts
		// over.
		if (!isExit) {
			isExit = true; // 准备退出
			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			// 退出应用
			CustomApplication application = (CustomApplication) context
					.getApplication();
			application.exit();
		}
	}
}
