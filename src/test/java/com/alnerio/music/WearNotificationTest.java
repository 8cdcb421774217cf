/*
 * Checks the phone-side notification built for the watch. The tests cover which wearable pages and
 * actions each FIELD_SS_NOTIFY_UI style yields, and how the notification is posted, cleared,
 * re-created and turned off. That work runs through WearMainActivity, AlarmReceiver and
 * NotificationDismissedReceiver. Each page is identified by the activity class and FragType extra
 * in its display intent, so assertions compare short strings. The ENABLE preference tracks whether
 * the notification is on. Clear and re-enable timings are read from the trigger times of the
 * scheduled alarms.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alnerio.music.common.MusicPlayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private Notification posted() {
		// Looks up the notification under ALWAYS_ON_NOTIFY; a null result is how the tests see
		// that it was cancelled.
		return shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY);
	}

	private static List<String> actions(Notification.WearableExtender extender) {
		List<String> titles = new ArrayList<>();
		for (Notification.Action action : extender.getActions())
			titles.add(action.title.toString());
		return titles;
	}

	private static String page(Notification page) {
		// Formats a page as its short class name, a colon and its FragType ordinal, with -1 when
		// the extra is absent, as in ".MusicActivity2:-1" for the legacy page.
		Intent intent = shadowOf(new Notification.WearableExtender(page).getDisplayIntent()).getSavedIntent();
		return intent.getComponent().getShortClassName() + ":" + intent.getIntExtra("FragType", -1);
	}

	@Test
	public void eachNotificationStyleHasItsPagesAndActions() {
		// The watch ran Android Wear before 7.0, where the framework's wearable pages apply
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static field shared across tests, so it is set to 23 for the pre-7.0 branch
		// and restored in the finally block even if an assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		try {
			prefs.edit().putInt("PLAY_STATE", MusicPlayState.PlayState.PLAYING.ordinal()).commit();
			prefs.edit().putInt("FIELD_SS_NOTIFY_UI", 0).commit();
			// Style 0 posts nothing and returns false.
			assertFalse(WearMainActivity.createNotifications(app, "Song", "Artist", null, true, "Player"));
			assertNull(posted());

			prefs.edit().putInt("FIELD_SS_NOTIFY_UI", 2).commit();
			assertTrue(WearMainActivity.createNotifications(app, "Song", "Artist", null, true, "Player"));
			Notification.WearableExtender compact = new Notification.WearableExtender(posted());
			assertEquals("Artist", posted().extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Song", posted().extras.getString(Notification.EXTRA_TEXT));
			// Wrapping the extender alone in a new notification lets page() read the main display
			// intent, which shows Details; the three extra pages follow in the order checked
			// below.
			assertEquals(".FragActivity:" + FragActivity.FragType.Details.ordinal(), page(new Notification.Builder(app).extend(compact).build()));
			List<String> pages = new ArrayList<>();
			for (Notification page : compact.getPages())
				pages.add(page(page));
			assertEquals(List.of(".FragActivity:" + FragActivity.FragType.CompactSkip.ordinal(),
					".FragActivity:" + FragActivity.FragType.CompactVolume.ordinal(),
					".FragActivity:" + FragActivity.FragType.ExtendedDetails.ordinal()), pages);

			prefs.edit().putInt("FIELD_SS_NOTIFY_UI", 3).putBoolean("FIELD_SS_SHOW_RATING_ALWAYS", true).commit();
			// With the rating shown always, style 3 gives ten actions, thumbs included, and no
			// pages.
			WearMainActivity.createNotifications(app, "Song", "Artist", null, false, "Player");
			Notification.WearableExtender sparse = new Notification.WearableExtender(posted());
			assertEquals(List.of("Next", "Previous", "Pause", "Thumbs up", "Thumbs down", "Play-in list", "Volume up",
					"Volume down", "Voice", "Stop"), actions(sparse));
			assertTrue(sparse.getPages().isEmpty());

			// Unset: the old newUI key chooses, here the legacy two pages
			prefs.edit().remove("FIELD_SS_NOTIFY_UI").putBoolean("newUI", true).commit();
			WearMainActivity.createNotifications(app, "Song", "Artist", null, true, "Player");
			Notification.WearableExtender legacy = new Notification.WearableExtender(posted());
			assertEquals(List.of("Play-in list", "Voice", "Close"), actions(legacy));
			assertEquals(".MusicActivity2:-1", page(legacy.getPages().get(0)));
			assertEquals("Song", shadowOf(legacy.getDisplayIntent()).getSavedIntent().getStringExtra("SONG"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void theNotificationIsRebuiltClearedAndTimed() {
		prefs.edit().putString("SONG", "Song").putString("ARTIST", "Artist").commit();
		// Setting up the activity builds the notification from the stored SONG and ARTIST and
		// turns ENABLE on; the CLOSE action below cancels it and turns ENABLE off.
		Robolectric.buildActivity(WearMainActivity.class).setup();
		assertEquals("Song", posted().extras.getString(Notification.EXTRA_TEXT));
		assertTrue(prefs.getBoolean("ENABLE", false));
		Robolectric.buildActivity(WearMainActivity.class, new Intent(app, WearMainActivity.class).setAction("CLOSE")).setup();
		assertNull(posted());
		assertFalse(prefs.getBoolean("ENABLE", true));

		// Cleared after the delay in seconds, re-created two seconds after
		AlarmReceiver.clearNotification(app);
		ShadowAlarmManager.ScheduledAlarm clear = alarms.getNextScheduledAlarm();
		// With no prefClearDelay stored, the clear alarm is due 15000 ms after now, and the
		// re-enable alarm below is due 2000 ms after now.
		assertEquals(15000, clear.triggerAtTime - SystemClock.elapsedRealtime());
		AlarmReceiver.reenableNotification(app);
		ShadowAlarmManager.ScheduledAlarm reenable = alarms.getNextScheduledAlarm();
		assertEquals(2000, reenable.triggerAtTime - SystemClock.elapsedRealtime());
		// The saved alarm intents are sent straight to the receiver, re-enable first and then
		// clear, so the notification is posted and then removed.
		new AlarmReceiver().onReceive(app, shadowOf(reenable.operation).getSavedIntent());
		assertNotNull(posted());
		new AlarmReceiver().onReceive(app, shadowOf(clear.operation).getSavedIntent());
		assertNull(posted());

		// Always on never clears; under two seconds clears at once
		prefs.edit().putInt("prefClearDelay", -1).commit();
		WearMainActivity.createNotifications(app);
		AlarmReceiver.clearNotification(app);
		assertNotNull(posted());
		assertNull(alarms.getNextScheduledAlarm());
		prefs.edit().putInt("prefClearDelay", 1).commit();
		AlarmReceiver.clearNotification(app);
		assertNull(posted());

		// The user's swipe-away turns it off
		WearMainActivity.createNotifications(app);
		// The deleteIntent is the one the platform sends when the user swipes the notification
		// away; passing it to the receiver turns ENABLE off.
		Intent dismissed = shadowOf(posted().deleteIntent).getSavedIntent();
		new NotificationDismissedReceiver().onReceive(app, dismissed);
		assertFalse(prefs.getBoolean("ENABLE", true));
	}
}
