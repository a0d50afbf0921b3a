/*
 * Robolectric tests of the account flows against the stub server: registration checks, login and
 * logout across a restart, viewing and editing the profile, head-image and membership uploads, and
 * other users' profiles reached from the mates list. Robolectric only records the intents a screen
 * starts, so each helper builds the next screen from that intent. Each helper also hands results
 * back by hand with receiveResult, in the order the real screens would. The expected names, cities
 * and counts are the stub server's data.
 */
package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.hi.fish.activity.CustomApplication;
import com.hi.fish.activity.FishMateActivity;
import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;
import com.hi.fish.activity.UserDetailActivity;
import com.hi.fish.activity.UserDetailShowActivity;
import com.hi.fish.activity.UserLoginActivity;
import com.hi.fish.activity.UserRegisterActivity;
import com.hi.fish.activity.UserUpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestCase {

	/**
	 * Sets the field's text directly, as the finished typing would leave it.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The right panel holds the head area and the menu entries the tests tap.
	 */
	static View right(MainActivity main) {
		return main.findViewById(R.id.right_frame);
	}

	/** Answers the app's 相册 / 拍照 dialog with the album and hands back a cropped picture. */
	static void pickPicture(Activity from) {
		// Item 0 of the latest alert dialog is the album choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = started(from);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A 100×100 bitmap comes back under the "data" extra, as the result of the content pick.
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2E8B57);
		shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picture));
	}

	/** Logs in from the right panel's head, then taps the head again: the user's own profile. */
	static UserDetailActivity openProfile(String username) {
		MainActivity main = launch();
		// Logs in through the right panel; the second tap on the head then opens the profile
		// instead of the login screen.
		logIn(main, username, "123456");
		click(right(main), R.id.headLinearLayout);
		return next(main, UserDetailActivity.class);
	}

	/** The profile's edit button, and the edit screen once it has loaded. */
	static UserUpdateActivity openEdit(UserDetailActivity detail) {
		click(detail.findViewById(android.R.id.content), R.id.editImageButton);
		// The edit screen is built by hand from the recorded intent. The wait lasts until the
		// submit button has a listener, because the screen hooks it up only after loading.
		UserUpdateActivity edit = Robolectric.buildActivity(UserUpdateActivity.class, started(detail)).setup().get();
		waitUntil(() -> edit.findViewById(R.id.submitImageButton).hasOnClickListeners());
		return edit;
	}

	@Test
	public void registerChecksItsFieldsRefusesATakenNameAndLogsIn() {
		MainActivity main = launch();
		click(right(main), R.id.headLinearLayout);
		Intent loginIntent = started(main);
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, loginIntent).setup().get();
		click(login.findViewById(android.R.id.content), R.id.registerButton);
		Intent registerIntent = started(login);
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class, registerIntent).setup().get();
		View form = register.findViewById(android.R.id.content);
		click(form, R.id.submitButton);
		waitForToast("请输入登录用户名");
		type(register, R.id.usernameEditText, "xiaoming");
		type(register, R.id.passwordEditText, "abc123");
		type(register, R.id.confirmEditText, "abc124");
		type(register, R.id.nameEditText, "阿强");
		click(form, R.id.submitButton);
		waitForToast("密码不一致");
		type(register, R.id.confirmEditText, "abc123");
		click(form, R.id.submitButton);
		waitForToast("用户名已存在");

		type(register, R.id.usernameEditText, "aqiang");
		click(form, R.id.submitButton);
		waitForToast("注册成功");
		waitUntil(register::isFinishing);
		// Results go back by hand, first from register to login, which then finishes, and then
		// from login to the main screen, which shows the new user.
		shadowOf(login).receiveResult(registerIntent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertEquals("阿强", text(right(main), R.id.headNameTextView));
		assertEquals("aqiang", ((CustomApplication) main.getApplication()).getUserMap().get("username"));
	}

	@Test
	public void loginShowsTheUserSurvivesARestartAndLogoutClearsIt() {
		MainActivity main = launch();
		click(right(main), R.id.headLinearLayout);
		UserLoginActivity login = next(main, UserLoginActivity.class);
		type(login, R.id.usernameEditText, "xiaohong");
		type(login, R.id.passwordEditText, "654321");
		click(login.findViewById(android.R.id.content), R.id.loginButton);
		waitForToast("密码错误");

		logIn(main, "xiaohong", "123456");
		assertEquals("小红", text(right(main), R.id.headNameTextView));
		assertEquals("25", text(right(main), R.id.headFishAgeTextView));
		assertEquals("北京-朝阳区", text(right(main), R.id.headCityTextView));
		assertEquals(View.VISIBLE, main.findViewById(R.id.diaolingLinearLayout).getVisibility());

		((CustomApplication) main.getApplication()).setUserMap(null);
		MainActivity restarted = launch();
		assertEquals("小红", text(right(restarted), R.id.headNameTextView));
		click(right(restarted), R.id.exitLinearLayout);
		assertEquals("登录账号", text(right(restarted), R.id.headNameTextView));
		assertEquals(View.GONE, restarted.findViewById(R.id.diaolingLinearLayout).getVisibility());
		// Logging out removes the username from the "user" preferences, not only from the screen.
		assertNull(restarted.getSharedPreferences("user", 0).getString("username", null));
		click(right(restarted), R.id.huodong_LinearLayout);
		// With nobody logged in, the huodong_LinearLayout entry leads to the login screen.
		assertEquals(UserLoginActivity.class.getName(), started(restarted).getComponent().getClassName());
	}

	@Test
	public void profileShowsTheUserAndEditingStoresIt() {
		UserDetailActivity detail = openProfile("xiaoming");
		View shown = detail.findViewById(android.R.id.content);
		// The profile loads from the server, so the test waits on one field before reading the
		// rest.
		waitUntil(() -> "xiaoming_wx".equals(text(shown, R.id.weixinTextView)));
		assertEquals("小明", text(shown, R.id.nameTextView));
		assertEquals("3", text(shown, R.id.fishAgeTextView));
		assertEquals("尚未认证", text(shown, R.id.vipTextView));

		UserUpdateActivity edit = openEdit(detail);
		View form = edit.findViewById(android.R.id.content);
		assertEquals("今天去钓鱼", ((EditText) edit.findViewById(R.id.moodEditText)).getText().toString());
		// An emptied fish age must be refused before anything is sent.
		type(edit, R.id.fishAgeEditText, "");
		click(form, R.id.submitImageButton);
		waitForToast("请填写钓龄");
		type(edit, R.id.fishAgeEditText, "4");
		type(edit, R.id.nameEditText, "明哥");
		// A mood with & and % checks that such characters come back from the server unchanged.
		type(edit, R.id.moodEditText, "钓鱼&露营 100%");
		type(edit, R.id.jobEditText, "渔具店主");
		click(form, R.id.cityLinearLayout);
		pickPlace("广东", "广州");
		click(form, R.id.submitImageButton);
		waitForToast("修改成功");
		waitUntil(edit::isFinishing);
		// The edit screen's intent stands for the request that started it. After the result, both
		// fish-age fields show the new value.
		shadowOf(detail).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		assertEquals("明哥", text(shown, R.id.nameTextView));
		assertEquals("广东-广州", text(shown, R.id.city2TextView));
		assertEquals("渔具店主", text(shown, R.id.jobTextView));
		assertEquals("4", text(shown, R.id.fishAge2TextView));
		assertEquals("4", text(shown, R.id.fishAgeTextView));
		assertEquals("钓鱼&露营 100%", text(shown, R.id.moodTextView));
	}

	@Test
	public void headImageFromTheAlbumIsUploadedAndStored() {
		MainActivity main = launch();
		logIn(main, "laowang", "123456");
		CustomApplication application = (CustomApplication) main.getApplication();
		// The path before the upload lets the test wait until the stored path changes.
		String before = application.getUserMap().get("userHeadPath");
		click(right(main), R.id.headImageView);
		pickPicture(main);
		waitForToast("上传头像成功");
		waitUntil(() -> !before.equals(application.getUserMap().get("userHeadPath")));
		// The new path ends in the suffix the stub server gives, and the head view now holds a
		// bitmap drawable.
		assertTrue(application.getUserMap().get("userHeadPath").endsWith("_2_fishhead.png"));
		assertTrue(((ImageView) main.findViewById(R.id.headImageView)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void vipApplicationUploadsThePictureAndShowsPending() {
		UserDetailActivity detail = openProfile("xiaohong");
		// Waiting until the status shows unverified makes the edit flow start from a user who has
		// not applied.
		waitUntil(() -> "尚未认证".equals(text(detail.findViewById(android.R.id.content), R.id.vipTextView)));
		UserUpdateActivity edit = openEdit(detail);
		click(edit.findViewById(android.R.id.content), R.id.vipLinearLayout);
		pickPicture(edit);
		waitForToast("恭喜您！会员申请信息提交成功！");
		waitUntil(edit::isFinishing);
		shadowOf(detail).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		// Once the edit screen's result is handed back, the profile shows the pending status.
		assertEquals("认证中", text(detail.findViewById(android.R.id.content), R.id.vipTextView));
	}

	/** 钓友匹配 from the right panel, with its first page of mates. */
	static FishMateActivity openMates(MainActivity main) {
		click(right(main), R.id.pipeiLinearLayout);
		FishMateActivity mates = next(main, FishMateActivity.class);
		ListView list = (ListView) mates.findViewById(R.id.listView);
		// At least five rows means the first page of mates has arrived.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		return mates;
	}

	@Test
	public void anotherUsersProfileIsReadFromTheServer() {
		MainActivity main = launch();
		FishMateActivity mates = openMates(main);
		ListView list = (ListView) mates.findViewById(R.id.listView);
		// Rows are scanned from 1 until one shows the wanted name. The loop has no upper bound, so
		// that user must be on the first page.
		int row = 1;
		while (!"老王".equals(text(list.getAdapter().getView(row, null, list), R.id.nameTextView))) {
			row++;
		}
		clickRow(list, row);
		UserDetailShowActivity show = next(mates, UserDetailShowActivity.class);
		View root = show.findViewById(android.R.id.content);
		waitUntil(() -> "老王".equals(text(root, R.id.nameTextView)));
		assertEquals("已认证", text(root, R.id.vipTextView));
		assertEquals("山东-青岛", text(root, R.id.cityTextView));
		assertEquals("10", text(root, R.id.fishAge2TextView));
		assertEquals("10", text(root, R.id.fishAgeTextView));
		// Another user's profile hides the edit button.
		assertEquals(View.GONE, show.findViewById(R.id.editImageButton).getVisibility());
	}

	@Test
	public void matesAreSiftedBySexAndPlaceAndOpenProfiles() {
		MainActivity main = launch();
		FishMateActivity mates = openMates(main);
		ListView list = (ListView) mates.findViewById(R.id.listView);

		click(mates.findViewById(android.R.id.content), R.id.mateLinearLayout);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View filters = popup.getContentView();
		// The filter popup fills its sex grid after it opens, so the test waits for all three
		// choices before clicking item 2.
		waitUntil(() -> ((GridView) filters.findViewById(R.id.gridView_sex)).getChildCount() == 3);
		GridView sex = (GridView) filters.findViewById(R.id.gridView_sex);
		sex.performItemClick(sex.getChildAt(2), 2, 2);
		click(filters, R.id.sendButton);
		// Sending the filter narrows the list to three adapter rows, with the expected user and
		// fish age at row 1.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("小红", text(list.getAdapter().getView(1, null, list), R.id.nameTextView));
		assertEquals("2", text(list.getAdapter().getView(1, null, list), R.id.fishAgeTextView));

		click(mates.findViewById(android.R.id.content), R.id.mateLinearLayout);
		// Item 0 of the sex grid is chosen again and a place is added, so the list shows three
		// rows with the other expected user at row 1.
		sex.performItemClick(sex.getChildAt(0), 0, 0);
		click(filters, R.id.cityButton);
		pickPlace("山东", "青岛");
		waitUntil(() -> list.getAdapter().getCount() == 3 && "老王".equals(text(list.getAdapter().getView(1, null, list), R.id.nameTextView)));
	}
}
