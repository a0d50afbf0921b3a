/*
 * Replaces ViewPager's private scroller, by reflection, with one that multiplies each scroll's
 * duration by a factor while keeping ViewPager's own interpolator. When the reflection fails,
 * scroller is left null and setScrollDurationFactor does nothing, so paging keeps its default
 * speed.
 */
package com.hi.fish.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change animation lasts setScrollDurationFactor times as long.
 */
public class CustomViewPager extends ViewPager {

	private ScaledScroller scroller;

	public CustomViewPager(Context context) {
		super(context);
		initScroller();
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	private void initScroller() {
		try {
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			scroller = new ScaledScroller(getContext(), (Interpolator) interpolator.get(null));
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			// From here on, ViewPager's smooth page changes start through this scroller, so the
			// factor applies to them.
			field.set(this, scroller);
		} catch (Exception e) {
			scroller = null;
		}
	}

	public void setScrollDurationFactor(double factor) {
		if (scroller != null) {
			scroller.factor = factor;
		}
	}

	private static class ScaledScroller extends Scroller {
		private double factor = 1;

		ScaledScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// A factor of 2, for example, turns a 250 ms page change into 500 ms. The product is
			// truncated to an int.
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
