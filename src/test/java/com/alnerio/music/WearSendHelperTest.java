package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;

import com.alnerio.music.common.MusicPlayState;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PairedDevice;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WearSendHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WearSendHelper helper;

	@Before
	public void connect() {
		PairedDevice.reset();
		helper = new WearSendHelper(app);
	}

	private static Meta meta(String title, String artist, Bitmap artwork) {
		// Only the title, artist and artwork vary; the other arguments are the same for every
		// test.
		return new Meta(Arrays.asList(title, artist), null, artwork, 1000);
	}

	private static Bitmap art(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void metaIsSentWhenItsTextSourceOrArtChangesOrWhenForced() {
		helper.updateMeta(meta("Song", "Artist", null), false);
		DataMap first = PairedDevice.dataItem("/music/detailsL");
		// A first send with no art asks the watch to clear its art.
		assertTrue(first.getBoolean("CLEAR_ART", false));

		helper.updateMeta(meta("Song", "Artist", null), false);
		// Identical meta leaves the very same stored object, so nothing was sent.
		assertSame(first, PairedDevice.dataItem("/music/detailsL"));

		// An emptied artist alone is no new meta
		helper.updateMeta(meta("Song", "", null), false);
		assertSame(first, PairedDevice.dataItem("/music/detailsL"));

		// The first art for the same song is sent without clearing the art
		helper.updateMeta(meta("Song", "Artist", art(100, 100, Color.RED)), false);
		DataMap withArt = PairedDevice.dataItem("/music/detailsL");
		assertNotSame(first, withArt);
		assertFalse(withArt.getBoolean("CLEAR_ART", false));

		// The same colour and size are not resent, while the blue art below, of the same size, is,
		// so a change in the pixels alone counts as new art.
		helper.updateMeta(meta("Song", "Artist", art(100, 100, Color.RED)), false);
		assertSame(withArt, PairedDevice.dataItem("/music/detailsL"));

		helper.updateMeta(meta("Song", "Artist", art(100, 100, Color.BLUE)), false);
		DataMap newArt = PairedDevice.dataItem("/music/detailsL");
		assertNotSame(withArt, newArt);

		// Passing true forces a send even though nothing changed.
		helper.updateMeta(meta("Song", "Artist", art(100, 100, Color.BLUE)), true);
		assertNotSame(newArt, PairedDevice.dataItem("/music/detailsL"));

		helper.updateMeta(meta("Other song", "Artist", null), false);
		assertEquals("Other song", PairedDevice.dataItem("/music/detailsL").getString("SONG", null));
	}

	@Test
	public void aStateThatFailedToSendIsSentOnTheNextUpdate() {
		MusicPlayState playing = new MusicPlayState(app);
		playing.state = MusicPlayState.PlayState.PLAYING;
		PairedDevice.setReachable(false);
		helper.updateState(playing, false);
		assertTrue(PairedDevice.messages().isEmpty());

		PairedDevice.setReachable(true);
		helper.updateState(playing, false);
		helper.updateState(playing, false);
		assertEquals(1, PairedDevice.messages().size());
		assertEquals("music/state", PairedDevice.messages().get(0).getPath());
	}

	@Test
	public void artIsCroppedToACentredSquareOf320Pixels() throws Exception {
		// The 640×480 art arrives as 320×320; the largest square that fits it is 480 px on a side.
		helper.updateMeta(meta("Song", "Artist", art(640, 480, Color.GREEN)), false);

		GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
		// The image asset is read back through the Data API's file descriptor, waiting up to one
		// second.
		Bitmap sent = BitmapFactory.decodeStream(Wearable.DataApi.getFdForAsset(client,
				PairedDevice.dataItem("/music/detailsL").getAsset("IMAGE")).await(1, TimeUnit.SECONDS).getInputStream());
		assertEquals(320, sent.getWidth());
		assertEquals(320, sent.getHeight());
	}

	@Test
	public void refusedArtIsDroppedAndARefusedItemPostsTheFeedbackNoteOnce() {
		// FakeMediaStore answers the "media" authority; the art path below points into it, and the
		// meta is still sent with its text but with no IMAGE key.
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		Meta denied = meta("Song", "Artist", null);
		denied.path = "content://media/external/audio/albumart/6";
		helper.updateMeta(denied, false);
		DataMap sent = PairedDevice.dataItem("/music/detailsL");
		assertEquals("Song", sent.getString("SONG", null));
		assertFalse(sent.containsKey("IMAGE"));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// When data items are refused, the helper posts notification 210, whose tap opens
		// SettingsActivity.
		PairedDevice.setRefusingDataItems(true);
		helper.updateMeta(meta("Other song", "Artist", art(100, 100, Color.RED)), false);
		Notification note = shadowOf(notifications).getNotification(210);
		assertNotNull(note);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// After cancelAll, a further refused item posts nothing, which shows the note appears only
		// once.
		notifications.cancelAll();
		helper.updateMeta(meta("Third song", "Artist", null), false);
		assertNull(shadowOf(notifications).getNotification(210));
	}

	@Test
	public void ratingsAreWrittenOncePerTrackAndSkippedWhereAsked() throws Exception {
		// External storage must report as mounted for the ratings directory to be usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		File ratings = app.getExternalFilesDir("ratings");
		// The current meta supplies the song and artist written into rating lines; clearing the
		// started services means that later reads see only services the ratings start.
		helper.updateMeta(meta("Song", "Artist", null), false);
		shadowOf(app).clearStartedServices();

		// FIELD_SS_RATING_TO_FILE is still off, so nothing is written.
		helper.handleRating(RatingCompat.newThumbRating(true));
		assertFalse(new File(ratings, "music_thumbs_up.txt").exists());

		prefs.edit().putBoolean("FIELD_SS_RATING_TO_FILE", true).commit();
		// Two thumbs up on one track produce a single line ending " ||| Song ||| Artist", and no
		// service is started.
		helper.handleRating(RatingCompat.newThumbRating(true));
		helper.handleRating(RatingCompat.newThumbRating(true));
		List<String> up = Files.readAllLines(new File(ratings, "music_thumbs_up.txt").toPath());
		assertEquals(1, up.size());
		assertTrue(up.get(0).endsWith(" ||| Song ||| Artist"));
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("FIELD_SS_RATINGS_SKIP", true).commit();
		// With FIELD_SS_RATINGS_SKIP on, a thumbs down is written and also starts a service
		// carrying KEYCODE_MEDIA_NEXT.
		helper.handleRating(RatingCompat.newThumbRating(false));
		assertEquals(1, Files.readAllLines(new File(ratings, "music_thumbs_down.txt").toPath()).size());
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(app).getNextStartedService().getIntExtra("key", 0));

		// The heart taken away deletes and skips; a heart given does neither
		helper.handleRating(RatingCompat.newHeartRating(true));
		assertFalse(new File(ratings, "music_delete.txt").exists());
		helper.handleRating(RatingCompat.newHeartRating(false));
		assertTrue(new File(ratings, "music_delete.txt").exists());
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(app).getNextStartedService().getIntExtra("key", 0));
	}
}
