/*
 * Robolectric tests for the tool screens and the right panel's entries. They cover weather with
 * place choice and its poster, search over news and events, and the shop directory with its
 * browser fallback. They also cover about and feedback, the update prompt and download, the saved
 * welcome poster, the signed-in user's collects and comments, and sharing. center, list and
 * rowView read the current center fragment, and updateDialog waits for the version prompt.
 */
package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.hi.fish.activity.DownloadActivity;
import com.hi.fish.activity.FishAboutActivity;
import com.hi.fish.activity.FishEventDetailActivity;
import com.hi.fish.activity.FishMyCollectActivity;
import com.hi.fish.activity.FishMyCommentActivity;
import com.hi.fish.activity.FishNewsDetailActivity;
import com.hi.fish.activity.FishPosterDetailActivity;
import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;
import com.hi.fish.activity.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class ToolsTest extends AppTestCase {

	/**
	 * Looks inside center_frame, so the list and labels found belong to the current center
	 * fragment and not to a side panel.
	 */
	static View center(MainActivity main) {
		return main.findViewById(R.id.center_frame);
	}

	static ListView list(MainActivity main) {
		return (ListView) center(main).findViewById(R.id.listView);
	}

	static View rowView(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Waits until the most recent AlertDialog is showing with the update message, then returns it;
	 * a dismissed dialog or one with another message keeps the wait going.
	 */
	static AlertDialog updateDialog() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "发现最新的版本，是否更新?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void weatherOfAChosenPlaceAndItsPoster() {
		MainActivity main = launch();
		click(main.findViewById(android.R.id.content), R.id.tianqiLinearLayout);
		// The weather screen opens on a default province. Picking a place retitles it to the
		// district and shows the sea image row, and the poster opens a page whose body has 3
		// children.
		waitUntil(() -> center(main).findViewById(R.id.tempTextView) != null && "广东".equals(text(center(main), R.id.cityTextView)));
		assertEquals("7℃~14℃", text(center(main), R.id.tempTextView));
		assertEquals("风向：东南", text(center(main), R.id.windDirectionTextView));
		assertEquals("明天", text(center(main), R.id.week2TextView));

		click(center(main), R.id.weatherchoseLinearLayout);
		pickPlace("北京", "朝阳区");
		waitUntil(() -> "朝阳区".equals(text(center(main), R.id.weatherTitleTextView)));
		assertEquals(View.VISIBLE, center(main).findViewById(R.id.seaImageLinearLayout).getVisibility());
		click(center(main), R.id.posterImageView);
		FishPosterDetailActivity poster = next(main, FishPosterDetailActivity.class);
		waitUntil(() -> "冬季海钓节".equals(text(poster.findViewById(android.R.id.content), R.id.titleTextView)));
		assertEquals(3, ((LinearLayout) poster.findViewById(R.id.contentLinearLayout)).getChildCount());
	}

	@Test
	public void searchNeedsAKeyAndFindsNewsOrEvents() {
		MainActivity main = launch();
		click(main.findViewById(android.R.id.content), R.id.shousuoLinearLayout);
		waitUntil(() -> center(main).findViewById(R.id.searchButton) != null);
		click(center(main), R.id.searchButton);
		waitForToast("请填写关键词");
		((EditText) center(main).findViewById(R.id.keyEditText)).setText("资讯7");
		click(center(main), R.id.searchButton);
		// The news search returns 3 positions with the match at row 1, which opens news detail
		// with id 107.
		waitUntil(() -> list(main).getAdapter().getCount() == 3 && "海钓资讯7".equals(text(rowView(list(main), 1), R.id.titleTextView)));
		clickRow(list(main), 1);
		Intent news = started(main);
		assertEquals(FishNewsDetailActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("107", news.getStringExtra("id"));

		click(center(main), R.id.siftLinearLayout);
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.hButton);
		clickRow(list(main), 1);
		assertEquals(FishNewsDetailActivity.class.getName(), started(main).getComponent().getClassName());
		((EditText) center(main).findViewById(R.id.keyEditText)).setText("海");
		click(center(main), R.id.searchButton);
		// After hButton in the filter popup and a broader key, 4 positions come back with an event
		// at row 2, which opens event detail.
		waitUntil(() -> list(main).getAdapter().getCount() == 4 && "青岛冬季海钓大赛".equals(text(rowView(list(main), 2), R.id.titleTextView)));
		// Reusing an event row's view for another row must clear its images, as in the event list.
		View recycled = rowView(list(main), 2);
		assertTrue(((LinearLayout) recycled.findViewById(R.id.imageLinearLayout)).getChildCount() > 0);
		list(main).getAdapter().getView(1, recycled, list(main));
		assertEquals(0, ((LinearLayout) recycled.findViewById(R.id.imageLinearLayout)).getChildCount());
		clickRow(list(main), 2);
		assertEquals(FishEventDetailActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void directoryListsShopsByKeywordAndOpensTheirAddress() {
		MainActivity main = launch();
		click(main.findViewById(android.R.id.content), R.id.wangpuLinearLayout);
		// The directory starts with 7 positions and reaches 9 after the footer; row 7 opens a view
		// intent for the shop's page.
		waitUntil(() -> list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() == 7);
		assertEquals("渔具店1", text(rowView(list(main), 1), R.id.titleTextView));
		click(center(main), R.id.xlistview_footer_content);
		waitUntil(() -> list(main).getAdapter().getCount() == 9);
		clickRow(list(main), 7);
		Intent browser = started(main);
		assertEquals(Uri.parse("http://127.0.0.1:18080/fish/shop7"), browser.getData());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());

		// With activity checking on, only intents that resolve may start. Once a viewer is
		// registered for the shop URI, the second click records the same data with no component,
		// left for the system to resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo anyBrowser = new ResolveInfo();
		anyBrowser.activityInfo = new ActivityInfo();
		anyBrowser.activityInfo.packageName = "org.example.browser";
		anyBrowser.activityInfo.name = "org.example.browser.Browse";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, browser.getData()), anyBrowser);
		clickRow(list(main), 7);
		Intent chosen = started(main);
		assertEquals(browser.getData(), chosen.getData());
		assertEquals(null, chosen.getComponent());
	}

	@Test
	public void aboutPanesAndFeedback() {
		MainActivity main = launch();
		click(main.findViewById(R.id.right_frame), R.id.guanyuLinearLayout);
		FishAboutActivity about = next(main, FishAboutActivity.class);
		View root = about.findViewById(android.R.id.content);
		// The contact button swaps the about pane for the contact pane. Empty feedback is refused,
		// a successful send clears the field, and with no active network the version check reports
		// failure.
		click(root, R.id.button_contact);
		assertEquals(View.VISIBLE, about.findViewById(R.id.LinearLayout_contact).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.LinearLayout_about).getVisibility());
		click(root, R.id.button_feedback);
		click(root, R.id.sendButton);
		waitForToast("请填写反馈信息，谢谢您的支持啊！");
		((EditText) about.findViewById(R.id.contentEditText)).setText("希望增加潮汐预报");
		click(root, R.id.sendButton);
		waitForToast("提交成功");
		assertEquals("", ((EditText) about.findViewById(R.id.contentEditText)).getText().toString());

		shadowOf(about.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(root, R.id.button_updata);
		waitForToast("检查版本失败");
	}

	@Test
	public void updateDialogDownloadsTheNewApkOrCloses() {
		MainActivity main = launch();
		// Accepting the prompt that appears on launch starts DownloadActivity with the APK URL.
		// That activity starts an install intent of the APK MIME type once the bar is full and the
		// label reads 100%.
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DownloadActivity download = next(main, DownloadActivity.class);
		assertEquals("http://127.0.0.1:18080/fish/apk/fish.apk", download.getIntent().getStringExtra("apkUrl"));
		Intent install = started(download);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file only has to exceed 2000 bytes; its content is not checked.
		assertTrue(new File(install.getData().getPath()).length() > 2000);
		assertEquals(((ProgressBar) download.findViewById(R.id.downloadbar)).getMax(),
				((ProgressBar) download.findViewById(R.id.downloadbar)).getProgress());
		assertEquals("100%", text(download.findViewById(android.R.id.content), R.id.result));

		// The same prompt, reached again from the about page, must close on the negative button.
		click(main.findViewById(R.id.right_frame), R.id.guanyuLinearLayout);
		FishAboutActivity about = next(main, FishAboutActivity.class);
		click(about.findViewById(android.R.id.content), R.id.button_updata);
		AlertDialog dialog = updateDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void welcomePosterIsSavedAndShownOnALaterStart() {
		// After two launches the poster file is waited for on external storage, and a new welcome
		// screen must show it as a bitmap background.
		launch();
		launch();
		File poster = new File(Environment.getExternalStorageDirectory(), ".fish/welcome/1_welcome1.png");
		waitUntil(poster::exists);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(welcome.findViewById(R.id.linshang_welcome).getBackground() instanceof BitmapDrawable);
	}

	/** Logged in as laowang, one of the right panel's own lists, with its first rows loaded. */
	static <T extends Activity> T openMine(int entry, Class<T> type) {
		MainActivity main = launch();
		logIn(main, "laowang", "123456");
		click(main.findViewById(R.id.right_frame), entry);
		T mine = next(main, type);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
		return mine;
	}

	@Test
	public void myCollectsByCategoryOpenTheirNewsOrEvent() {
		FishMyCollectActivity collects = openMine(R.id.shouchang_LinearLayout, FishMyCollectActivity.class);
		ListView list = (ListView) collects.findViewById(R.id.listView);
		assertEquals("海钓资讯1", text(rowView(list, 1), R.id.titleTextView));
		// The collects list starts with 7 positions and gains one on the next page, and row 1
		// opens news 101.
		assertEquals(7, list.getAdapter().getCount());
		click(collects.findViewById(android.R.id.content), R.id.xlistview_footer_content);
		waitUntil(() -> list.getAdapter().getCount() == 8);
		assertEquals("海钓资讯2", text(rowView(list, 6), R.id.titleTextView));
		clickRow(list, 1);
		assertEquals("101", started(collects).getStringExtra("id"));

		// categoryButton4 switches to collected events: 4 positions, the image-clearing check on a
		// reused row, and row 1 opening event 1.
		click(collects.findViewById(android.R.id.content), R.id.categoryButton4);
		waitUntil(() -> list.getAdapter().getCount() == 4 && "青岛冬季海钓大赛".equals(text(rowView(list, 1), R.id.titleTextView)));
		View recycled = rowView(list, 1);
		assertTrue(((LinearLayout) recycled.findViewById(R.id.imageLinearLayout)).getChildCount() > 0);
		list.getAdapter().getView(2, recycled, list);
		assertEquals(0, ((LinearLayout) recycled.findViewById(R.id.imageLinearLayout)).getChildCount());
		clickRow(list, 1);
		Intent event = started(collects);
		assertEquals(FishEventDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("1", event.getStringExtra("id"));
	}

	@Test
	public void myCommentsOpenTheirNews() {
		FishMyCommentActivity comments = openMine(R.id.pinglun_LinearLayout, FishMyCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listView);
		// Each row shows the prefixed comment text, with the news title in nameTextView, and
		// opening it passes both the news id and its category id.
		assertEquals("评论：这个渔汛消息很及时", text(rowView(list, 1), R.id.contentTextView));
		assertEquals("海钓资讯1", text(rowView(list, 1), R.id.nameTextView));
		clickRow(list, 1);
		Intent news = started(comments);
		assertEquals("101", news.getStringExtra("id"));
		assertEquals("4", news.getStringExtra("newsCategoryId"));
	}

	@Test
	public void shareSendsTheAppTextToTheChosenApp() throws Exception {
		// A plain-text ACTION_SEND activity is registered first, so the share dialog has exactly
		// one app to list.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, filter);

		MainActivity main = launch();
		click(main.findViewById(R.id.right_frame), R.id.fenxiangLinearLayout);
		ListView apps = (ListView) dialogWith(R.id.share_list).findViewById(R.id.share_list);
		assertEquals(1, apps.getAdapter().getCount());
		clickRow(apps, 0);
		// Picking that app sends ACTION_SEND straight to its component, with text that starts with
		// the app's share message.
		Intent share = started(main);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(notes, share.getComponent());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("我正在使用Hi钓手机平台"));
	}
}
