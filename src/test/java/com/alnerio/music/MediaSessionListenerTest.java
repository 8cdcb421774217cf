/*
 * Exercises NotificationListenerL against Robolectric media sessions. It must find a player's
 * controller, register callbacks, and mirror state, queue, current item and metadata to the watch.
 * These go through the PairedDevice double, which records messages and data items. The listener
 * works off the test thread, so asserts wait through waitFor rather than only idling the looper.
 * The second test adds FakeMediaStore to check art read by uri, BPM taken from the song file, and
 * the command used when a player's session is gone.
 */
package com.alnerio.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

import com.alnerio.music.common.MusicPlayState;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PairedDevice;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionListenerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every test starts with no recorded traffic and with notification access granted to
	 * NotificationListenerL.
	 */
	@Before
	public void grantNotificationAccess() {
		PairedDevice.reset();
		grantNotificationAccess(NotificationListenerL.class);
	}

	/** The user granting the listener notification access, as the system stores it. */
	static void grantNotificationAccess(Class<?> listener) {
		Application app = RuntimeEnvironment.getApplication();
		// The flattened component name goes under the secure setting that lists enabled listeners,
		// which the enabled-packages check reads.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app, listener).flattenToString());
	}

	/** The next service this app started with the action, null when there is none. */
	static Intent startedService(String action) {
		// Drains started services in order. Ones with other actions are consumed and lost, so a
		// single call can skip past several.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (action.equals(intent.getAction()))
				return intent;
		return null;
	}

	@Test
	public void aSessionThatStartsPlayingReachesTheWatch() throws Exception {
		MediaSession session = new MediaSession(app, "player");
		List<MediaSession.QueueItem> queue = new ArrayList<>();
		queue.add(new MediaSession.QueueItem(new android.media.MediaDescription.Builder().setTitle("Song").setSubtitle("Artist").build(), 11));
		queue.add(new MediaSession.QueueItem(new android.media.MediaDescription.Builder().setTitle("Next").build(), 12));
		MediaController controller = new MediaController(app, session.getSessionToken());
		shadowOf(controller).setPackageName("com.example.player");
		Bitmap art = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.RED);
		shadowOf(controller).setMetadata(new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
				.putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
				.putString(MediaMetadata.METADATA_KEY_GENRE, "Jazz")
				.putLong(MediaMetadata.METADATA_KEY_YEAR, 1999)
				.putLong(MediaMetadata.METADATA_KEY_DURATION, 180000)
				.putBitmap(MediaMetadata.METADATA_KEY_ART, art)
				.build());
		MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
		// Registered with the session manager, so the listener can find the controller among the
		// active sessions.
		shadowOf(manager).addController(controller);

		// On 5.0 and later this is the one listener of the app that the host binds
		List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(new Intent(NotificationListenerService.SERVICE_INTERFACE), 0);
		assertEquals(1, listeners.size());
		assertEquals(NotificationListenerL.class.getName(), listeners.get(0).serviceInfo.name);
		NotificationListenerL listener = Robolectric.buildService(NotificationListenerL.class).create().get();
		// The test waits until the controller holds a callback, since the listener registers it
		// asynchronously.
		waitFor(() -> !shadowOf(controller).getCallbacks().isEmpty());

		shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
				.setState(PlaybackState.STATE_PLAYING, 5000, 1f).setActiveQueueItemId(11).build());
		// Playing with active item 11 yields three messages: queue, state and queue id, as the
		// path list below confirms.
		waitFor(() -> PairedDevice.messages().size() >= 3);
		// The player's queue, as the platform hands it to the session's callbacks
		shadowOf(controller).getCallbacks().get(0).onQueueChanged(queue);

		DataMap details = PairedDevice.dataItem("/music/detailsL");
		assertNotNull(details);
		assertEquals("Song", details.getString("SONG", null));
		assertEquals("Artist", details.getString("ARTIST", null));
		assertEquals("Jazz", details.getString("GENRE", null));
		// The year is put as a long and arrives as the string "1999".
		assertEquals("1999", details.getString("YEAR", null));
		assertEquals(180000, details.getLong("DURATION", 0));
		assertNotNull(details.getAsset("IMAGE"));
		// A 40-character hash of the art travels alongside the image asset.
		assertEquals(40, details.getString("ART_HASH", "").length());

		List<String> paths = new ArrayList<>();
		for (MessageEvent message : PairedDevice.messages())
			paths.add(message.getPath());
		// The second queue message comes from onQueueChanged, after the three messages sent for
		// the playing state.
		assertEquals(List.of("music/queue", "music/state", "music/queueId", "music/queue"), paths);
		// The queue id message is the 8-byte long 11, the active item. ByteBuffer reads big-endian
		// by default.
		assertEquals(11, java.nio.ByteBuffer.wrap(PairedDevice.messages().get(2).getData()).getLong());
		assertTrue(new String(PairedDevice.messages().get(3).getData()).contains("\"TIT\":\"Next\""));
		assertEquals(MusicPlayState.PlayState.PLAYING, new MusicPlayState(PairedDevice.messages().get(1).getData()).state);

		// The same state again is not sent again
		shadowOf(controller).executeOnPlaybackStateChanged(controller.getPlaybackState());
		Thread.sleep(300);
		// The count is still four after 300 ms, since an unchanged state is not resent.
		assertEquals(4, PairedDevice.messages().size());

		// UPDATE_META forces a full resend, the data item put anew
		app.sendBroadcast(new Intent("com.alnerio.music.AbstractNotificationListener.UPDATE_META"));
		shadowOf(Looper.getMainLooper()).idle();
		// Waits for at least three more messages and a details object that differs by identity
		// from the earlier one.
		waitFor(() -> PairedDevice.messages().size() >= 7 && PairedDevice.dataItem("/music/detailsL") != details);

		// A stopped session clears the active player
		shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
				.setState(PlaybackState.STATE_STOPPED, 0, 1f).build());
		// Stopping empties activePackage, and the last state message sent must decode as STOPPED.
		waitFor(() -> listener.activePackage.isEmpty());
		MessageEvent lastState = null;
		for (MessageEvent message : PairedDevice.messages())
			if (message.getPath().equals("music/state"))
				lastState = message;
		assertEquals(MusicPlayState.PlayState.STOPPED, new MusicPlayState(lastState.getData()).state);

		listener.onDestroy();
		// Destroyed at once, while its thread may still start the client: the thread ends
		NotificationListenerL early = Robolectric.buildService(NotificationListenerL.class).create().get();
		early.onDestroy();
		// The thread must already have ended when onDestroy returns.
		assertFalse(early.thread.isAlive());
	}

	@Test
	public void powerampsArtGoesByUriAndAKeyWithoutItsSessionPlaysIt() throws Exception {
		String poweramp = "com.maxmpz.audioplayer";
		// Storage permission and a provider under the media authority let the listener query the
		// library and open album art.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		MediaController controller = new MediaController(app, new MediaSession(app, "poweramp").getSessionToken());
		shadowOf(controller).setPackageName(poweramp);
		shadowOf(controller).setMetadata(new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
				.putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
				.putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
				.build());
		// The playing state is set before the listener starts, so the listener must find it at
		// creation rather than through a callback.
		shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
		MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
		shadowOf(manager).addController(controller);

		NotificationListenerL listener = Robolectric.buildService(NotificationListenerL.class).create().get();
		waitFor(() -> PairedDevice.dataItem("/music/detailsL") != null);
		GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
		InputStream art = Wearable.DataApi.getFdForAsset(client, PairedDevice.dataItem("/music/detailsL").getAsset("IMAGE"))
				.await(1, TimeUnit.SECONDS).getInputStream();
		// The asset's bytes are the library's art, not the 200 by 200 bitmap from the session.
		assertArrayEquals(FakeMediaStore.ART, art.readAllBytes());
		// The BPM from the file of the session's artist
		assertEquals(120, PairedDevice.dataItem("/music/detailsL").getInt("BPM", 0));
		// A title the library lacks: the artist's file
		assertNotNull(new Meta(List.of("Unknown", "Artist"), null, null, 0).findSongUri(app));

		// Poweramp the source, but its session gone: a key for it is its play command
		shadowOf(manager).clearControllers();
		// The player becomes the source app while no controller exists, so the key has no session
		// to go to.
		listener.wearSendHelper.setSourceApp(poweramp);
		// false means no session took the key, so a command intent is started for the package
		// instead.
		assertFalse(listener.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY, poweramp));
		Intent command = startedService("com.maxmpz.audioplayer.API_COMMAND");
		assertEquals(poweramp, command.getPackage());
		assertEquals(1, command.getIntExtra("cmd", 0));

		listener.onDestroy();
	}

	/**
	 * Polls every 50 ms for up to 100 tries, about five seconds, then asserts once more so that a
	 * timeout fails with "timed out".
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue("timed out", condition.getAsBoolean());
	}
}
