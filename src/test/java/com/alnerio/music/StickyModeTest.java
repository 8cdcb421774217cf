/*
 * Checks that, with the sticky setting on and the stored play state playing, turning the screen
 * off and on again relaunches the player activity and takes a wake lock. Delivering that relaunch
 * intent to the running player releases the lock. A paused state stops the relaunch and turns the
 * short-term flag off. Each step is one screen change sent through the display listener, followed
 * by a look at the application's started activities and preferences.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;

import com.alnerio.music.common.MusicPlayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StickyModeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The screen turning off or on, as the platform tells the display listener. */
	private static void screen(int state) {
		// The listener is given only a display id, so the new state is set on the default display
		// before the callback runs.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
		MusicApp.mDisplayListener.onDisplayChanged(0);
	}

	@Test
	public void thePlayerComesBackWhenTheScreenDoes() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("FIELD_STICKY", true).putInt("PLAY_STATE", MusicPlayState.PlayState.PLAYING.ordinal()).commit();
		// setup() takes the activity through create, start and resume; the next assertion shows
		// that doing this with sticky on and a playing state sets the short-term flag.
		ActivityController<MusicMain> player = Robolectric.buildActivity(MusicMain.class).setup();
		assertTrue(prefs.getBoolean("FIELD_SHORTTERM_STICKY", false));

		screen(Display.STATE_OFF);
		// getNextStartedActivity pops from a queue, so emptying it here makes the next read return
		// the launch caused by turning the screen on.
		shadowOf(app).clearNextStartedActivities();
		screen(Display.STATE_ON);
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicMain.class.getName(), relaunch.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The intent is handed to the existing activity as a new intent, and that delivery is what
		// the assertion on the next line ties to the lock's release.
		player.newIntent(relaunch);
		assertFalse(lock.isHeld());

		// Not playing: no relaunch, and short-term sticky goes off
		prefs.edit().putInt("PLAY_STATE", MusicPlayState.PlayState.PAUSED.ordinal()).commit();
		screen(Display.STATE_OFF);
		screen(Display.STATE_ON);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(prefs.getBoolean("FIELD_SHORTTERM_STICKY", true));
	}
}
