/*
 * Robolectric tests of single pages, each hosted by FragActivity and picked by a FragType ordinal
 * extra. playingAt stores a playing state at a given position and a 3-minute duration, and sent
 * reads the next command started toward the phone. The tests check the details pages' progress bar
 * and texts, the button pages' commands, the nearest-button touch handling, the hidden rating
 * buttons and the empty page of an unknown type.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnerio.music.common.MusicPlayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp")
public class PagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * visible() attaches the window so views get laid out, and the idle runs any posted work
	 * before the test reads the views.
	 */
	private Activity page(FragActivity.FragType type) {
		Activity page = Robolectric.buildActivity(FragActivity.class, new Intent(app, FragActivity.class)
				.putExtra("FragType", type.ordinal())).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** Playing, the track at the position given (ms) of 3 minutes. */
	private void playingAt(int position) {
		// TIME and TIME_NOW are both now, so the stored position counts as current; state 1 and
		// speed 1 make it advance in real time, and both sync versions are 0.
		long now = System.currentTimeMillis();
		new MusicPlayState(("{\"STATE\":1,\"POS\":" + position + ",\"SPEED\":1,\"TIME\":" + now + ",\"TIME_NOW\":" + now
				+ ",\"SS_SYNC_VERSION_MOB\":0,\"SYNC_VERSION_MOB\":0}").getBytes()).save(app);
		prefs.edit().putLong("DURATION", 180000).commit();
	}

	private String sent() {
		Intent command = shadowOf(app).getNextStartedService();
		return command == null ? null : command.getAction();
	}

	@Test
	public void theDetailsPagesShowTheTrackAndItsPosition() {
		prefs.edit().putString("ARTIST", "Artist").putString("SONG", "Song").putInt("BPM", 120).putString("ALBUM", "Album")
				.putString("AUTHOR", "Unknown author").putString("WRITER", "Album").putString("YEAR", "1999").putString("APP", "Song")
				.commit();
		playingAt(30000);
		Activity details = page(FragActivity.FragType.Details);
		ProgressBar position = details.findViewById(R.id.position);
		assertEquals(View.VISIBLE, position.getVisibility());
		// 30000 of 180000 ms is 1/6, about 166 of the bar's 1000, allowing 2 for the clock moving
		// on.
		assertEquals(166, position.getProgress(), 2);
		// Tapping the details while playing sends PAUSE.
		details.findViewById(R.id.details).performClick();
		assertEquals("PAUSE", sent());

		// Past the end the bar stays full
		playingAt(200000);
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, ((ProgressBar) details.findViewById(R.id.position)).getProgress());

		// A page whose view is made again, as when it comes back from the back stack, ticks again
		FragmentManager fragments = details.getFragmentManager();
		Fragment shown = fragments.findFragmentById(android.R.id.content);
		// Detaching and attaching destroys and remakes the fragment's view, so the position bar
		// must be set up again for the new view.
		fragments.beginTransaction().detach(shown).commitNow();
		fragments.beginTransaction().attach(shown).commitNow();
		assertEquals(View.VISIBLE, details.findViewById(R.id.position).getVisibility());

		// The times are durations, also in a zone half an hour off UTC
		TimeZone zone = TimeZone.getDefault();
		// Kolkata is UTC+5:30; if the times were formatted as clock times the half hour would
		// show, so "00:30 / 03:00" proves they are durations.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			playingAt(30000);
			Activity extended = page(FragActivity.FragType.ExtendedDetails);
			assertEquals("BPM: 120", ((TextView) extended.findViewById(R.id.bpm)).getText().toString());
			// Of the stored fields only ALBUM and YEAR appear; AUTHOR, WRITER and APP are left out
			// of this text.
			assertEquals("Album\n1999\n", ((TextView) extended.findViewById(R.id.extended_details)).getText().toString());
			// 30000 of 180000 ms is 16.6 %, shown as 16%.
			assertTrue(((TextView) extended.findViewById(R.id.position)).getText().toString().startsWith("00:30 / 03:00 - 16%"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theButtonPagesSendTheirCommands() {
		// At position 0 the state is still playing, so the top button sends PAUSE.
		playingAt(0);
		Activity skip = page(FragActivity.FragType.CompactSkip);
		skip.findViewById(R.id.top).performClick();
		assertEquals("PAUSE", sent());
		skip.findViewById(R.id.right).performClick();
		assertEquals("NEXT", sent());
		skip.findViewById(R.id.bottom).performClick();
		assertEquals(VoiceActivity.class.getName(), shadowOf(skip).getNextStartedActivity().getComponent().getClassName());

		// A tap between the buttons, through the window, goes to the nearest one: here just left of the right button
		View right = skip.findViewById(R.id.right);
		int[] at = new int[2];
		right.getLocationInWindow(at);
		float x = at[0] - 5, y = at[1] + right.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		skip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		skip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("NEXT", sent());

		Activity volume = page(FragActivity.FragType.CompactVolume);
		volume.findViewById(R.id.top).performClick();
		assertEquals("VOL_UP", sent());
		volume.findViewById(R.id.left).performClick();
		// The left volume button opens ListsActivity in a new task.
		Intent lists = shadowOf(volume).getNextStartedActivity();
		assertEquals(ListsActivity.class.getName(), lists.getComponent().getClassName());
		assertTrue((lists.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The notification is posted first so the right button has one to clear.
		WearMainActivity.createNotifications(app);
		volume.findViewById(R.id.right).performClick();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));

		// Without rating to file the side buttons are hidden and send nothing
		Activity rating = page(FragActivity.FragType.Rating);
		// Without FIELD_SS_RATING_TO_FILE the side buttons are invisible, and clicks on them send
		// nothing, while the bottom still sends THUMBS_DOWN.
		assertEquals(View.INVISIBLE, rating.findViewById(R.id.right).getVisibility());
		rating.findViewById(R.id.right).performClick();
		rating.findViewById(R.id.left).performClick();
		assertNull(sent());
		rating.findViewById(R.id.bottom).performClick();
		assertEquals("THUMBS_DOWN", sent());

		// No page for an unknown type
		assertNull(page(FragActivity.FragType.MAX).getFragmentManager().findFragmentById(android.R.id.content));
	}
}
