/*
 * Tests how WearSendService keeps the watch in step with the phone's settings. SS_SYNC_VERSION_MOB
 * counts phone changes and SS_SYNC_VERSION_WATCH records what the watch reported;
 * needsSettingsSync compares the two. The service puts "/music/simplesettings", or
 * "/music/settings" with the play-in list once licensed. The tests also cover the one-time
 * conversion of the legacy prefNewUI flag and "checkdb" refreshing play-in entries. The
 * installPlayer and addLauncher helpers are shared with PlayInActivityTest.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PairedDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void reset() {
		PairedDevice.reset();
	}

	@After
	public void unlicense() {
		// The first test sets the static licensed flag to true; static state outlives the test, so
		// it is reset after each one.
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", false);
	}

	/**
	 * Registers a package with a non-localized label and a 48 by 48 bitmap icon in the shadow
	 * package manager.
	 */
	static void installPlayer(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	/** A launcher activity for the package, as an installed app has. */
	static void addLauncher(String packageName, String className) {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = className;
		// Answers only a MAIN/LAUNCHER intent limited to this package, which is how the app's
		// launcher activity is resolved.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	/** Runs the next WearSendService command with this action until the data item is put. */
	private DataMap runUntilPut(String action, String path) throws Exception {
		// Runs the "check_version" or other intent the code under test started, then polls until
		// the data item appears.
		Robolectric.buildService(WearSendService.class, MediaSessionListenerTest.startedService(action)).create().startCommand(0, 1);
		waitFor(() -> PairedDevice.dataItem(path) != null);
		return PairedDevice.dataItem(path);
	}

	@Test
	public void settingsReachTheWatchAndAnOlderWatchGetsThemAgain() throws Exception {
		// The watch holds the phone's play-in list already, and the phone has an old setting
		prefs.edit().putInt("SYNC_VERSION_WATCH", 0).putBoolean("prefNewUI", true).commit();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		int version = prefs.getInt("SS_SYNC_VERSION_MOB", 0);

		// Committing a synced setting while SettingsActivity is open is enough to raise
		// SS_SYNC_VERSION_MOB.
		prefs.edit().putString("FIELD_SS_VOICE_FIRST", "0").commit();
		assertTrue(prefs.getInt("SS_SYNC_VERSION_MOB", 0) > version);
		DataMap simple = runUntilPut("check_version", "/music/simplesettings");
		assertEquals(0, simple.getInt("FIELD_SS_VOICE_FIRST", -1));
		// The old prefNewUI, converted once, with the version bumped for it
		assertEquals(1, simple.getInt("FIELD_SS_NOTIFY_UI", -1));
		assertEquals(2, simple.getInt("FIELD_SS_APP_UI", -1));
		assertEquals(prefs.getInt("SS_SYNC_VERSION_MOB", 0), simple.getInt("SS_SYNC_VERSION_MOB", -1));
		// prefClearDelay was never set and goes as 15.
		assertEquals(15, simple.getInt("prefClearDelay", 0));
		shadowOf(Looper.getMainLooper()).idle();
		settings.pause().stop().destroy();

		// checkdb refreshes the play-in entries
		installPlayer("com.spotify.music", "Spotify");
		Robolectric.buildService(WearSendService.class, new Intent(app, WearSendService.class).setAction("checkdb"))
				.create().startCommand(0, 1);
		DatabaseHelper entries = new DatabaseHelper(app);
		// getEntryIdByPackage returns 0 while the package has no entry, so the poll ends once
		// checkdb has added Spotify.
		waitFor(() -> entries.getEntryIdByPackage("com.spotify.music") != 0);
		entries.close();

		// A watch that answers UPDATE with older versions gets the settings with the play-in list
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", true);
		WearableListener phone = Robolectric.buildService(WearableListener.class).create().get();
		// The UPDATE message stores the watch's reported sync version, 0, and its SDK level, 25.
		phone.onMessageReceived(PairedDevice.message("/music/control/UPDATE", ("{\"SS_WEAR_SDK\":25,\"SYNC_VERSION_WATCH\":0,"
				+ "\"SS_SYNC_VERSION_WATCH\":0,\"ARTIST\":\"\",\"SONG\":\"\",\"IMAGE_OK\":true,\"PLAY_STATE\":-1}").getBytes()));
		assertEquals(0, prefs.getInt("SS_SYNC_VERSION_WATCH", -1));
		assertEquals(25, prefs.getInt("SS_WEAR_SDK", 0));
		// With the watch behind and the app licensed, the full item is sent. It holds one play-in
		// entry: its name, its id and its icon as asset index 0.
		DataMap all = runUntilPut("check_version", "/music/settings");
		assertEquals("Spotify", all.getStringArrayList("FIELD_SYNC_NAME_LIST").get(0));
		assertEquals(1, all.getIntegerArrayList("FIELD_SYNC_ID_LIST").size());
		assertNotNull(all.getAsset("FIELD_SYNC_ICON_0"));
		assertEquals(prefs.getInt("SS_SYNC_VERSION_MOB", 0), all.getInt("SS_SYNC_VERSION_MOB", -1));
	}

	@Test
	public void syncVersionsSettingsValuesAndTheLegacySettingFollowTheirRules() throws Exception {
		// Worked cases: with the phone at 2 and the watch at 1, a sync is needed; when both are at
		// 2, none is needed.
		prefs.edit().putInt("SS_SYNC_VERSION_MOB", 2).putInt("SS_SYNC_VERSION_WATCH", 1).commit();
		assertTrue(WearSendService.needsSettingsSync(app, true));
		prefs.edit().putInt("SS_SYNC_VERSION_WATCH", 2).commit();
		assertFalse(WearSendService.needsSettingsSync(app, true));
		// A watch ahead of the phone (the phone's data cleared) is reset and synced again
		prefs.edit().putInt("SS_SYNC_VERSION_WATCH", 5).commit();
		assertTrue(WearSendService.needsSettingsSync(app, true));
		// The watch's version is reset to -1, so it counts as behind until the watch reports
		// again.
		assertEquals(-1, prefs.getInt("SS_SYNC_VERSION_WATCH", 0));

		// prefNewUI off: the notification style becomes 3 once, the player screen stays
		prefs.edit().putBoolean("prefNewUI", false).putString("FIELD_SS_APP_UI", "1").commit();
		// prefNewUI false sets the notification style to "3" and leaves the player screen at "1".
		// It also raises the phone version from 2 to 3, and it returns true only the first time.
		assertTrue(WearSendService.convertLegacyUi(app));
		assertEquals("3", prefs.getString("FIELD_SS_NOTIFY_UI", null));
		assertEquals("1", prefs.getString("FIELD_SS_APP_UI", null));
		assertEquals(3, prefs.getInt("SS_SYNC_VERSION_MOB", 0));
		assertFalse(WearSendService.convertLegacyUi(app));

		// Always on goes as a clear delay of -1
		prefs.edit().putBoolean("prefAlwaysOn", true).putBoolean("FIELD_STICKY", true).commit();
		DataMap settings = runSync();
		assertEquals(-1, settings.getInt("prefClearDelay", 0));
		assertTrue(settings.getBoolean("FIELD_STICKY", false));

		// A value that is no number stops the settings after the version
		PairedDevice.reset();
		prefs.edit().putString("FIELD_SS_APP_UI", "compact").commit();
		settings = runSync();
		assertEquals(3, settings.getInt("SS_SYNC_VERSION_MOB", -1));
		// The version 3 still goes out, but FIELD_STICKY, which was sent before, is missing as
		// well, so the settings put after the bad value are lost too.
		assertFalse(settings.containsKey("FIELD_SS_APP_UI"));
		assertFalse(settings.containsKey("FIELD_STICKY"));
	}

	/**
	 * Starts the "syncSimpleSettings" command directly and polls for the simple settings item.
	 */
	private DataMap runSync() throws Exception {
		Robolectric.buildService(WearSendService.class, new Intent(app, WearSendService.class).setAction("syncSimpleSettings"))
				.create().startCommand(0, 1);
		waitFor(() -> PairedDevice.dataItem("/music/simplesettings") != null);
		return PairedDevice.dataItem("/music/simplesettings");
	}
}
