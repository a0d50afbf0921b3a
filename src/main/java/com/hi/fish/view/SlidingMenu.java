package com.hi.fish.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Three panels: the left and right menus lie under the center view, which slides aside to show one
 * of them, by a title button (showLeftView / showRightView) or a horizontal drag.
 */
public class SlidingMenu extends RelativeLayout {

	private View leftView;
	private View rightView;
	private View centerView;
	private boolean hasClickLeft;
	private boolean hasClickRight;
	private boolean canSlidingLeft = true;
	private boolean canSlidingRight = true;
	private float downX;
	private float downY;
	private int touchSlop;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 菜单宽度：屏幕宽度的四分之三 */
	private int menuWidth() {
		return getResources().getDisplayMetrics().widthPixels * 3 / 4;
	}

	public void setLeftView(View view) {
		leftView = addMenu(view, ALIGN_PARENT_LEFT);
	}

	public void setRightView(View view) {
		rightView = addMenu(view, ALIGN_PARENT_RIGHT);
	}

	/** A menu lies hidden on its side, under the center view added after it. */
	private View addMenu(View view, int side) {
		LayoutParams params = new LayoutParams(menuWidth(), LayoutParams.MATCH_PARENT);
		params.addRule(side);
		addView(view, params);
		view.setVisibility(View.INVISIBLE);
		return view;
	}

	public void setCenterView(View view) {
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		centerView = view;
	}

	/** 打开或关闭左侧菜单 */
	public void showLeftView() {
		slide(hasClickLeft ? 0 : 1);
	}

	/** 打开或关闭右侧菜单 */
	public void showRightView() {
		slide(hasClickRight ? 0 : -1);
	}

	/** side: 1 shows the left menu, -1 the right one, 0 neither */
	private void slide(int side) {
		hasClickLeft = side > 0;
		hasClickRight = side < 0;
		leftView.setVisibility(hasClickLeft ? View.VISIBLE : View.INVISIBLE);
		rightView.setVisibility(hasClickRight ? View.VISIBLE : View.INVISIBLE);
		centerView.animate().translationX(side * menuWidth()).setDuration(200).start();
	}

	public void setCanSliding(boolean left, boolean right) {
		canSlidingLeft = left;
		canSlidingRight = right;
	}

	public boolean getHasClickLeft() {
		return hasClickLeft;
	}

	public boolean getHasClickRight() {
		return hasClickRight;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = event.getX() - downX;
			if (Math.abs(dx) > touchSlop * 3 && Math.abs(dx) > Math.abs(event.getY() - downY) * 2) {
				return dragTo(dx);
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	/** A drag to the right opens the left menu or closes the right one, and the other way round. */
	private boolean dragTo(float dx) {
		if (dx > 0 && (hasClickRight || (!hasClickLeft && canSlidingLeft))) {
			slide(hasClickRight ? 0 : 1);
			return true;
		}
		if (dx < 0 && (hasClickLeft || (!hasClickRight && canSlidingRight))) {
			slide(hasClickLeft ? 0 : -1);
			return true;
		}
		return false;
	}
}
