/*
 * Builds a launcher activity under fixed screen qualifiers: SettingsActivity at 411 by 731 dp, or
 * MusicMain on a round 227 dp screen. It idles the main looper so pending layout and posted work
 * run, then prints the text of every visible TextView depth first. Finally it draws the decor view
 * into a PNG named after the device under target/.
 */
package com.alnerio.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start commands, not part of the test run: each starts a launcher under Robolectric,
 * prints the texts on its screen and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@Config(qualifiers = "w411dp-h731dp")
	public void phone() throws Exception {
		show(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "phone");
	}

	@Test
	@Config(qualifiers = "w227dp-h227dp-round")
	public void watch() throws Exception {
		show(Robolectric.buildActivity(MusicMain.class).setup().get(), "watch");
	}

	static void show(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target directory must already
		// exist or opening the stream fails.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + name + ".png");
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped with its whole subtree; only non-empty texts
		// are printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
