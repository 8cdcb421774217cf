/*
 * Checks the rules the phone and watch share, using Robolectric. A play state goes from the phone
 * to the watch as JSON bytes and is stored in default preferences. A play queue makes the same
 * trip, and one of its items goes back as a command. The bytes of the log database are reopened on
 * the other side as a log database. playingOnPhone builds the phone-side state that both
 * play-state tests start from.
 */
package com.alnerio.music.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playStateTravelsFromPhoneToWatchAndRunsOnWithTheClock() {
		MusicPlayState phone = playingOnPhone(10000);

		// The watch side is rebuilt only from the phone's JSON bytes, as the receiving device
		// would rebuild it.
		MusicPlayState watch = new MusicPlayState(phone.toJsonBytes());
		assertEquals(MusicPlayState.PlayState.PLAYING, watch.state);
		assertTrue(watch.isValid());
		// The 500 ms tolerance leaves room for the clock running on between building the state and
		// reading its position.
		assertEquals(10000, watch.getCurrentPosition(), 500);

		// Stamped 3 s ago by a phone whose clock is 5 s ahead: 3 s of play here too
		long now = System.currentTimeMillis();
		// The phone clock reads now+5000 and the stamp is now+2000, so 3 s have passed on the
		// phone. 1000 + 3000 gives the 4000 expected below, whatever the two clocks differ by.
		String ahead = "{\"STATE\":1,\"POS\":1000,\"SPEED\":1,\"TIME\":" + (now + 2000) + ",\"TIME_NOW\":" + (now + 5000)
				+ ",\"SS_SYNC_VERSION_MOB\":0,\"SYNC_VERSION_MOB\":0}";
		new MusicPlayState(ahead.getBytes()).save(app);
		MusicPlayState stored = MusicPlayState.getCurrentState(app);
		assertEquals(MusicPlayState.PlayState.PLAYING, MusicPlayState.getCurrentPlayState(app));
		assertEquals(4000, stored.getCurrentPosition(), 500);
		assertTrue(stored.isPositionValid(60000));
		// 4000 of 60000 scaled to 1000 is about 66.7, so 66 holds within the tolerance.
		assertEquals(66, stored.getPositionOutOf(60000, 1000), 10);

		// Without a position the state is sent alone and gives no progress
		phone.position = -1;
		// Position -1 stands for no position: the state still arrives, but neither the live copy
		// nor the stored one counts as having a valid position.
		MusicPlayState invalid = new MusicPlayState(phone.toJsonBytes());
		assertEquals(MusicPlayState.PlayState.PLAYING, invalid.state);
		assertEquals(-1, invalid.getCurrentPosition());
		assertFalse(invalid.isPositionValid(60000));
		invalid.save(app);
		assertFalse(MusicPlayState.getCurrentState(app).isPositionValid(60000));

		// Ints outside the enum, both MAX's own ordinal and negatives, map to UNKNOWN.
		assertEquals(MusicPlayState.PlayState.UNKNOWN, MusicPlayState.getPlayStateFromInt(MusicPlayState.PlayState.MAX.ordinal()));
		assertEquals(MusicPlayState.PlayState.UNKNOWN, MusicPlayState.getPlayStateFromInt(-1));
	}

	@Test
	public void saveAsksForAnUpdateOnlyWhenTheSyncVersionsDiffer() {
		// Both mob and watch pairs are equal (3/3 and 5/5), so save must report that no update is
		// needed.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(MusicCommon.SYNC_VERSION_MOB, 3).putInt(MusicCommon.SS_SYNC_VERSION_MOB, 5)
				.putInt("SYNC_VERSION_WATCH", 3).putInt("SS_SYNC_VERSION_WATCH", 5).commit();
		assertFalse(new MusicPlayState(playingOnPhone(0).toJsonBytes()).save(app));

		// Only SS_SYNC_VERSION_MOB moves to 6, against 5 on the watch side, and that one
		// difference is enough for save to return true.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MusicCommon.SS_SYNC_VERSION_MOB, 6).commit();
		assertTrue(new MusicPlayState(playingOnPhone(0).toJsonBytes()).save(app));
	}

	private MusicPlayState playingOnPhone(int position) {
		MusicPlayState phone = new MusicPlayState(app);
		phone.state = MusicPlayState.PlayState.PLAYING;
		phone.position = position;
		phone.setStartTime(1);
		return phone;
	}

	@Test
	public void queueTravelsFromPhoneToWatchAndItsItemBack() {
		// Item 8 has a null title, and the watch must leave it out. That is why two items arrive
		// and id 9 sits at index 1.
		PlayQueue phone = new PlayQueue("com.example.player");
		phone.addItem(7, "First", "Artist");
		phone.addItem(8, null, "untitled");
		phone.addItem(9, "Second", null);

		PlayQueue.storeQueue(app, new String(phone.toJsonBytes()));
		PlayQueue.storeQueueId(app, 9);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// storeQueue and storeQueueId each broadcast UPDATE_QUEUE once, hence exactly two intents.
		assertEquals(2, broadcasts.size());
		for (Intent broadcast : broadcasts)
			assertEquals("com.alnerio.music.MusicMain.UPDATE_QUEUE", broadcast.getAction());

		PlayQueue watch = new PlayQueue();
		watch.loadFromPrefs(app);
		assertTrue(PlayQueue.shouldShowQueue(app));
		assertEquals(2, watch.size());
		assertEquals("First", watch.get(0).title.toString());
		assertEquals("Artist", watch.get(0).subtitle.toString());
		assertEquals("Second", watch.get(1).title.toString());
		assertEquals(1, watch.getIndexOfId(PlayQueue.getQueueId(app)));
		assertEquals(-1, watch.getIndexOfId(8));

		PlayQueue command = new PlayQueue();
		// The watch message for index 1 must carry id 9 and the player's package name, so the
		// phone knows which item to play and in which app.
		command.addFromJson(new String(watch.createWatchMessage(1)));
		assertEquals(9, command.getFirstId());
		assertEquals("com.example.player", command.getPackageName());

		// A queue with no items turns the queue display off again.
		PlayQueue.storeQueue(app, new String(new PlayQueue("com.example.player").toJsonBytes()));
		assertFalse(PlayQueue.shouldShowQueue(app));
	}

	@Test
	public void logDatabaseBytesOpenAsALogDatabaseOnTheOtherDevice() throws Exception {
		Log.d("WATCH", "a watch line");
		File copy = new File(app.getCacheDir(), "paired-node");
		try (FileOutputStream out = new FileOutputStream(copy)) {
			// The raw database bytes go to a file, as if received from the paired node, and are
			// opened by path with a new helper.
			out.write(Log.getDatabaseBytes());
		}
		LogDatabaseHelper received = new LogDatabaseHelper(app, copy.getPath());
		assertTrue(received.dumpLogs().contains("DEBUG - WATCH: a watch line"));
		received.close();
	}
}
