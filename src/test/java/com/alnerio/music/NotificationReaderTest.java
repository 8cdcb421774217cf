/*
 * Robolectric tests of NotificationListenerJB, which reads a music player's ongoing notification.
 * Before each test a fake player package is installed as the app for the music category and music
 * playback is marked inactive. A posted notification has its thumbnail cached and, once music
 * plays, leads to an "enable" command that WearSendService turns into the "/music/details" data
 * item. A removed one schedules "disable". extractTrackInfo and TrackInfo.offerBitmap are also
 * checked directly on notifications built by playerNotification.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PairedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationReaderTest {
	static final String PLAYER = "com.example.player";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The shadow gives access to the alarms the listener schedules and lets the tests fire their
	 * PendingIntents by hand.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void installPlayer() {
		PairedDevice.reset();
		// Starts with music inactive, so a first post only schedules a recheck and starts no
		// command.
		shadowOf(audio).setIsMusicActive(false);
		PackageInfo info = new PackageInfo();
		info.packageName = PLAYER;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = PLAYER;
		// Makes the fake package resolve for ACTION_MAIN with CATEGORY_APP_MUSIC, as a music
		// player would.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC), player);
	}

	@Test
	public void aPlayersNotificationTurnsTheWatchNotificationOnAndOff() throws Exception {
		NotificationListenerJB listener = Robolectric.buildService(NotificationListenerJB.class).create().get();

		// Posted before the music plays: a recheck five seconds later
		StatusBarNotification posted = playerNotification(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888), "Song - Artist");
		listener.onNotificationPosted(posted);
		assertTrue(new File(app.getCacheDir(), "thumbnail.png").exists());
		assertNull(shadowOf(app).getNextStartedService());
		ShadowAlarmManager.ScheduledAlarm recheck = alarms.getNextScheduledAlarm();
		// The recheck is due about 5000 ms after now, within 1000 ms either way, since the alarm
		// was set a moment earlier.
		assertEquals(5000, recheck.triggerAtTime - System.currentTimeMillis(), 1000);

		shadowOf(audio).setIsMusicActive(true);
		// Music now counts as active, so firing the recheck alarm and running the main looper
		// starts the "enable" command.
		recheck.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent enable = shadowOf(app).getNextStartedService();
		assertEquals("enable", enable.getAction());

		// WearSendService gets the intent the listener started; the data item shows up
		// asynchronously, so waitFor polls until it exists.
		Robolectric.buildService(WearSendService.class, enable).create().startCommand(0, 1);
		waitFor(() -> PairedDevice.dataItem("/music/details") != null);
		DataMap details = PairedDevice.dataItem("/music/details");
		assertEquals("enable", details.getString("ENABLE", null));
		assertEquals("Song", details.getString("SONG", null));
		assertEquals("Artist", details.getString("ARTIST", null));
		assertNotNull(details.getAsset("IMAGE"));

		// Removed: the watch's notification goes off after the clear delay
		listener.onNotificationRemoved(posted);
		ShadowAlarmManager.ScheduledAlarm clear = alarms.getNextScheduledAlarm();
		assertEquals(15000, clear.triggerAtTime - System.currentTimeMillis(), 1000);
		assertEquals("disable", shadowOf(clear.operation).getSavedIntent().getAction());
	}

	@Test
	public void textsAndArtAreReadByTheirRules() {
		// Separate texts give title then artist, "Song - Artist" is split on " - ", and "A-B-C"
		// gives A and B, dropping the rest. A single text is the title alone, and a notification
		// with no texts gives no track.
		assertTrack("Song", "Artist", "Song", "Artist", "Album");
		assertTrack("Song", "Artist", "Song - Artist");
		assertTrack("A", "B", "A-B-C");
		assertTrack("Only a title", null, "Only a title");
		assertNull(NotificationListenerJB.extractTrackInfo(app, playerNotification(null), false));

		// Clearing flags drops FLAG_ONGOING_EVENT, and then no track is read.
		StatusBarNotification notOngoing = playerNotification(null, "Song");
		notOngoing.getNotification().flags = 0;
		assertNull(NotificationListenerJB.extractTrackInfo(app, notOngoing, false));
		StatusBarNotification otherApp = playerNotification(null, "Song");
		// Same notification, but posted by another package, so it is not treated as the player's.
		assertNull(NotificationListenerJB.extractTrackInfo(app, new StatusBarNotification("com.example.chat", "com.example.chat", 1,
				null, 10002, 0, otherApp.getNotification(), Process.myUserHandle(), null, 0), false));

		// The largest art on both sides, and none under 100 pixels
		NotificationListenerJB.TrackInfo info = new NotificationListenerJB.TrackInfo();
		info.offerBitmap(Bitmap.createBitmap(99, 300, Bitmap.Config.ARGB_8888));
		assertNull(info.thumbnail);
		Bitmap square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		info.offerBitmap(square);
		info.offerBitmap(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888));
		assertEquals(square, info.thumbnail);
		Bitmap larger = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		info.offerBitmap(larger);
		assertEquals(larger, info.thumbnail);
	}

	private void assertTrack(String title, String artist, String... texts) {
		// Reads texts only, with no art, through the same extractTrackInfo used above.
		NotificationListenerJB.TrackInfo info = NotificationListenerJB.extractTrackInfo(app, playerNotification(null, texts), false);
		assertEquals(title, info.title);
		assertEquals(artist, info.artist);
	}

	/**
	 * An ongoing notification of the player with its art and texts. Its views stand for 4.3's,
	 * whose actions the listener reads from their field mActions.
	 */
	StatusBarNotification playerNotification(Bitmap art, String... texts) {
		// Each text becomes one setText action, in the order given, which is the order the
		// listener reads them.
		ArrayList<Parcelable> jellyBeanActions = new ArrayList<>();
		for (String text : texts)
			jellyBeanActions.add(jellyBeanSetText(text));
		RemoteViews views = new RemoteViews(PLAYER, android.R.layout.activity_list_item) {
			final ArrayList<Parcelable> mActions = jellyBeanActions;
		};
		// A null art is allowed; the tests that need no art pass null.
		views.setImageViewBitmap(android.R.id.icon, art);
		Notification notification = new Notification();
		notification.contentView = views;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Package and tag both PLAYER, id 7, uid 10001, for the current user.
		return new StatusBarNotification(PLAYER, PLAYER, 7, null, 10001, 0, notification, Process.myUserHandle(), null, 0);
	}

	/** 4.3's RemoteViews parcelled a setText action as tag 2, view id, method, type and text. */
	static Parcelable jellyBeanSetText(String text) {
		return new Parcelable() {
			@Override
			public void writeToParcel(Parcel parcel, int flags) {
				// Written in exactly the order the listener reads back: tag, target view (text1),
				// method name, type code and the text itself.
				parcel.writeInt(2);
				parcel.writeInt(android.R.id.text1);
				parcel.writeString("setText");
				parcel.writeInt(10);
				TextUtils.writeToParcel(text, parcel, flags);
			}

			@Override
			public int describeContents() {
				return 0;
			}
		};
	}
}
