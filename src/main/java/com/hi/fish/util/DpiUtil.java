/*
 * Scales sizes designed for a 480-pixel-wide layout, or a 720-pixel-wide one for the top news
 * image, to the current display width. initWidthAndHeight stores a scaled width and height for the
 * getters. The static helpers each return one height rounded half up.
 */
package com.hi.fish.util;

import android.app.Activity;

import java.math.BigDecimal;

public class DpiUtil {
	// 允许图片或控件显示最大宽度
	private int width;
	// 允许图片或控件显示最大高度
	private int height;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 初始化图片或控件大小
	 * 
	 * @param activity
	 *            Context
	 * @param widthParam
	 *            在480分辨率下的宽度
	 * @param heightParam
	 *            在480分辨率下的高度
	 */
	public void initWidthAndHeight(Activity activity, int widthParam,
			int heightParam) {

		// scale is display width / 480, so on a 720-wide display widthParam 100 becomes 150. A
		// value of -1 keeps the full display width or height. The int cast truncates: 101 * 1.5 =
		// 151.5 gives 151.
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		int newWidth = w;
		int newHeight = h;

		float scale = (float) w / 480;

		if (widthParam != -1) {
			newWidth = (int) (widthParam * scale);
		}

		if (heightParam != -1) {
			newHeight = (int) (heightParam * scale);
		}

		this.setWidth(newWidth);
		this.setHeight(newHeight);
	}

	/** 计算xListView高度 */
	public static int getXListViewHeight(Activity activity) {

		// 屏幕宽度
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();

		// 放大系数
		float scale = (float) w / 480;

		// A fixed base of 90 units at 480 width: a 720-wide screen gives 1.5 * 90 = 135, rounded
		// half up by BigDecimal rather than truncated.
		float fHeight = scale * 90;

		// 四舍五入取整
		double dHeight = new BigDecimal(fHeight).setScale(0,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		return (int) dHeight;
	}

	/** 计算最顶层轮播新闻高度 */
	public static int getTopNewsWH(Activity activity) {

		// 屏幕宽度
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();

		// 放大系数
		float scale = (float) w / 720;

		// Based on a 720 width: a 1080-wide screen gives 1.5 * 400 = 600.
		float fHeight = scale * 400;

		// 四舍五入取整
		double dHeight = new BigDecimal(fHeight).setScale(0,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		return (int) dHeight;
	}

	/** 按屏幕宽度换算480分辨率下的高度 */
	public static int getHeightByTouch(Activity activity, int width) {

		// 屏幕宽度
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();

		// 放大系数
		float scale = (float) w / 480;

		// Same scaling with a caller-given base: width 200 on a 720-wide screen gives 300.
		float fHeight = scale * width;

		// 四舍五入取整
		double dHeight = new BigDecimal(fHeight).setScale(0,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		return (int) dHeight;
	}

	/** 计算新闻上的图片高度 */
	public static int getHeightByNews(Activity activity, int width, int height) {

		// 屏幕宽度
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();

		// 放大系数
		double scale = (double) width / w;

		// Keeps the image's aspect ratio when its width is stretched to the screen: width 600,
		// height 300 on a 1080-wide screen gives scale 0.556 and height 540. A width of 0 gives an
		// infinite value, which the BigDecimal constructor rejects with NumberFormatException.
		double fHeight = height / scale;

		// 四舍五入取整
		double dHeight = new BigDecimal(fHeight).setScale(0,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		return (int) dHeight;
	}

}
