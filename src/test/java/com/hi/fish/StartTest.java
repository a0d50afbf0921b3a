/*
 * Tests for start-up and the main screen's life cycle. They cover the hand-over from the welcome
 * screen to left, right and center fragments, and the double back press that leaves the app. They
 * also check the rebuild after recreate, a welcome screen destroyed before it hands over, and a
 * plain file standing where the poster folder goes.
 */
package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.hi.fish.activity.FragmentFishNews;
import com.hi.fish.activity.FragmentFishSearch;
import com.hi.fish.activity.FragmentLeft;
import com.hi.fish.activity.FragmentRight;
import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;
import com.hi.fish.activity.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

	/**
	 * With no account signed in, the head of the right panel shows the login prompt, and the news
	 * list must hold more than 2 positions.
	 */
	@Test
	public void welcomeHandsOverToMainWithItsThreePanels() {
		MainActivity main = launch();
		Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.left_frame);
		Fragment right = main.getSupportFragmentManager().findFragmentById(R.id.right_frame);
		Fragment center = main.getSupportFragmentManager().findFragmentById(R.id.center_frame);
		assertTrue(left instanceof FragmentLeft);
		assertTrue(right instanceof FragmentRight);
		assertTrue(center instanceof FragmentFishNews);
		assertEquals("渔汛", text(center.getView(), R.id.titleTextView));
		assertEquals("登录账号", text(right.getView(), R.id.headNameTextView));
		ListView list = (ListView) center.getView().findViewById(R.id.listView);
		assertTrue(list.getAdapter().getCount() > 2);
	}

	@Test
	public void backTwiceOnTheMainScreenLeavesTheApp() {
		MainActivity main = launch();
		// The first back press only shows the confirm toast and keeps the activity; the second
		// press finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForToast("再按一次退出程序");
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void theMainScreenIsRebuiltAfterTheSystemDropsIt() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The main activity is built from the intent the welcome screen started, as a real
		// hand-over would deliver it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started(welcome)).setup();
		click(controller.get().findViewById(android.R.id.content), R.id.shousuoLinearLayout);
		waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof FragmentFishSearch);
		// After the center is switched to search, recreate must bring back the news fragment with
		// its list.
		controller.recreate();
		waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof FragmentFishNews
				&& controller.get().findViewById(R.id.listView) != null);
	}

	@Test
	public void leavingTheSplashEarlyStartsNoMainScreen() throws Exception {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The welcome screen is paused, stopped and destroyed at once. A real 2.5 s sleep and a
		// wait then give any pending hand-over time to run, and none may start a main screen.
		controller.pause().stop().destroy();
		Thread.sleep(2500);
		waitUntil(() -> true);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void aPlainFileWhereThePostersGoDoesNotStopTheStart() throws Exception {
		// A plain file named welcome is created in .fish on external storage, the folder ToolsTest
		// reads the saved poster from; launch must still return a main screen.
		File folder = new File(Environment.getExternalStorageDirectory(), ".fish");
		folder.mkdirs();
		new File(folder, "welcome").createNewFile();
		launch();
	}
}
