/*
 * Checks the play-in database under Robolectric: order numbers, swaps with neighbours,
 * hide-or-delete on disable, and the upgrade of a version-1 file. It also checks the codes
 * PlayInActivity returns when it refuses a shortcut intent. Robolectric gives each test a fresh
 * application, so the first test starts from an empty table.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Saves an entry whose title and package are both the given name, then finds its row id by
	 * scanning for the order. Callers must therefore give each entry a distinct order; 0 means no
	 * saved row had it.
	 */
	private static long add(DatabaseHelper db, String packageName, int order, boolean shortcut) {
		PlayInEntry entry = new PlayInEntry();
		entry.title = packageName;
		entry.packageName = packageName;
		entry.order = order;
		entry.shortcut = shortcut;
		db.saveEntry(entry);
		for (PlayInEntry saved : db.getAllEntries())
			if (saved.order == order)
				return saved.rowId;
		return 0;
	}

	@Test
	public void entriesAreOrderedEnabledAndDeletedByTheirRules() {
		DatabaseHelper db = new DatabaseHelper(app);
		// An empty table gives 0 as the next order.
		assertEquals(0, db.getNextOrder());
		int version = PreferenceManager.getDefaultSharedPreferences(app).getInt("SYNC_VERSION_MOB", 0);
		long first = add(db, "com.spotify.music", 0, false);
		long second = add(db, "com.example.other", 2, false);
		long third = add(db, "com.example.shortcut", 5, true);
		// Each save raises SYNC_VERSION_MOB by one, so three saves add 3 to whatever value was
		// stored before.
		assertEquals(version + 3, PreferenceManager.getDefaultSharedPreferences(app).getInt("SYNC_VERSION_MOB", 0));
		// The next order is one past the highest: orders 0, 2 and 5 give 6.
		assertEquals(6, db.getNextOrder());

		// A swap goes to the nearest neighbour on that side, and nowhere past the ends
		db.swapOrder(third, true);
		// true moves toward the lower order, so the entry at 5 trades places with the one at 2 and
		// skips the unused 3 and 4.
		assertEquals(2, db.getEntryById(third).order);
		assertEquals(5, db.getEntryById(second).order);
		db.swapOrder(first, true);
		// The entry at 0 has no lower neighbour, so it keeps its order.
		assertEquals(0, db.getEntryById(first).order);

		// Hiding keeps a known player, deletes any other app; a shortcut goes whatever is asked
		db.setEnabled(first, false);
		assertTrue(db.getEntryById(first).hidden);
		db.setEnabled(second, false);
		assertNull(db.getEntryById(second));
		db.setEnabled(third, true);
		assertNull(db.getEntryById(third));
		db.close();
	}

	@Test
	public void aVersionOneDatabaseGainsTheNewColumns() {
		// The old-schema file is written at the helper's path before the helper opens it, so the
		// helper meets version 1 and must run its upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("music.db"), null);
		old.execSQL("CREATE TABLE playin (_id INTEGER PRIMARY KEY, isshortcut INTEGER DEFAULT 0, title TEXT, pack TEXT, icon TEXT,"
				+ " action TEXT, type TEXT, class TEXT, flags INTEGER DEFAULT 0, s1 TEXT, s2 TEXT, s3 TEXT, i1 TEXT, i2 TEXT, i3 TEXT,"
				+ " theorder INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0)");
		old.setVersion(1);
		old.close();

		DatabaseHelper db = new DatabaseHelper(app);
		PlayInEntry entry = new PlayInEntry();
		entry.packageName = "com.example.player";
		entry.data = "content://playlists/7";
		entry.longValues[0] = "id,42";
		assertTrue(db.saveEntry(entry));
		PlayInEntry saved = db.getAllEntries().get(0);
		// Reading data and longValues[0] back shows that the upgraded table stores both of them.
		assertEquals("content://playlists/7", saved.data);
		assertEquals("id,42", saved.longValues[0]);
		db.close();
	}

	@Test
	public void aShortcutWithoutDataExtrasOrPackageIsRefusedWithItsCode() {
		PlayInActivity activity = Robolectric.buildActivity(PlayInActivity.class).setup().get();
		// A null intent gives 1, an intent with no extras gives 2, and a name without a package
		// gives 3. An icon resource carries the activity's own package, which is enough for 0.
		assertEquals(1, activity.addShortcut(null));
		assertEquals(2, activity.addShortcut(new Intent()));
		assertEquals(3, activity.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "No package")));
		assertEquals(0, activity.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_stat_notify))));
	}
}
