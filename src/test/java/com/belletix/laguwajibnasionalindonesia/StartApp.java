/*
 * Launches the app's first screen through Host, lays its window out at 480 by 800 pixels and
 * prints the screen title, each list row's title and description, and the visible music controls.
 * It then draws the same laid-out view tree into a bitmap of that size and saves it as
 * target/screen.png. collectControls walks the controls' view tree depth-first and appends one
 * token per control it recognises to a shared StringBuilder.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, prints what its screen shows and writes a PNG of it to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity activity = new Host().launch().get();
		View root = activity.getWindow().getDecorView();
		// The size matches the bitmap created below, so the picture covers exactly the window that
		// was measured and laid out.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);

		System.out.println("Screen: " + activity.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out as children are printed, so rows that fall
		// below the 800 pixel height do not appear.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.row_title);
			TextView description = list.getChildAt(i).findViewById(R.id.row_description);
			System.out.println("  row " + (i + 1) + ": " + title.getText() + " | " + description.getText());
		}
		StringBuilder controls = new StringBuilder("Controls:");
		ViewGroup controlsView = activity.findViewById(R.id.music_controls);
		collectControls(controlsView, controls);
		System.out.println(controls);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * An INVISIBLE or GONE view is skipped together with its whole subtree. Buttons extend
	 * TextView and so print their text, while image buttons print their content description.
	 */
	private static void collectControls(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ImageButton) {
			out.append(" [").append(view.getContentDescription()).append(']');
		} else if (view instanceof TextView) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectControls(((ViewGroup) view).getChildAt(i), out);
		}
		// A SeekBar is neither an ImageButton, a TextView nor a ViewGroup, so only this separate
		// check reports it.
		if (view instanceof android.widget.SeekBar) out.append(" [seek bar]");
	}
}
