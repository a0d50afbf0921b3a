/*
 * Robolectric tests for the event screens, driven as a user would drive them. Each test launches
 * the app and opens the event list from the main screen. It then pages, filters by place,
 * publishes, joins, follows, collects or comments, and checks labels, toasts and started intents.
 * openEvents, row, openEvent and rowOf are shared steps, and openEvents must run before any helper
 * that reads the list.
 */
package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hi.fish.activity.FishEventCommentActivity;
import com.hi.fish.activity.FishEventDetailActivity;
import com.hi.fish.activity.FishEventJoinUserActivity;
import com.hi.fish.activity.FishEventSendActivity;
import com.hi.fish.activity.FishMyEventActivity;
import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;
import com.hi.fish.activity.UserDetailShowActivity;
import com.hi.fish.activity.UserLoginActivity;
import com.hi.fish.activity.UserUpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventTest extends AppTestCase {

	/**
	 * Switches the center of the main screen to the event list. It returns the list only once the
	 * header reads 活动 and an adapter is set, because before that getAdapter may still be null and
	 * every row lookup would fail.
	 */
	static ListView openEvents(MainActivity main) {
		click(main.findViewById(android.R.id.content), R.id.huodongLinearLayout);
		waitUntil(() -> "活动".equals(text(main.findViewById(R.id.center_frame), R.id.cityTextView))
				&& ((ListView) main.findViewById(R.id.listView)).getAdapter() != null);
		return (ListView) main.findViewById(R.id.listView);
	}

	/**
	 * Builds a fresh row view with a null convertView, so the title belongs to that position's
	 * item whatever rows the ListView has on screen.
	 */
	static String row(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.titleTextView);
	}

	/** Opens the event of the given list row and waits until its page is filled. */
	static FishEventDetailActivity openEvent(MainActivity main, ListView list, int position) {
		clickRow(list, position);
		FishEventDetailActivity detail = next(main, FishEventDetailActivity.class);
		// The page's body is read only once allLinearLayout is visible, the point the tests treat
		// as the event's data having been filled in.
		waitUntil(() -> detail.findViewById(R.id.allLinearLayout).getVisibility() == View.VISIBLE);
		return detail;
	}

	/**
	 * Searches only positions 2 through count − 2, so position 0, position 1 and the last position
	 * never match; with 5 positions it checks 2 and 3. It returns -1 when nothing matches, which
	 * is why callers test for a result above 0.
	 */
	static int rowOf(ListView list, String title) {
		for (int i = 2; i < list.getAdapter().getCount() - 1; i++) {
			if (title.equals(row(list, i))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void listPagesAndFiltersByPlace() {
		MainActivity main = launch();
		ListView list = openEvents(main);
		assertEquals("深圳湾夜钓", row(list, 1));
		assertEquals("海淀新手教学", row(list, 2));
		// The count before the footer click is kept so the wait can tell when the next page has
		// been appended.
		int rows = list.getAdapter().getCount();
		click(main.findViewById(android.R.id.content), R.id.xlistview_footer_content);
		waitUntil(() -> list.getAdapter().getCount() > rows);
		assertTrue(rowOf(list, "青岛冬季海钓大赛") > 0);

		click(main.findViewById(android.R.id.content), R.id.huodongchoseLinearLayout);
		pickPlace("山东", "全省");
		// A whole-province pick reloads the list to 5 positions, and the city pick below narrows
		// it to 4.
		waitUntil(() -> list.getAdapter().getCount() == 5 && "烟台路亚交流".equals(row(list, 2)));
		assertEquals("青岛冬季海钓大赛", row(list, 3));
		// Row 3 is built with its images and then handed back as convertView for row 2; the
		// adapter must clear the old images on reuse, or row 2 would show row 3's pictures.
		View recycled = list.getAdapter().getView(3, null, list);
		assertTrue(((LinearLayout) recycled.findViewById(R.id.imageLinearLayout)).getChildCount() > 0);
		list.getAdapter().getView(2, recycled, list);
		assertEquals(0, ((LinearLayout) recycled.findViewById(R.id.imageLinearLayout)).getChildCount());
		assertEquals("山东", text(main.findViewById(R.id.center_frame), R.id.cityTextView));

		click(main.findViewById(android.R.id.content), R.id.huodongchoseLinearLayout);
		pickPlace("山东", "烟台");
		waitUntil(() -> list.getAdapter().getCount() == 4 && "烟台路亚交流".equals(row(list, 2)));

		// The detail activity receives the event id as a string extra named id.
		assertEquals("4", openEvent(main, list, 2).getIntent().getStringExtra("id"));
	}

	/**
	 * A first load with no active network leaves only 2 positions, and a place refresh after the
	 * network returns must fill the list again.
	 */
	@Test
	public void aRefreshAfterAFailedFirstLoadShowsTheTopEvents() {
		MainActivity main = launch();
		ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// The original NetworkInfo is kept so it can be restored; setting null makes the app see
		// no active network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ListView list = openEvents(main);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		click(main.findViewById(android.R.id.content), R.id.huodongchoseLinearLayout);
		pickPlace("山东", "全省");
		waitUntil(() -> list.getAdapter().getCount() == 5);
		// Position 1 is expected to hold the same title as in the unfiltered list even under a
		// province filter, unlike positions 2 and on.
		assertEquals("深圳湾夜钓", row(list, 1));
	}

	/**
	 * Walks the publish gate in order: with no account there is a login prompt, a non-member
	 * account gets a toast and the profile-update screen, and only the member account reaches the
	 * form.
	 */
	@Test
	public void publishingNeedsAVipAndAFullFormThenShowsUnderMyEvents() {
		MainActivity main = launch();
		openEvents(main);
		View center = main.findViewById(R.id.center_frame);
		click(center, R.id.userImageButton);
		assertEquals("您尚未登录，是否登录？", text(dialogWith(R.id.button_enter).findViewById(R.id.messageTextView), R.id.messageTextView));
		dialogWith(R.id.button_enter).findViewById(R.id.button_enter).performClick();
		assertEquals(UserLoginActivity.class.getName(), started(main).getComponent().getClassName());
		logIn(main, "xiaoming", "123456");
		click(center, R.id.userImageButton);
		waitForToast("您好！Hi钓会员才能发布活动");
		assertEquals(UserUpdateActivity.class.getName(), started(main).getComponent().getClassName());
		// Logging out from the right panel clears the first account before the member account
		// signs in.
		click(main.findViewById(R.id.right_frame), R.id.exitLinearLayout);
		logIn(main, "laowang", "123456");

		click(center, R.id.userImageButton);
		FishEventSendActivity send = next(main, FishEventSendActivity.class);
		View form = send.findViewById(android.R.id.content);
		// Each send press shows one toast for the first failing check, in a fixed order: title,
		// start date, end not before start, then city.
		click(form, R.id.sendButton);
		waitForToast("请填写标题");
		((EditText) send.findViewById(R.id.titleEditText)).setText("崂山矶钓");
		((EditText) send.findViewById(R.id.contentEditText)).setText("周六早上集合");
		click(form, R.id.sendButton);
		waitForToast("请选择开始时间");
		pickDate(form, R.id.startDateButton, 2031, 4, 2);
		// Start day 2 with end day 1 triggers the ordering toast, and moving the end to day 3 lets
		// that check pass.
		pickDate(form, R.id.endDateButton, 2031, 4, 1);
		click(form, R.id.sendButton);
		waitForToast("结束时间必须大于等于开始时间");
		pickDate(form, R.id.endDateButton, 2031, 4, 3);
		click(form, R.id.sendButton);
		waitForToast("请选择城市");
		click(form, R.id.cityTextView);
		pickPlace("山东", "青岛");
		waitUntil(() -> "山东-青岛".equals(text(form, R.id.cityTextView)));
		click(form, R.id.sendButton);
		waitForToast("发布成功！我们的管理人员将尽快对您的活动进行审核");
		// A successful send finishes the form activity.
		assertTrue(send.isFinishing());

		main.showRight();
		click(main.findViewById(R.id.right_frame), R.id.huodong_LinearLayout);
		FishMyEventActivity mine = next(main, FishMyEventActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("崂山矶钓", text(newest, R.id.titleTextView));
		// The new event sits at row 1 in the pending state, and its 04月 label comes from the
		// one-based month 4 given to pickDate.
		assertEquals("审核中", text(newest, R.id.stateTextView));
		assertEquals("04月", text(newest, R.id.monthTextView));
		clickRow(list, 1);
		assertEquals(FishEventDetailActivity.class.getName(), started(mine).getComponent().getClassName());
	}

	/**
	 * Delivers a date straight to the picker dialog's listener instead of turning its wheels. The
	 * month argument is one-based, so 4 reaches onDateSet as 3, matching DatePicker's zero-based
	 * months. The dialog is then dismissed, followed by a waitUntil whose condition holds at once.
	 */
	static void pickDate(View form, int button, int year, int month, int day) {
		click(form, button);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), year, month - 1, day);
		picker.dismiss();
		waitUntil(() -> true);
	}

	@Test
	public void detailShowsTheEventAndTakesJoinFollowAndCollect() {
		MainActivity main = launch();
		ListView list = openEvents(main);
		// Row 1 is an ended event, and its page hides the join button.
		FishEventDetailActivity ended = openEvent(main, list, 1);
		assertEquals("已结束", text(ended.findViewById(android.R.id.content), R.id.stateTextView));
		assertEquals(View.GONE, ended.findViewById(R.id.joinButton).getVisibility());

		click(main.findViewById(android.R.id.content), R.id.xlistview_footer_content);
		waitUntil(() -> rowOf(list, "青岛冬季海钓大赛") > 0);
		// The open event is found by title on the second page, because its position depends on
		// paging.
		FishEventDetailActivity detail = openEvent(main, list, rowOf(list, "青岛冬季海钓大赛"));
		View root = detail.findViewById(android.R.id.content);
		assertEquals("报名中", text(root, R.id.stateTextView));
		assertEquals("01月", text(root, R.id.monthTextView));
		assertEquals("10", text(root, R.id.dayTextView));
		assertEquals("2030-01-12", text(root, R.id.endDateTextView));
		assertEquals("老王", text(root, R.id.userTextView));
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.imageLinearLayout)).getChildCount());
		assertTrue(((LinearLayout) detail.findViewById(R.id.contentLinearLayout)).getChildAt(1) instanceof ImageView);

		// Following counts once: the first press adds 1 and toasts success, and the second toasts
		// that it was already followed and leaves the count at the start plus 1.
		int follows = Integer.parseInt(text(root, R.id.assist2TextView));
		click(root, R.id.assistButton);
		waitForToast("关注成功");
		click(root, R.id.assistButton);
		waitForToast("已关注过");
		assertEquals(String.valueOf(follows + 1), text(root, R.id.assist2TextView));

		// Joining needs an account; after login the join succeeds, the button hides and the
		// participant label reads 3.
		click(root, R.id.joinButton);
		dialogWith(R.id.button_enter).findViewById(R.id.button_enter).performClick();
		logIn(next(detail, UserLoginActivity.class), "xiaoming", "123456");
		click(root, R.id.joinButton);
		waitForToast("参与成功");
		assertEquals(View.GONE, detail.findViewById(R.id.joinButton).getVisibility());
		assertEquals("已参加 3 人", text(root, R.id.joinCountTextView));

		click(root, R.id.collectLinearLayout);
		waitForToast("收藏成功");
		String collects = text(root, R.id.collectTextView);
		// A second collect press brings no new toast text and leaves the count unchanged.
		click(root, R.id.collectLinearLayout);
		settle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(collects, text(root, R.id.collectTextView));
		// A fresh page for the same event must show the stored join and collect state, and one
		// more image than before the join.
		FishEventDetailActivity again = openEvent(main, list, rowOf(list, "青岛冬季海钓大赛"));
		assertEquals(View.GONE, again.findViewById(R.id.joinButton).getVisibility());
		assertTrue(again.findViewById(R.id.collectLinearLayout).isSelected());
		assertEquals(3, ((LinearLayout) again.findViewById(R.id.imageLinearLayout)).getChildCount());
	}

	@Test
	public void commentsListOpenProfilesAndTakeANewComment() {
		MainActivity main = launch();
		logIn(main, "xiaohong", "123456");
		ListView events = openEvents(main);
		click(main.findViewById(android.R.id.content), R.id.xlistview_footer_content);
		waitUntil(() -> rowOf(events, "青岛冬季海钓大赛") > 0);
		FishEventDetailActivity detail = openEvent(main, events, rowOf(events, "青岛冬季海钓大赛"));
		click(detail.findViewById(android.R.id.content), R.id.commentLinearLayout);
		FishEventCommentActivity comments = next(detail, FishEventCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
		// The second-to-last position is read because, as in rowOf, the last position is left out.
		assertEquals("我要参加", text(list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list), R.id.contentTextView));
		clickRow(list, 1);
		assertEquals("3", next(comments, UserDetailShowActivity.class).getIntent().getStringExtra("userId"));

		((EditText) comments.findViewById(R.id.sendEditText)).setText("带上海竿");
		click(comments.findViewById(android.R.id.content), R.id.sendButton);
		waitForToast("评论成功");
		// The new comment heads the list at row 1 under the signed-in account's display name.
		waitUntil(() -> "带上海竿".equals(text(list.getAdapter().getView(1, null, list), R.id.contentTextView)));
		assertEquals("小红", text(list.getAdapter().getView(1, null, list), R.id.nameTextView));
	}

	@Test
	public void participantsAreListedAndOpenTheirProfiles() {
		MainActivity main = launch();
		ListView events = openEvents(main);
		click(main.findViewById(android.R.id.content), R.id.xlistview_footer_content);
		waitUntil(() -> rowOf(events, "青岛冬季海钓大赛") > 0);
		FishEventDetailActivity detail = openEvent(main, events, rowOf(events, "青岛冬季海钓大赛"));
		click(detail.findViewById(android.R.id.content), R.id.moreButton);
		Intent intent = started(detail);
		assertEquals("1", intent.getStringExtra("eventId"));
		// started returns an Intent, not an activity, so the participants screen is built from
		// that intent to receive its eventId extra.
		FishEventJoinUserActivity joins = Robolectric.buildActivity(FishEventJoinUserActivity.class, intent).setup().get();
		ListView list = (ListView) joins.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
		assertEquals("老王", text(list.getAdapter().getView(1, null, list), R.id.nameTextView));
		assertEquals("山东-青岛", text(list.getAdapter().getView(1, null, list), R.id.cityTextView));
		clickRow(list, 2);
		assertEquals("3", next(joins, UserDetailShowActivity.class).getIntent().getStringExtra("userId"));
	}
}
