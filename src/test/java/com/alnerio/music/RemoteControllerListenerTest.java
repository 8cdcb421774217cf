/*
 * Checks that NotificationListener, once it has notification access, passes the platform
 * RemoteController's metadata and playback state on to the paired watch. The callbacks are run on
 * the controller's own event handler, in the order the platform uses: metadata first, then play
 * state. The test then expects a "/music/detailsL" data item holding the song fields and artwork,
 * and a "music/state" message whose MusicPlayState is PLAYING.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Handler;

import com.alnerio.music.common.MusicPlayState;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerListenerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theRemoteControllersMetaAndStateReachTheWatch() throws Exception {
		// PairedDevice keeps the sent items and messages in static state, so it is cleared before
		// anything is sent.
		PairedDevice.reset();
		MediaSessionListenerTest.grantNotificationAccess(NotificationListener.class);
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		// The listener sets up its remoteController asynchronously, so the test polls until it
		// exists before editing metadata on it.
		waitFor(() -> listener.remoteController != null);

		// What the 4.4 platform hands the listener on its thread: the client's meta, then its play state
		RemoteController.MetadataEditor editor = listener.remoteController.editMetadata();
		editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		editor.putString(MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		editor.putLong(MediaMetadataRetriever.METADATA_KEY_YEAR, 1999);
		editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 200000);
		editor.putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		// The controller's private event handler is read by reflection so that both callbacks run
		// on that thread, one after the other, as the platform would call them.
		Handler platform = ReflectionHelpers.getField(listener.remoteController, "mEventHandler");
		platform.post(() -> {
			listener.onClientMetadataUpdate(editor);
			listener.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING, System.currentTimeMillis(), 1000, 1f);
		});
		// The state message is sent after the metadata, so once it arrives the details data item
		// can be checked.
		waitFor(() -> !PairedDevice.messages().isEmpty());

		DataMap details = PairedDevice.dataItem("/music/detailsL");
		assertNotNull(details);
		assertEquals("Song", details.getString("SONG", null));
		assertEquals("Artist", details.getString("ARTIST", null));
		assertEquals("Jazz", details.getString("GENRE", null));
		// The year is put as a long but arrives as the string "1999".
		assertEquals("1999", details.getString("YEAR", null));
		assertEquals(200000, details.getLong("DURATION", 0));
		assertNotNull(details.getAsset("IMAGE"));
		assertEquals("music/state", PairedDevice.messages().get(0).getPath());
		assertEquals(MusicPlayState.PlayState.PLAYING, new MusicPlayState(PairedDevice.messages().get(0).getData()).state);

		// The service was only created, not run through a full lifecycle, so onDestroy is called
		// directly to let it release the controller.
		listener.onDestroy();
	}
}
