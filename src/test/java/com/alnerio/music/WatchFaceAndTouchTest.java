/*
 * Covers two watch-side parts on a 227 dp square screen. The first is the touch test screen, which
 * logs the view nearest to a touch into a log database. The second is FaceHelper, which takes
 * UPDATE_META broadcasts and posts a redraw message to the face's handler. The test handler only
 * records each message's code, so the test can count how many redraws a burst of broadcasts
 * causes.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alnerio.music.common.LogDatabaseHelper;
import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.face.FaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp")
public class WatchFaceAndTouchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theTestScreenLogsTheButtonNearestToTheTouch() {
		Activity touch = Robolectric.buildActivity(MusicActivity3.class).setup().visible().get();
		View left = touch.findViewById(R.id.left);
		// The touch lands 3 px right of the left button's right edge at its vertical middle, so
		// the nearest view is that button at a distance of 3.0, the figure the log line must show.
		touch.findViewById(R.id.layout).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				left.getRight() + 3, left.getTop() + left.getHeight() / 2f, 0));
		// A second helper on the same "log.db" reads back what the screen wrote.
		LogDatabaseHelper log = new LogDatabaseHelper(app, "log.db");
		assertTrue(log.dumpLogs().contains("Found a view: " + R.id.left + ", with dist 3.0"));
		log.close();
	}

	@Test
	public void theFaceFollowsTheTrackAndRedrawsOncePerBurst() {
		List<Integer> redraws = new ArrayList<>();
		Handler face = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				redraws.add(message.what);
			}
		};
		FaceHelper helper = new FaceHelper();
		helper.create(app, face);
		assertNotNull(helper.getArt(50, 50));

		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META").putExtra("TITLE", "Artist")
				.putExtra("SUBTITLE", "Song").putExtra("PLAY_STATE", MusicPlayState.PlayState.PLAYING.ordinal()));
		// Both broadcasts go out before the looper idles. The second carries only a title, yet the
		// subtitle and play state from the first remain, and the pair yields a single
		// MSG_UPDATE_FACE.
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META").putExtra("TITLE", "Artist 2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(FaceHelper.MSG_UPDATE_FACE), redraws);
		assertEquals("Artist 2", helper.getTitle());
		assertEquals("Song", helper.getSubTitle());
		assertTrue(helper.isPlaying());

		// Nothing new: no redraw; stopped is not playing
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META").putExtra("TITLE", "Artist 2"));
		// A PLAY_STATE that is not PLAYING's ordinal makes isPlaying false. The count of two below
		// means this second burst adds exactly one redraw.
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META").putExtra("PLAY_STATE", 9));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, redraws.size());
		assertFalse(helper.isPlaying());
		helper.destroy();
	}
}
