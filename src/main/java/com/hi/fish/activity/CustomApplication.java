/*
 * Keeps, for the whole process, the screens that registered through addActivity so that exit can
 * finish them together. It also holds the logged-in user's fields, which stay null until
 * setUserMap is given a map.
 */
package com.hi.fish.activity;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用程序：保存打开的界面和登录用户信息
 */
public class CustomApplication extends Application {

	private List<Activity> activityList = new ArrayList<Activity>();

	/** 登录用户信息，未登录时为null */
	private volatile Map<String, String> userMap;

	public void addActivity(Activity activity) {
		// The contains check keeps each screen in the list once, so exit finishes it only once
		// even if it registers twice.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/** 退出应用：关闭所有界面 */
	public void exit() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
