/*
 * Robolectric tests of the MusicMain player on a 227dp square screen. start stores a play state
 * and builds the activity through its whole lifecycle, and pages lists the fragment in each pager
 * column. Together they check which pages each play state and UI setting gives, and how a built or
 * recreated player follows UPDATE_META broadcasts and a stored queue. Other cases cover round
 * insets, the art fade, a VOICE start and the notification-only mode.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.PlayQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp")
public class MusicMainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * PLAY_STATE is written as the enum ordinal before the activity is built, so its pages are
	 * made for that state.
	 */
	private MusicMain start(MusicPlayState.PlayState state) {
		prefs.edit().putInt("PLAY_STATE", state.ordinal()).commit();
		return Robolectric.buildActivity(MusicMain.class).setup().get();
	}

	/** Which page sits in each column, by the class of its fragment (and action), all pages made. */
	private static List<String> pages(MusicMain player) {
		// Raising the offscreen limit to the column count makes the pager create every column's
		// fragment, and idling the main looper lets it do so. Each one is then found by its
		// "android:switcher:<pager id>:<column>" tag. Only row 0 is read, and action pages add ":"
		// and their action type.
		FragmentGridPagerAdapter adapter = (FragmentGridPagerAdapter) player.mGridViewPager.getAdapter();
		player.mGridViewPager.setOffscreenPageLimit(adapter.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		List<String> pages = new ArrayList<>();
		for (int col = 0; col < adapter.getColumnCount(0); col++) {
			Fragment page = player.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + col);
			pages.add(page.getClass().getSimpleName() + (page instanceof ActionFragment ? ":" + ((ActionFragment) page).mActionType : ""));
		}
		return pages;
	}

	@Test
	public void thePlayerShowsTheTrackAndFollowsUpdates() throws Exception {
		// A 100x100 PNG in files/art.png together with IMAGE_OK true gives the player art to load.
		Bitmap art = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/art.png")) {
			art.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putString("ARTIST", "Artist").putString("SONG", "Song").putBoolean("IMAGE_OK", true).commit();
		MusicMain player = start(MusicPlayState.PlayState.PLAYING);
		// With default settings while playing, the details page is followed by two compact pages
		// and the extended details page.
		assertEquals(List.of("DetailsFragment", "CompactFragment", "CompactFragment", "ExtendedDetailsFragment"), pages(player));
		TextView artist = player.findViewById(R.id.artist);
		assertEquals("Artist", artist.getText().toString());
		// A round watch's insets are remembered
		player.findViewById(R.id.background).dispatchApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
		assertTrue(MusicMain.isRound(app));

		// The art fades in behind the pages
		ImageView background = player.findViewById(R.id.background);
		// The art loads off the main thread; waitFor retries, idling the main looper on each try,
		// until the background holds the TransitionDrawable that fades it in.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return background.getDrawable() instanceof TransitionDrawable;
		});

		// UPDATE_META refreshes the pages, UPDATE_QUEUE brings in the queue page
		prefs.edit().putString("ARTIST", "Other artist").commit();
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Other artist", ((TextView) player.findViewById(R.id.artist)).getText().toString());
		// Made again, as after a configuration change, it still follows them
		ActivityController<MusicMain> again = Robolectric.buildActivity(MusicMain.class).setup().recreate();
		prefs.edit().putString("ARTIST", "Third artist").commit();
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Third artist", ((TextView) again.get().findViewById(R.id.artist)).getText().toString());
		PlayQueue queue = new PlayQueue("com.example.player");
		queue.addItem(1, "Song", null);
		// Storing the queue is enough to bring the queue page into column 1, with no broadcast
		// sent by the test.
		PlayQueue.storeQueue(app, new String(queue.toJsonBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("QueueFragment", pages(player).get(1));

		// The voice screen opens first for a VOICE start
		Robolectric.buildActivity(MusicMain.class, new Intent(app, MusicMain.class).setAction("VOICE")).setup();
		assertEquals(VoiceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachSettingAndPlayStateHasItsPages() {
		// Rating always on and extended info off turn the last page into a third compact page
		// instead of ExtendedDetailsFragment.
		prefs.edit().putBoolean("FIELD_SS_SHOW_RATING_ALWAYS", true).putBoolean("FIELD_SS_SHOW_EXTENDED_INFO", false).commit();
		assertEquals(List.of("DetailsFragment", "CompactFragment", "CompactFragment", "CompactFragment"),
				pages(start(MusicPlayState.PlayState.PLAYING)));

		// Sparse gives one ActionFragment per action; playing, the first action is PAUSE, labelled
		// "Pause", and its button starts SendToMobileService with action PAUSE.
		prefs.edit().putInt("FIELD_SS_APP_UI", MusicMain.AppUiType.Sparse.ordinal()).putBoolean("FIELD_SS_SHOW_RATING_ALWAYS", false).commit();
		MusicMain sparse = start(MusicPlayState.PlayState.PLAYING);
		assertEquals(List.of("DetailsFragment", "ActionFragment:PAUSE", "ActionFragment:NEXT", "ActionFragment:PREV",
				"ActionFragment:PLAY_IN", "ActionFragment:VOICE", "ActionFragment:VOL_UP", "ActionFragment:VOL_DOWN"), pages(sparse));
		View pause = sparse.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		assertEquals("Pause", ((TextView) pause.findViewById(R.id.text)).getText().toString());
		pause.findViewById(R.id.button).performClick();
		Intent command = MediaSessionListenerTest.startedService("PAUSE");
		assertEquals(SendToMobileService.class.getName(), command.getComponent().getClassName());
		// The action order depends on the state: paused leads with PLAY, stopped with VOICE and
		// PLAY_IN.
		assertEquals(List.of("PLAY", "NEXT", "PREV", "PLAY_IN", "VOICE", "VOL_UP", "VOL_DOWN"), start(MusicPlayState.PlayState.PAUSED).mActionList);
		assertEquals(List.of("VOICE", "PLAY_IN", "PLAY", "NEXT", "PREV", "VOL_UP", "VOL_DOWN"),
				start(MusicPlayState.PlayState.STOPPED).mActionList);
		// Opened before the phone sent a state: the action pages come with the first one
		prefs.edit().remove("PLAY_STATE").commit();
		MusicMain waiting = Robolectric.buildActivity(MusicMain.class).setup().get();
		assertEquals(List.of("DetailsFragment"), pages(waiting));
		prefs.edit().putInt("PLAY_STATE", MusicPlayState.PlayState.PLAYING.ordinal()).commit();
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, pages(waiting).size());
		prefs.edit().putBoolean("FIELD_SS_SHOW_RATING_ALWAYS", true).putBoolean("FIELD_SS_RATING_TO_FILE", true).commit();
		MusicMain player = start(MusicPlayState.PlayState.PLAYING);
		// -1 is no enum ordinal; with rating always and rating to file on, it gives a combined
		// PLAY_PAUSE and adds THUMBS_UP, THUMBS_DOWN and DELETE.
		prefs.edit().putInt("PLAY_STATE", -1).commit();
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_META"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("PLAY_PAUSE", "NEXT", "PREV", "THUMBS_UP", "THUMBS_DOWN", "DELETE", "PLAY_IN", "VOICE", "VOL_UP", "VOL_DOWN"),
				player.mActionList);

		// Notification only: the notification is posted and the player closes
		prefs.edit().putInt("FIELD_SS_APP_UI", MusicMain.AppUiType.Notification.ordinal()).commit();
		assertTrue(start(MusicPlayState.PlayState.PLAYING).isFinishing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY));

		// Swipe has the compact pages
		prefs.edit().putInt("FIELD_SS_APP_UI", MusicMain.AppUiType.Swipe.ordinal()).commit();
		assertEquals(List.of("DetailsFragment", "CompactFragment", "CompactFragment", "CompactFragment"),
				pages(start(MusicPlayState.PlayState.PLAYING)));
	}
}
