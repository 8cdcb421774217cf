/*
 * Robolectric tests that feed MobileListener the messages and data items a paired phone sends, and
 * check the results in the default shared preferences, app broadcasts, the always-on notification
 * and the commands started back toward the phone. A new service is created and PairedDevice is
 * reset before each test. The helpers state, png and simpleSettings build the payloads. broadcasts
 * and sentToPhone consume what they read, so each assertion sees only what happened since the
 * previous read.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.PlayQueue;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PairedDevice;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileListenerTest {
	/**
	 * The listener writes into the default preferences of this same application, so the tests read
	 * its results back through prefs and look up the notification under
	 * WearMainActivity.ALWAYS_ON_NOTIFY.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private MobileListener watch;

	@Before
	public void start() {
		// Runs before the service is built, so its creation and every later event start from
		// PairedDevice's reset state.
		PairedDevice.reset();
		watch = Robolectric.buildService(MobileListener.class).create().get();
	}

	/**
	 * Fixes position 1000 and start time 1 so that only the play state differs between payloads;
	 * the same JSON bytes serve as the "music/state" message body and as the PLAY_STATE entry of a
	 * details item.
	 */
	static byte[] state(Context phone, MusicPlayState.PlayState playState) {
		MusicPlayState state = new MusicPlayState(phone);
		state.state = playState;
		state.position = 1000;
		state.setStartTime(1);
		return state.toJsonBytes();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			actions.add(intent.getAction());
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	/** The next SendToMobileService command, null when there is none. */
	private String sentToPhone() {
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getAction();
	}

	/**
	 * A blank square bitmap of the given side, compressed to PNG at quality 100 and wrapped as a
	 * wearable Asset; only a decodable image is needed, not its pixels.
	 */
	static Asset png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return Asset.createFromBytes(out.toByteArray());
	}

	@Test
	public void nowPlayingArrivesFromThePhone() {
		// The phone's state message alone is enough to store the state, broadcast UPDATE_META and
		// post the notification.
		watch.onMessageReceived(PairedDevice.message("music/state", state(app, MusicPlayState.PlayState.PLAYING)));
		assertEquals(MusicPlayState.PlayState.PLAYING, MusicPlayState.getCurrentPlayState(app));
		assertTrue(broadcasts().contains("com.alnerio.music.MusicMain.UPDATE_META"));
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		// The watch holds older settings than the phone: it asks for them
		assertEquals("UPDATE", sentToPhone());

		// A "/music/detailsL" item: each meta key is stored under the same name in prefs, the
		// IMAGE asset is written to art.png in the files dir, and the sending node's id ends up as
		// mobile_host.
		PutDataMapRequest details = PutDataMapRequest.create("/music/detailsL");
		details.getDataMap().putString("SONG", "Song");
		details.getDataMap().putString("ARTIST", "Artist");
		details.getDataMap().putLong("DURATION", 200000);
		details.getDataMap().putInt("BPM", 120);
		details.getDataMap().putString("ALBUM", "Album");
		details.getDataMap().putAsset("IMAGE", png(64));
		watch.onDataChanged(PairedDevice.dataEvents(details));
		assertEquals("Song", prefs.getString("SONG", null));
		assertEquals("Artist", prefs.getString("ARTIST", null));
		assertEquals(200000, prefs.getLong("DURATION", 0));
		assertEquals(120, prefs.getInt("BPM", 0));
		assertEquals("Album", prefs.getString("ALBUM", null));
		assertTrue(new File(app.getFilesDir(), "art.png").exists());
		assertEquals("paired-node", prefs.getString("mobile_host", null));

		// An item with only the state keeps the meta, one with only meta keeps the state
		PutDataMapRequest stateOnly = PutDataMapRequest.create("/music/detailsL");
		// PLAY_STATE carries the same JSON bytes as the state message, here PAUSED, with no meta
		// keys beside it.
		stateOnly.getDataMap().putByteArray("PLAY_STATE", state(app, MusicPlayState.PlayState.PAUSED));
		watch.onDataChanged(PairedDevice.dataEvents(stateOnly));
		assertEquals(MusicPlayState.PlayState.PAUSED, MusicPlayState.getCurrentPlayState(app));
		assertEquals("Song", prefs.getString("SONG", null));
		PutDataMapRequest metaOnly = PutDataMapRequest.create("/music/detailsL");
		metaOnly.getDataMap().putString("SONG", "Next song");
		watch.onDataChanged(PairedDevice.dataEvents(metaOnly));
		assertEquals("Next song", prefs.getString("SONG", null));
		assertEquals(MusicPlayState.PlayState.PAUSED, MusicPlayState.getCurrentPlayState(app));

		broadcasts();
		PlayQueue queue = new PlayQueue("com.example.player");
		// Item id 5 here matches the id in the queueId message, whose body is an 8-byte long;
		// ByteBuffer writes it big-endian by default.
		queue.addItem(5, "Song", null);
		watch.onMessageReceived(PairedDevice.message("music/queue", queue.toJsonBytes()));
		watch.onMessageReceived(PairedDevice.message("music/queueId", ByteBuffer.allocate(8).putLong(5).array()));
		assertEquals(5, PlayQueue.getQueueId(app));
		assertTrue(PlayQueue.shouldShowQueue(app));
		// One UPDATE_QUEUE per message: the queue body and the queue id each send their own.
		assertEquals(Arrays.asList("com.alnerio.music.MusicMain.UPDATE_QUEUE", "com.alnerio.music.MusicMain.UPDATE_QUEUE"), broadcasts());

		// The phone going away clears the details and the notification; coming back asks for UPDATE
		while (sentToPhone() != null) ;
		watch.onPeerDisconnected(PairedDevice.PAIRED);
		assertNull(prefs.getString("SONG", null));
		assertNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		watch.onPeerConnected(PairedDevice.PAIRED);
		assertEquals("UPDATE", sentToPhone());
	}

	@Test
	public void theOlderDetailsItemTurnsTheNotificationOnAndOffAndFiltersRepeats() {
		// The "/music/details" item drives the notification through ENABLE; with FILTER set,
		// UPDATED (ms) decides whether the same details count as a repeat.
		PutDataMapRequest enable = PutDataMapRequest.create("/music/details");
		enable.getDataMap().putString("ENABLE", "enable");
		enable.getDataMap().putString("SONG", "Song");
		enable.getDataMap().putString("ARTIST", "Artist");
		enable.getDataMap().putBoolean("FILTER", true);
		enable.getDataMap().putLong("UPDATED", 1000000);
		watch.onDataChanged(PairedDevice.dataEvents(enable));
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));

		// The same details within 10 seconds are filtered out, later ones are not
		notifications.cancelAll();
		// 1009999 is 9999 ms after the first item at 1000000, inside the 10 s window, so nothing
		// is posted; at 1019999 it is posted again.
		enable.getDataMap().putLong("UPDATED", 1009999);
		watch.onDataChanged(PairedDevice.dataEvents(enable));
		assertNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		enable.getDataMap().putLong("UPDATED", 1019999);
		watch.onDataChanged(PairedDevice.dataEvents(enable));
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		// Other details within the window are no repeat
		notifications.cancelAll();
		// 1020000 is only 1 ms after the last accepted item, yet the changed SONG makes it new
		// details.
		enable.getDataMap().putString("SONG", "Other song");
		enable.getDataMap().putLong("UPDATED", 1020000);
		watch.onDataChanged(PairedDevice.dataEvents(enable));
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));

		// A disable item removes the notification and stores ENABLE as false.
		PutDataMapRequest disable = PutDataMapRequest.create("/music/details");
		disable.getDataMap().putString("ENABLE", "disable");
		watch.onDataChanged(PairedDevice.dataEvents(disable));
		assertNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		assertFalse(prefs.getBoolean("ENABLE", true));
	}

	/**
	 * A "/music/simplesettings" item whose only changing parts are the phone's version and the
	 * notification UI type; app UI 1, clear delay 30 and sticky true stay fixed.
	 */
	private static PutDataMapRequest simpleSettings(int version, int notifyUi) {
		PutDataMapRequest settings = PutDataMapRequest.create("/music/simplesettings");
		settings.getDataMap().putInt("SS_SYNC_VERSION_MOB", version);
		settings.getDataMap().putInt("FIELD_SS_APP_UI", 1);
		settings.getDataMap().putInt("FIELD_SS_NOTIFY_UI", notifyUi);
		settings.getDataMap().putInt("prefClearDelay", 30);
		settings.getDataMap().putBoolean("FIELD_STICKY", true);
		return settings;
	}

	@Test
	public void settingsArriveByTheirVersionRules() {
		// The notification counts as enabled, so a change of notification style has to rebuild it.
		prefs.edit().putBoolean("ENABLE", true).commit();
		// Version 3 is new to the watch: every field is copied into prefs, the version is stored
		// as SS_SYNC_VERSION_WATCH, UPDATE_ALL is broadcast and UPDATE is sent to the phone.
		watch.onDataChanged(PairedDevice.dataEvents(simpleSettings(3, 3)));
		assertEquals(1, prefs.getInt("FIELD_SS_APP_UI", -1));
		assertEquals(3, prefs.getInt("FIELD_SS_NOTIFY_UI", -1));
		assertEquals(30, prefs.getInt("prefClearDelay", -1));
		assertTrue(prefs.getBoolean("FIELD_STICKY", false));
		assertEquals(3, prefs.getInt("SS_SYNC_VERSION_WATCH", -1));
		assertTrue(broadcasts().contains("com.alnerio.music.MusicMain.UPDATE_ALL"));
		// The notification style changed while it was on: it is rebuilt
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		assertEquals("UPDATE", sentToPhone());

		// The same version again is ignored; a watch ahead of the phone takes the phone's
		watch.onDataChanged(PairedDevice.dataEvents(simpleSettings(3, 1)));
		assertEquals(3, prefs.getInt("FIELD_SS_NOTIFY_UI", -1));
		assertNull(sentToPhone());
		watch.onDataChanged(PairedDevice.dataEvents(simpleSettings(2, 1)));
		assertEquals(1, prefs.getInt("FIELD_SS_NOTIFY_UI", -1));
		assertEquals(2, prefs.getInt("SS_SYNC_VERSION_WATCH", -1));

		// The play-in list: ids and names joined in order, icons saved by position
		PutDataMapRequest list = PutDataMapRequest.create("/music/settings");
		// A "/music/settings" item at version 4: ids [3, 7] are stored as "3,7", names joined with
		// "**RB**", and each icon is saved under its list index, so only icon_1 exists.
		list.getDataMap().putInt("SYNC_VERSION_MOB", 4);
		list.getDataMap().putIntegerArrayList("FIELD_SYNC_ID_LIST", new ArrayList<>(Arrays.asList(3, 7)));
		list.getDataMap().putStringArrayList("FIELD_SYNC_NAME_LIST", new ArrayList<>(Arrays.asList("Spotify", "Morning")));
		list.getDataMap().putAsset("FIELD_SYNC_ICON_1", png(48));
		watch.onDataChanged(PairedDevice.dataEvents(list));
		assertEquals("3,7", prefs.getString("FIELD_SYNC_ID_LIST", null));
		assertEquals("Spotify**RB**Morning", prefs.getString("FIELD_SYNC_NAME_LIST", null));
		assertEquals(4, prefs.getInt("SYNC_VERSION_WATCH", -1));
		assertFalse(new File(app.getFilesDir(), "icon_0").exists());
		assertTrue(new File(app.getFilesDir(), "icon_1").exists());
		assertEquals("UPDATE", sentToPhone());
		// Lists that don't pair up are not kept
		list.getDataMap().putInt("SYNC_VERSION_MOB", 5);
		list.getDataMap().putStringArrayList("FIELD_SYNC_NAME_LIST", new ArrayList<>(Arrays.asList("Spotify")));
		watch.onDataChanged(PairedDevice.dataEvents(list));
		assertEquals(4, prefs.getInt("SYNC_VERSION_WATCH", -1));
	}

	@Test
	public void thePhonesCommandsShowClearOrOpen() {
		// Commands on "music/enable": START_NOTIFY posts the notification, and plain STOP_NOTIFY
		// leaves it while the stored state is PLAYING.
		watch.onMessageReceived(PairedDevice.message("music/enable", "START_NOTIFY".getBytes()));
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		// PLAY_STATE is stored as the enum's ordinal, which is how the listener's STOP_NOTIFY
		// check reads it.
		prefs.edit().putInt("PLAY_STATE", MusicPlayState.PlayState.PLAYING.ordinal()).commit();
		watch.onMessageReceived(PairedDevice.message("music/enable", "STOP_NOTIFY".getBytes()));
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		watch.onMessageReceived(PairedDevice.message("music/enable", "STOP_NOTIFY_FORCE".getBytes()));
		assertNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));
		watch.onMessageReceived(PairedDevice.message("music/enable", "enable".getBytes()));
		prefs.edit().putInt("PLAY_STATE", MusicPlayState.PlayState.PAUSED.ordinal()).commit();
		watch.onMessageReceived(PairedDevice.message("music/enable", "STOP_NOTIFY".getBytes()));
		assertNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));

		// START_APP_VOICE opens MusicMain with action VOICE; completeWakefulIntent accepts that
		// intent and returns false for a plain one.
		watch.onMessageReceived(PairedDevice.message("music/enable", "START_APP_VOICE".getBytes()));
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicMain.class.getName(), player.getComponent().getClassName());
		assertEquals("VOICE", player.getAction());
		assertTrue(MobileListener.completeWakefulIntent(player));
		assertFalse(MobileListener.completeWakefulIntent(new Intent()));

		// get_logs is passed on to the phone as a command with the same action.
		watch.onMessageReceived(PairedDevice.message("music/enable", "get_logs".getBytes()));
		assertEquals("get_logs", sentToPhone());
	}
}
