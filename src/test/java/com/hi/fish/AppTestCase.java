package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;
import com.hi.fish.activity.UserLoginActivity;
import com.hi.fish.activity.WelcomeActivity;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Starts the stub server, and runs the app as a user meets it: from WelcomeActivity on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestCase {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start(18080, new File("stubs/server"));
	}

	/** The device has its external storage (SD card) mounted, where the app keeps its files. */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Lets the app's threads of this test end and their results land before its app is torn down. */
	@After
	public void letTheAppsThreadsEnd() {
		waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.hi.fish."))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting the app's threads work. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Lets the app's threads work for a while, the main looper running. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** The intent that the given activity started next. */
	public static Intent started(Activity from) {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The activity that the given one started next, created and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in on the login screen as a user types it, and waits until the screen closes. */
	public static void logIn(UserLoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		click(login.findViewById(android.R.id.content), R.id.loginButton);
		waitUntil(login::isFinishing);
	}

	/** Logs in from the right panel's head, as the user does, and hands the result back. */
	public static void logIn(MainActivity main, String username, String password) {
		click(main.findViewById(android.R.id.content), R.id.headLinearLayout);
		Intent intent = started(main);
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
		logIn(login, username, password);
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row of a list as the user does. */
	public static void clickRow(ListView list, int position) {
		waitUntil(() -> list.getOnItemClickListener() != null);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a toast with the given text. */
	public static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Picks a place in the app's province dialog, then in its city dialog. */
	public static void pickPlace(String province, String city) {
		pickInListDialog(province);
		if (city != null) {
			pickInListDialog(city);
		}
	}

	private static void pickInListDialog(String name) {
		ListView[] list = new ListView[1];
		waitUntil(() -> (list[0] = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
				.map(dialog -> (ListView) dialog.findViewById(R.id.listView))
				.filter(view -> view != null && view.getAdapter() != null && position(view, name) >= 0)
				.reduce((first, later) -> later).orElse(null)) != null);
		clickRow(list[0], position(list[0], name));
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
				return i;
			}
		}
		return -1;
	}

	/** The latest showing dialog that holds the given view, once shown. */
	public static Dialog dialogWith(int id) {
		Dialog[] found = new Dialog[1];
		waitUntil(() -> (found[0] = ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog.isShowing() && dialog.findViewById(id) != null).reduce((first, later) -> later).orElse(null)) != null);
		return found[0];
	}

	/** Welcome, its splash timer, then the main screen with the news of 渔汛 loaded. */
	public static MainActivity launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		MainActivity main = next(welcome, MainActivity.class);
		waitUntil(() -> main.findViewById(R.id.listView) != null && ((ListView) main.findViewById(R.id.listView)).getAdapter() != null);
		return main;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps a view once the screen has hooked it up (most screens do that after loading). */
	public static void click(View root, int id) {
		waitUntil(() -> root.findViewById(id) != null && root.findViewById(id).hasOnClickListeners());
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
