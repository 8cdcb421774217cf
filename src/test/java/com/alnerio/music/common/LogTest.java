/*
 * Checks the log side of the common code, using Robolectric. Each of the four level methods writes
 * a row that dumpLogs renders as "LEVEL - TAG: message". The app's uncaught-exception handler logs
 * the exception before passing it to the handler it replaced. pruneIfNeeded keeps or drops rows by
 * their count and by the age of the first row.
 */
package com.alnerio.music.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void linesAndUncaughtExceptionsLandInTheLogDatabase() {
		// The cast holds only because the test runs with LogApp as the application, and the test
		// needs it in order to call onCreate later.
		LogApp app = (LogApp) RuntimeEnvironment.getApplication();
		Log.debug("TAG", "a debug line");
		Log.info("TAG", "an info line");
		Log.warn("TAG", "a warn line");
		Log.error("TAG", "an error line");

		// Opening "log.db" by name reaches the same database that the Log calls above wrote to.
		LogDatabaseHelper helper = new LogDatabaseHelper(app, "log.db");
		String dump = helper.dumpLogs();
		assertTrue(dump, dump.contains("DEBUG - TAG: a debug line"));
		assertTrue(dump, dump.contains("INFO - TAG: an info line"));
		assertTrue(dump, dump.contains("WARN - TAG: a warn line"));
		assertTrue(dump, dump.contains("ERROR - TAG: an error line"));

		// The handler that was in place when the app started runs after the exception is logged
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final String[] seenByPrevious = new String[1];
		// This handler must be installed before onCreate, so that onCreate captures it as the
		// previous one. It dumps the log at the moment it runs, which shows the exception was
		// logged first.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seenByPrevious[0] = helper.dumpLogs());
		try {
			app.onCreate();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			// Restored even if the assertion path throws, so other tests keep the normal handler.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertTrue(seenByPrevious[0], seenByPrevious[0].contains("ERROR - EXCEPTION: java.lang.IllegalStateException: boom"));
		helper.close();
	}

	@Test
	public void pruningKeepsSmallLogsDropsExpiredRowsAndHalvesHugeOnes() {
		Application app = RuntimeEnvironment.getApplication();
		// Row times are in seconds, matching the /1000 here.
		long now = System.currentTimeMillis() / 1000;
		long day = 24 * 60 * 60;

		// Up to 200 rows nothing goes, however old
		LogDatabaseHelper small = helperWith(app, "small.db", 200, now - 30 * day, 0, now);
		small.pruneIfNeeded();
		assertEquals(200, rows(small));

		// The first row 10 days old: rows older than a week stay
		LogDatabaseHelper young = helperWith(app, "young.db", 150, now - 10 * day, 100, now);
		young.pruneIfNeeded();
		assertEquals(250, rows(young));

		// The first row over 14 days old: every row older than a week goes
		LogDatabaseHelper old = helperWith(app, "old.db", 150, now - 15 * day, 100, now);
		old.pruneIfNeeded();
		assertEquals(100, rows(old));

		// Past 5000 rows the oldest 2500 go
		LogDatabaseHelper huge = helperWith(app, "huge.db", 0, 0, 5001, now);
		huge.pruneIfNeeded();
		// 5001 - 2500 = 2501 rows are left. The smallest _id being 2501 shows that rows 1 to 2500,
		// the oldest by insertion, were the ones removed.
		assertEquals(2501, rows(huge));
		assertEquals(2501, DatabaseUtils.longForQuery(huge.getReadableDatabase(), "SELECT MIN(_id) FROM loglines", null));
		for (LogDatabaseHelper helper : new LogDatabaseHelper[] { small, young, old, huge })
			helper.close();
	}

	/**
	 * Inserts oldRows rows stamped oldTime, then newRows rows stamped newTime, all in one
	 * transaction, so _id order follows age.
	 */
	private static LogDatabaseHelper helperWith(Application app, String name, int oldRows, long oldTime, int newRows, long newTime) {
		LogDatabaseHelper helper = new LogDatabaseHelper(app, name);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		for (int i = 0; i < oldRows + newRows; i++) {
			ContentValues values = new ContentValues();
			values.put("time", i < oldRows ? oldTime : newTime);
			values.put("tag", "T");
			values.put("msg", "line " + i);
			values.put("level", android.util.Log.INFO);
			db.insert("loglines", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return helper;
	}

	private static long rows(LogDatabaseHelper helper) {
		return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "loglines");
	}
}
