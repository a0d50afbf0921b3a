/*
 * Robolectric tests for the news screens. They cover the section list with its carousel, the
 * sub-category buttons, pull-to-refresh and paging, and the side-menu flags, then the detail,
 * collect and comment pages. tap and pullDown feed synthetic MotionEvents into views so that touch
 * handling runs as it would for a finger. openFirstNews is the shared way into a detail page from
 * a freshly launched main screen.
 */
package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hi.fish.activity.FishNewsCommentActivity;
import com.hi.fish.activity.FishNewsDetailActivity;
import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;
import com.hi.fish.activity.UserDetailShowActivity;
import com.hi.fish.activity.UserLoginActivity;
import com.hi.fish.view.SlidingMenu;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTestCase {

	/** Title of the list row at the given position (0 is the refresh header, 1 the carousel). */
	static String row(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.titleTextView);
	}

	/**
	 * DOWN and UP share one timestamp and the point (10, 10) in the view's own coordinates, so the
	 * view sees a press with no movement; a waitUntil whose condition holds at once follows.
	 */
	static void tap(View view) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 10, 0));
		waitUntil(() -> true);
	}

	/** A finger pulls the list down from its first news row and lets go. */
	static void pullDown(ListView list) {
		// Starts 10 px inside the top of the third visible child and moves down in 20 px steps
		// before lifting at y = 700. For a top of 100, DOWN comes at 110, the moves at 130, 150, …
		// 690, and UP at 700. All events share one timestamp.
		long time = SystemClock.uptimeMillis();
		int top = list.getChildAt(2).getTop() + 10;
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, top, 0));
		for (int y = top + 20; y <= 700; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	static ListView newsList(MainActivity main) {
		return (ListView) main.findViewById(R.id.listView);
	}

	static FishNewsDetailActivity openFirstNews(MainActivity main) {
		// Position 1 opens the news with id 101, the one the detail and comment tests check.
		clickRow(newsList(main), 1);
		FishNewsDetailActivity detail = next(main, FishNewsDetailActivity.class);
		waitUntil(() -> detail.findViewById(R.id.allLinearLayout).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void sectionListSwitchesSubCategoriesPagesAndOpensDetail() {
		MainActivity main = launch();
		View root = main.findViewById(android.R.id.content);
		ListView list = newsList(main);
		assertEquals("海钓资讯1", row(list, 1));
		assertEquals("海钓资讯7", row(list, 2));
		assertEquals("台钓", text(root, R.id.categoryButton2));
		// The row's thumbnail is the server's small_ image (80 px wide), not the 64 px placeholder.
		waitUntil(() -> ((BitmapDrawable) ((ImageView) list.getAdapter().getView(2, null, list)
				.findViewById(R.id.picImageView)).getDrawable()).getBitmap().getWidth() == 80);
		View carousel = list.getAdapter().getView(1, null, list);
		// The carousel shows 2 marks, and the tap may land on either slide, so the started id may
		// be 101 or 108.
		assertEquals(2, ((LinearLayout) carousel.findViewById(R.id.markLinearLayout)).getChildCount());
		tap(carousel.findViewById(R.id.pager));
		assertTrue(started(main).getStringExtra("id").matches("101|108"));

		click(root, R.id.categoryButton2);
		waitUntil(() -> list.getAdapter().getCount() > 3 && "台钓资讯2".equals(row(list, 2)));

		click(root, R.id.categoryButton1);
		waitUntil(() -> "海钓资讯7".equals(row(list, 2)));
		// During the pull the header shows the loading hint. After a second of looper time it must
		// return to the idle hint, and the pull must not have been taken as a row click.
		pullDown(list);
		assertEquals("正在加载...", text(list, R.id.xlistview_header_hint_textview));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(main).getNextStartedActivity());
		waitUntil(() -> "下拉刷新".equals(text(list, R.id.xlistview_header_hint_textview)));
		int rows = list.getAdapter().getCount();
		click(root, R.id.xlistview_footer_content);
		waitUntil(() -> list.getAdapter().getCount() > rows);
		// After the footer load the last news row sits at count − 2, and the toast reports the
		// last page.
		assertEquals("海钓资讯1", row(list, list.getAdapter().getCount() - 2));
		waitForToast("这是最后一页");

		SlidingMenu menu = (SlidingMenu) main.findViewById(R.id.slidingMenu);
		// The left button sets the menu's left flag, and choosing zhuangbeiLinearLayout switches
		// the center to 装备 and clears that flag. The user button then sets the right flag.
		click(root, R.id.leftImageButton);
		assertTrue(menu.getHasClickLeft());
		click(root, R.id.zhuangbeiLinearLayout);
		waitUntil(() -> "装备".equals(text(main.findViewById(R.id.center_frame), R.id.titleTextView))
				&& newsList(main).getAdapter() != null);
		assertFalse(menu.getHasClickLeft());
		click(main.findViewById(R.id.center_frame), R.id.userImageButton);
		assertTrue(menu.getHasClickRight());

		clickRow(newsList(main), 2);
		Intent intent = started(main);
		assertEquals(FishNewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		// In this section row 2 passes both its own id and its category id as string extras.
		assertEquals("113", intent.getStringExtra("id"));
		assertEquals("9", intent.getStringExtra("newsCategoryId"));
	}

	@Test
	public void detailShowsTextAndImagesAndCountsPraiseOnce() {
		FishNewsDetailActivity detail = openFirstNews(launch());
		View root = detail.findViewById(android.R.id.content);
		assertEquals("海钓资讯1", text(root, R.id.titleTextView));
		assertEquals("来源：嗨钓鱼", text(root, R.id.sourceTextView));
		assertEquals("2014-05-01 08:00:00", text(root, R.id.createDateTextView));
		LinearLayout content = (LinearLayout) detail.findViewById(R.id.contentLinearLayout);
		assertEquals(3, content.getChildCount());
		assertTrue(content.getChildAt(1) instanceof ImageView);

		// The praise count rises by 1 on the first press only; the second press is checked after a
		// waitUntil that returns at once.
		int praised = Integer.parseInt(text(root, R.id.assistTextView));
		click(root, R.id.assistLinearLayout);
		waitForToast("关注成功");
		assertEquals(String.valueOf(praised + 1), text(root, R.id.assistTextView));
		click(root, R.id.assistLinearLayout);
		waitUntil(() -> true);
		assertEquals(String.valueOf(praised + 1), text(root, R.id.assistTextView));

		click(root, R.id.commentLinearLayout);
		assertEquals("101", started(detail).getStringExtra("newsId"));
	}

	/**
	 * Collecting asks for login first. After login the count rises once and a repeat press changes
	 * nothing. A new detail page for the same news then shows it selected with the same count.
	 */
	@Test
	public void collectAsksForLoginThenStoresAndShowsCollected() {
		MainActivity main = launch();
		FishNewsDetailActivity detail = openFirstNews(main);
		View root = detail.findViewById(android.R.id.content);
		click(root, R.id.collectLinearLayout);
		dialogWith(R.id.button_enter).findViewById(R.id.button_enter).performClick();
		logIn(next(detail, UserLoginActivity.class), "xiaohong", "123456");

		int collects = Integer.parseInt(text(root, R.id.collectTextView));
		click(root, R.id.collectLinearLayout);
		waitForToast("收藏成功");
		assertEquals(String.valueOf(collects + 1), text(root, R.id.collectTextView));
		click(root, R.id.collectLinearLayout);
		settle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(collects + 1), text(root, R.id.collectTextView));

		FishNewsDetailActivity again = openFirstNews(main);
		assertTrue(again.findViewById(R.id.collectLinearLayout).isSelected());
		assertEquals(String.valueOf(collects + 1), text(again.findViewById(android.R.id.content), R.id.collectTextView));
	}

	@Test
	public void commentsListOpenProfilesAndTakeANewCommentAfterLogin() {
		MainActivity main = launch();
		FishNewsDetailActivity detail = openFirstNews(main);
		click(detail.findViewById(android.R.id.content), R.id.commentLinearLayout);
		FishNewsCommentActivity comments = next(detail, FishNewsCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("周末去试试", text(list.getAdapter().getView(1, null, list), R.id.contentTextView));
		assertEquals("小红", text(list.getAdapter().getView(1, null, list), R.id.nameTextView));

		clickRow(list, 1);
		assertEquals("3", next(comments, UserDetailShowActivity.class).getIntent().getStringExtra("userId"));

		View root = comments.findViewById(android.R.id.content);
		// Sending without an account opens the login prompt. The login activity is built from the
		// started intent and signed in there, after which the same comment activity can send.
		click(root, R.id.sendButton);
		dialogWith(R.id.button_enter).findViewById(R.id.button_enter).performClick();
		Intent loginIntent = started(comments);
		logIn(Robolectric.buildActivity(UserLoginActivity.class, loginIntent).setup().get(), "xiaoming", "123456");

		((android.widget.EditText) comments.findViewById(R.id.sendEditText)).setText("明天一早出发");
		click(root, R.id.sendButton);
		waitForToast("评论成功");
		// The posted comment raises the count from 4 to 5 and appears at row 1 under the new
		// account's name.
		waitUntil(() -> list.getAdapter().getCount() == 5 && "明天一早出发".equals(text(list.getAdapter().getView(1, null, list), R.id.contentTextView)));
		assertEquals("小明", text(list.getAdapter().getView(1, null, list), R.id.nameTextView));
	}
}
