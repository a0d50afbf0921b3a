package com.hi.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.hi.fish.activity.FragmentFishNews;
import com.hi.fish.activity.FragmentLeft;
import com.hi.fish.activity.FragmentRight;
import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;

import org.junit.Test;

public class StartTest extends AppTestCase {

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
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForToast("再按一次退出程序");
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
