/*
 * Feeds watch commands into WearableListener as "/music/control/<command>" messages and checks
 * their effects on media sessions, volume, rating files and started services. PlayerSession
 * shadows MediaController so each media key is recorded, with the package it went to, instead of
 * reaching a player. NotificationListenerL is started with notification access; it tracks the
 * controllers and picks the one that receives keys. The static licensed flag in SettingsActivity
 * gates commands, and the @After method resets it because static state outlives a test.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.startedService;
import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.android.gms.wearable.PairedDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableListenerTest.PlayerSession.class)
public class WearableListenerTest {
	/** The players' sessions: the media keys the platform hands them, and to whom. */
	@Implements(MediaController.class)
	public static class PlayerSession extends ShadowMediaController {
		/**
		 * Static so every controller's shadow writes into one list the test can read; the two
		 * lists grow together, so entry i of players names the target of key i.
		 */
		static final List<KeyEvent> keys = new CopyOnWriteArrayList<>();
		static final List<String> players = new CopyOnWriteArrayList<>();
		@RealObject
		MediaController controller;

		@Implementation
		protected boolean dispatchMediaButtonEvent(KeyEvent event) {
			keys.add(event);
			players.add(controller.getPackageName());
			// Returning true reports the key as handled to the caller.
			return true;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private WearableListener watch;

	@Before
	public void start() {
		// The shared static lists and the paired device are emptied first, so each test starts
		// with no recorded keys, messages or data items.
		PairedDevice.reset();
		PlayerSession.keys.clear();
		PlayerSession.players.clear();
		watch = Robolectric.buildService(WearableListener.class).create().get();
	}

	@After
	public void unlicense() {
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", false);
	}

	private void command(String command, String data) {
		// The command name becomes the last part of the path, and commands that take data pass
		// JSON text as the payload.
		watch.onMessageReceived(PairedDevice.message("/music/control/" + command, data.getBytes()));
	}

	@Test
	public void theWatchsCommandsReachThePlayer() throws Exception {
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FIELD_SS_RATING_TO_FILE", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player("com.example.player", PlaybackState.STATE_PLAYING);
		NotificationListenerL listener = startListener();
		// Waits until the listener tracks the one player and has sent its details to the watch.
		waitFor(() -> listener.controllers.size() == 1 && PairedDevice.dataItem("/music/detailsL") != null);
		Intent rc = new Intent("com.alnerio.music.NotificationListener.BIND_RC_CONTROL_SERVICE")
				.setComponent(new ComponentName(app, NotificationListenerL.class));
		// The bind intent resolves to the listener's own binder, and onServiceConnected is called
		// directly, so the send service can reach the listener without a real bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(rc, rc.getComponent(), listener.onBind(rc));
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

		command("NEXT", "");
		// Running WearSendService with the "sendkey" intent delivers a press and a release, so two
		// keys arrive: NEXT first, then an ACTION_UP.
		Robolectric.buildService(WearSendService.class, startedService("sendkey")).create().startCommand(0, 1);
		waitFor(() -> PlayerSession.keys.size() == 2);
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, PlayerSession.keys.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, PlayerSession.keys.get(1).getAction());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from 3, VOL_UP gives 4 and VOL_DOWN gives 3, one step per command.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		command("VOL_UP", "");
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		command("VOL_DOWN", "");
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		command("THUMBS_UP", "");
		Robolectric.buildService(WearSendService.class, startedService("sendrating")).create().startCommand(0, 1);
		File thumbsUp = new File(app.getExternalFilesDir("ratings"), "music_thumbs_up.txt");
		waitFor(thumbsUp::exists);
		assertTrue(new String(Files.readAllBytes(thumbsUp.toPath())).contains("Song ||| Artist"));

		// The QUEUE_ID payload's PCK and ID reach the play_from_queue service as extras.
		command("QUEUE_ID", "{\"PCK\":\"com.example.player\",\"ID\":12}");
		Intent queueItem = startedService("play_from_queue");
		assertEquals(12, queueItem.getLongExtra("ID", 0));
		assertEquals("com.example.player", queueItem.getStringExtra("PCK"));

		// The number after PLAY_IN becomes the long extra "id", here 3.
		command("PLAY_IN3", "");
		assertEquals(3, startedService("play_in").getLongExtra("id", 0));

		// SHUFFLE starts no service.
		command("SHUFFLE", "");
		assertNull(shadowOf(app).getNextStartedService());
		listener.onDestroy();
	}

	private MediaController player(String packageName, int state) {
		// Each fake player gets its own session, fixed Song and Artist metadata and the given
		// state, and is registered with the session manager so the listener can find it.
		MediaController player = new MediaController(app, new MediaSession(app, packageName).getSessionToken());
		shadowOf(player).setPackageName(packageName);
		shadowOf(player).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
				.putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist").build());
		shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
		shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
		return player;
	}

	private NotificationListenerL startListener() {
		MediaSessionListenerTest.grantNotificationAccess(NotificationListenerL.class);
		return Robolectric.buildService(NotificationListenerL.class).create().get();
	}

	private void changeState(MediaController player, int state) {
		// Fires the playback-state callbacks as the platform would, so the listener can update its
		// choice of active player.
		shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(state, 0, 1f).build());
	}

	@Test
	public void aKeyGoesToThePlayingThenTheActiveThenTheLastActivePlayer() throws Exception {
		MediaController first = player("com.example.first", PlaybackState.STATE_PAUSED);
		MediaController second = player("com.example.second", PlaybackState.STATE_PLAYING);
		NotificationListenerL listener = startListener();
		waitFor(() -> listener.controllers.size() == 2);
		assertEquals("com.example.second", listener.activePackage);

		// Each dispatch records a press and a release. Second gets keys while playing, then
		// paused, then stopped, when activePackage is empty and it is the last active. First gets
		// keys once it plays, giving the eight entries checked.
		assertTrue(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, null));
		changeState(second, PlaybackState.STATE_PAUSED);
		waitFor(() -> second.getPlaybackState().getState() == PlaybackState.STATE_PAUSED);
		assertTrue(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, null));
		changeState(second, PlaybackState.STATE_STOPPED);
		waitFor(() -> listener.activePackage.isEmpty());
		assertTrue(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, null));
		changeState(first, PlaybackState.STATE_PLAYING);
		waitFor(() -> listener.activePackage.equals("com.example.first"));
		assertTrue(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT, null));
		assertEquals(List.of("com.example.second", "com.example.second", "com.example.second", "com.example.second",
				"com.example.second", "com.example.second", "com.example.first", "com.example.first"), PlayerSession.players);

		// For a named player only a play is sent, and only when it isn't playing
		assertTrue(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY, "com.example.second"));
		assertTrue(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY, "com.example.first"));
		assertEquals(10, PlayerSession.players.size());
		listener.onDestroy();
	}

	@Test
	public void aNewerWatchSdkIsKeptOnlyOnceTheStoredOneIsADayOld() {
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Three updates in a row end at 24: while the stored value is under a day old, 26 does not
		// replace it, but the lower 24 does.
		for (int sdk : new int[] { 25, 26, 24 })
			command("UPDATE", "{\"SS_WEAR_SDK\":" + sdk + ",\"SYNC_VERSION_WATCH\":0,\"SS_SYNC_VERSION_WATCH\":0,"
					+ "\"ARTIST\":\"\",\"SONG\":\"\",\"IMAGE_OK\":false,\"PLAY_STATE\":-1}");
		assertEquals(24, prefs.getInt("SS_WEAR_SDK", 0));
		// Setting SDK_VER_TIME back a day and a second makes the stored value old enough for 26 to
		// replace it.
		prefs.edit().putLong("SDK_VER_TIME", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1000).commit();
		command("UPDATE", "{\"SS_WEAR_SDK\":26,\"SYNC_VERSION_WATCH\":0,\"SS_SYNC_VERSION_WATCH\":0,"
				+ "\"ARTIST\":\"\",\"SONG\":\"\",\"IMAGE_OK\":false,\"PLAY_STATE\":-1}");
		assertEquals(26, prefs.getInt("SS_WEAR_SDK", 0));
	}

	@Test
	public void withoutALicenceNoCommandActs() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Without the licence flag none of these commands starts a service, and the volume stays
		// at 3.
		for (String command : new String[] { "PLAY", "NEXT", "VOL_UP", "THUMBS_UP", "DELETE", "PLAY_IN3" })
			command(command, "");
		command("QUEUE_ID", "{\"PCK\":\"com.example.player\",\"ID\":12}");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
