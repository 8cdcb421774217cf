/*
 * Robolectric tests for the play-in list screen and for PlayInActivity.launchPlayIn. The first
 * test drives the screen end to end. It reorders, hides and taps rows, then adds an app and a
 * shortcut through activity results, and finally checks the warning link and the sync request on
 * destroy. The second test writes entries straight into a DatabaseHelper. It then checks how each
 * kind of entry is launched: a plain app, Poweramp, a stored shortcut, a search shortcut and an
 * unknown id.
 */
package com.alnerio.music;

import static com.alnerio.music.SettingsSyncTest.installPlayer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayInActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the stored entries rather than the adapter, so the assertions check the order and
	 * flags kept in the database after each click.
	 */
	private static List<PlayInEntry> entries(PlayInActivity activity) {
		return activity.databaseHelper.getAllEntries();
	}

	@Test
	public void thePlayInListKeepsItsEntriesAndHandsThemOn() {
		installPlayer("com.spotify.music", "Spotify");
		installPlayer("com.maxmpz.audioplayer", "Poweramp");
		installPlayer("com.example.player", "Example");
		ActivityController<PlayInActivity> controller = Robolectric.buildActivity(PlayInActivity.class).setup();
		PlayInActivity activity = controller.get();
		ListView list = activity.listView;
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Poweramp", entries(activity).get(0).title);

		// getView with a null convertView inflates a fresh row for that position, so the click
		// acts on the current entry there. Down on row 0 moves Spotify to the top, and up on row 1
		// moves Poweramp back.
		list.getAdapter().getView(0, null, list).findViewById(R.id.down).performClick();
		assertEquals("Spotify", entries(activity).get(0).title);
		list.getAdapter().getView(1, null, list).findViewById(R.id.up).performClick();
		assertEquals("Poweramp", entries(activity).get(0).title);
		list.getAdapter().getView(0, null, list).findViewById(R.id.enable).performClick();
		assertTrue(entries(activity).get(0).hidden);

		// Tapping a whole row starts a service with the action "play_in" and an "id" extra that
		// equals the row id of the entry at that position.
		list.getAdapter().getView(1, null, list).performClick();
		Intent playIn = shadowOf(app).getNextStartedService();
		assertEquals("play_in", playIn.getAction());
		assertEquals(entries(activity).get(1).rowId, playIn.getLongExtra("id", 0));

		// An app from the picker
		activity.onAddApp(null);
		// Answers the picker the activity started for result with a component in the Example
		// package. The new entry goes to position 2 and takes the installed label as its title.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setComponent(new ComponentName("com.example.player", "com.example.player.Main")));
		assertEquals("Example", entries(activity).get(2).title);

		// A shortcut: the picked shortcut activity, then its shortcut
		activity.onAddShortcut(null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName("com.example.player", "com.example.player.Shortcuts")));
		Intent shortcut = new Intent("com.example.player.PLAYLIST").setComponent(new ComponentName("com.example.player", "com.example.player.Playlist"))
				.putExtra("playlist", "Morning").putExtra("id", 42L).putExtra("shuffle", 1).putExtra("ignored", 1.5f);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Morning"));
		PlayInEntry morning = entries(activity).get(3);
		assertTrue(morning.shortcut);
		assertEquals("Morning", morning.title);
		assertEquals("com.example.player.Playlist", morning.className);
		// Extras are stored as "key,value" strings in three-slot arrays, one per type: String,
		// long and int. Only the first slot is used here, and the float extra "ignored" appears in
		// none of these arrays.
		assertArrayEquals(new String[] { "playlist,Morning", null, null }, morning.stringValues);
		assertArrayEquals(new String[] { "id,42", null, null }, morning.longValues);
		assertArrayEquals(new String[] { "shuffle,1", null, null }, morning.intValues);

		TextView warning = activity.findViewById(R.id.warning);
		assertTrue(warning.getText().toString().endsWith(activity.getString(R.string.give_feedback)));
		// The warning text ends with the feedback string and carries exactly one URLSpan.
		assertEquals(1, ((Spanned) warning.getText()).getSpans(0, warning.length(), URLSpan.class).length);

		// Leaving the screen requests the settings sync
		shadowOf(app).clearStartedServices();
		controller.pause().stop().destroy();
		assertEquals("check_version", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void entriesLaunchAsAppsOrAsTheirStoredShortcuts() {
		// A helper on the same application database the activity uses; it is closed at the end of
		// the test.
		DatabaseHelper db = new DatabaseHelper(app);
		SettingsSyncTest.addLauncher("com.example.player", "com.example.player.Main");
		long app1 = save(db, entry("Example", "com.example.player", false));
		long poweramp = save(db, entry("Poweramp", "com.maxmpz.audioplayer", false));
		PlayInEntry stored = entry("Morning", "com.example.player", true);
		stored.action = "com.example.player.PLAYLIST";
		stored.className = "com.example.player.Playlist";
		stored.flags = 0;
		stored.stringValues[0] = "playlist,Morning";
		stored.longValues[0] = "id,42";
		stored.intValues[0] = "shuffle,x";
		long morning = save(db, stored);
		long search = save(db, entry("Road trip", "com.google.android.music", true));

		// For an app entry, launchPlayIn returns the package name and starts the launcher activity
		// registered by addLauncher.
		assertEquals("com.example.player", PlayInActivity.launchPlayIn(app1, app, db));
		assertEquals("com.example.player.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The Poweramp entry also returns its package, but it is sent as a service with the
		// API_COMMAND action instead of as an activity.
		assertEquals("com.maxmpz.audioplayer", PlayInActivity.launchPlayIn(poweramp, app, db));
		assertEquals("com.maxmpz.audioplayer.API_COMMAND", shadowOf(app).getNextStartedService().getAction());

		// A stored shortcut returns null and starts its rebuilt intent with
		// FLAG_ACTIVITY_NEW_TASK, which it needs because it is started from an application
		// context.
		assertNull(PlayInActivity.launchPlayIn(morning, app, db));
		Intent playlist = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.player.PLAYLIST", playlist.getAction());
		assertEquals(new ComponentName("com.example.player", "com.example.player.Playlist"), playlist.getComponent());
		assertEquals("Morning", playlist.getStringExtra("playlist"));
		assertEquals(42L, playlist.getLongExtra("id", 0));
		assertFalse(playlist.hasExtra("shuffle"));
		assertTrue((playlist.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		PlayInActivity.launchPlayIn(search, app, db);
		Intent fromSearch = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, fromSearch.getAction());
		assertEquals("Road trip", fromSearch.getStringExtra(SearchManager.QUERY));

		// An id with no row returns null and shows the generic error toast followed by ": 1".
		assertNull(PlayInActivity.launchPlayIn(999, app, db));
		assertEquals(app.getString(R.string.error_generic) + ": 1", ShadowToast.getTextOfLatestToast());
		db.close();
	}

	private static PlayInEntry entry(String title, String packageName, boolean shortcut) {
		PlayInEntry entry = new PlayInEntry();
		entry.title = title;
		entry.packageName = packageName;
		entry.shortcut = shortcut;
		return entry;
	}

	/**
	 * Looks up the row id by using the order as the list position. This only works if
	 * getAllEntries lists entries by order and the orders run 0, 1, 2 as each save here adds one.
	 */
	private static long save(DatabaseHelper db, PlayInEntry entry) {
		entry.order = db.getNextOrder();
		db.saveEntry(entry);
		return db.getAllEntries().get(entry.order).rowId;
	}
}
