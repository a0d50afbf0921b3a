/*
 * Launches the app to its main screen and prints the texts of the left menu, the right panel, the
 * category bar and the news rows. It then draws the whole window to a PNG for three states: news
 * only, left menu open, and right panel open. texts flattens a view tree into one string for these
 * printouts.
 */
package com.hi.fish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.fish.activity.MainActivity;
import com.hi.fish.activity.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the stub server, then the app from WelcomeActivity to the main
 * screen, whose panels are printed and drawn to target/main-screen-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		System.out.println("left menu: " + texts(main.findViewById(R.id.left_frame)));
		System.out.println("right panel: " + texts(main.findViewById(R.id.headLinearLayout)));
		ListView list = (ListView) main.findViewById(R.id.listView);
		StringBuilder titles = new StringBuilder();
		// Positions 0 and count − 1 are skipped, so only the rows between them are listed.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			titles.append(texts(list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView))).append(' ');
		}
		System.out.println("news (" + texts(main.findViewById(R.id.categoryLinearLayout)) + "): " + titles);
		for (String panel : new String[] { "news", "left", "right" }) {
			if (panel.equals("left")) {
				main.showLeft();
			} else if (panel.equals("right")) {
				main.showLeft();
				main.showRight();
			}
			waitUntil(() -> true);
			Thread.sleep(300);
			waitUntil(() -> true);
			View root = main.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, so the image matches the window;
			// PNG output ignores the quality value 100.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = "target/main-screen-" + panel + ".png";
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file);
		}
	}

	/**
	 * Returns a TextView's own text, or else joins its children's texts with " | ", adding the
	 * separator only when text is already collected and the new part is non-empty. For example,
	 * children A, empty, B give "A | B". A ViewGroup marked GONE yields "", while a TextView is
	 * read whatever its visibility.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				sb.append(sb.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
			}
		}
		return sb.toString();
	}
}
