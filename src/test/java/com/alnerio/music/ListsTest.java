/*
 * Drives ListsActivity on a 227 dp screen, whose pager shows the synced play queue on page 0 and
 * the play-in lists from the phone on page 1. Setup stores a two-item queue with item 2 current,
 * plus two list names split on **RB** and paired with ids 3 and 7. Taps go through real touch
 * events. After each launch or broadcast the main looper is idled, so posted work runs before the
 * asserts.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alnerio.music.common.PlayQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp")
public class ListsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void syncedFromThePhone() {
		PlayQueue queue = new PlayQueue("com.example.player");
		queue.addItem(1, "First", null);
		queue.addItem(2, "Second", "Artist");
		PlayQueue.storeQueue(app, new String(queue.toJsonBytes()));
		PlayQueue.storeQueueId(app, 2);
		prefs.edit().putString("FIELD_SYNC_NAME_LIST", "Spotify**RB**Morning").putString("FIELD_SYNC_ID_LIST", "3,7").commit();
	}

	private Activity lists() {
		// PREFER_PLAY makes the activity open on the play-in page. Setup and visible lay out the
		// views, so rows can be found and tapped.
		Activity lists = Robolectric.buildActivity(ListsActivity.class, new Intent(app, ListsActivity.class).setAction("PREFER_PLAY"))
				.setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return lists;
	}

	private static WearableListView list(Activity lists, int page) {
		// Pages are found through the fragment tag the pager adapter builds from the pager id and
		// the page index. Page 1 stays reachable this way even when it is the only page shown.
		return (WearableListView) lists.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
	}

	/** A tap on the list's row, as the touch screen delivers it. */
	private static void tap(WearableListView list, int row) {
		View child = list.getLayoutManager().findViewByPosition(row);
		// The centre of the row's view, in the list's own coordinates, so the touch lands on that
		// row.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void theQueueMarksTheCurrentItemAndPlaysTheOneTapped() {
		Activity lists = lists();
		WearableListView queue = list(lists, 0);
		// Row 0 holds id 1 and has no marker image. Row 1 holds id 2, the stored current id, and
		// shows one.
		assertNull(((ImageView) queue.getLayoutManager().findViewByPosition(0).findViewById(R.id.image)).getDrawable());
		assertNotNull(((ImageView) queue.getLayoutManager().findViewByPosition(1).findViewById(R.id.image)).getDrawable());

		tap(queue, 0);
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals("QUEUE_ID", command.getAction());
		// The tapped row's id and the queue's package travel as JSON bytes in the data extra.
		assertEquals("{\"PCK\":\"com.example.player\",\"ID\":1}", new String(command.getByteArrayExtra("data")));

		// After a full update the queue page still gets the queue's updates
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_ALL"));
		shadowOf(Looper.getMainLooper()).idle();
		PlayQueue longer = new PlayQueue("com.example.player");
		longer.addItem(1, "First", null);
		longer.addItem(2, "Second", "Artist");
		longer.addItem(3, "Third", null);
		PlayQueue.storeQueue(app, new String(longer.toJsonBytes()));
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_QUEUE"));
		shadowOf(Looper.getMainLooper()).idle();
		// Three rows show that the newly stored three-item queue replaced the two-item one.
		assertEquals(3, list(lists, 0).getAdapter().getItemCount());

		// Without a queue the play-in list takes the only page
		PlayQueue.storeQueue(app, new String(new PlayQueue("com.example.player").toJsonBytes()));
		app.sendBroadcast(new Intent("com.alnerio.music.MusicMain.UPDATE_QUEUE"));
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = lists.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		// The fragment tagged for page 1 is now the pager's only child.
		assertSame(list(lists, 1), pager.getChildAt(0));
	}

	@Test
	public void thePlayInListPlaysOnThePhoneOrOpensSpotifyHere() {
		// PREFER_PLAY, from the player's lists button, opens on the play-in list
		Activity lists = lists();
		assertEquals(1, ((ViewPager) lists.findViewById(R.id.pager)).getCurrentItem());
		tap(list(lists, 1), 1);
		// Row 1 is the list with id 7, so the command's action carries that id, and the activity
		// then closes.
		assertEquals("PLAY_IN7", shadowOf(app).getNextStartedService().getAction());
		assertTrue(lists.isFinishing());

		// Once the package in row 0 has a launcher on this device, tapping it starts that launcher
		// activity here and sends no command to the phone.
		SettingsSyncTest.addLauncher("com.spotify.music", "com.spotify.music.Main");
		lists = lists();
		tap(list(lists, 1), 0);
		assertEquals("com.spotify.music.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void syncedNamesAndIdsPairUpByPosition() throws Exception {
		new File(app.getFilesDir(), "icon_3").createNewFile();
		// Names split on **RB** into Rock, Jazz, an empty name and Folk, and they pair by position
		// with 12, x, 9 and 4. Jazz drops for its non-numeric id, and the empty name drops
		// together with 9.
		prefs.edit().putString("FIELD_SYNC_NAME_LIST", "Rock**RB**Jazz**RB****RB**Folk").putString("FIELD_SYNC_ID_LIST", "12,x,9,4").commit();
		ArrayList<PlayListItem> items = PlayListActivity.getItems(app, null);
		assertEquals(2, items.size());
		assertEquals("Rock", items.get(0).name);
		assertEquals(12, items.get(0).id);
		// Icons are named by position, not by id. Rock at position 0 has no icon_0 file, while
		// Folk at position 3 picks up icon_3 although its id is 4.
		assertNull(items.get(0).icon);
		assertEquals("Folk", items.get(1).name);
		assertEquals(4, items.get(1).id);
		assertEquals("icon_3", items.get(1).icon.getName());

		// Lists that don't pair up leave the items as they were
		prefs.edit().putString("FIELD_SYNC_ID_LIST", "1,2").commit();
		// Four names against two ids don't pair, so the list passed in comes back with its two
		// items.
		assertEquals(2, PlayListActivity.getItems(app, items).size());
	}
}
