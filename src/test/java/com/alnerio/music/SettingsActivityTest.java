/*
 * Drives SettingsActivity with notification access granted. The test checks the summaries for
 * access and licence, and that clicking entries opens the listener settings, PlayInActivity and
 * the log collection dialog. It also checks that a nested screen replaces the content as its own
 * SettingsFragment. Ticking a synced setting there raises SS_SYNC_VERSION_MOB and leads to a
 * "/music/settings" item carrying the value, and Back restores the top fragment.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.google.android.gms.wearable.PairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void theSettingsScreenShowsAccessAndLicenceAndOpensItsScreens() throws Exception {
		// Access is granted before setup so that the summary shows access_granted when the screen
		// is first built.
		MediaSessionListenerTest.grantNotificationAccess(NotificationListenerL.class);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();
		SettingsFragment main = (SettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
		PreferenceScreen screen = main.getPreferenceScreen();

		assertEquals(activity.getString(R.string.access_granted), screen.findPreference("prefNotificationAccess").getSummary());
		assertEquals(activity.getString(R.string.not_licensed), screen.findPreference("prefLicense").getSummary());

		screen.findPreference("prefNotificationAccess").performClick();
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		screen.findPreference("prefPlayIn").performClick();
		assertEquals(PlayInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		screen.findPreference("prefLogs").performClick();
		// The click commits a fragment transaction; idling the main looper runs it before the
		// lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// The log dialog is on the framework fragment manager, not the support one that holds the
		// settings fragments.
		LogCollectionFrag logs = (LogCollectionFrag) activity.getFragmentManager().findFragmentByTag("log_collect");
		assertNotNull(logs);
		logs.dismiss();

		// A nested screen opens as its own fragment
		screen.findPreference("screenWatch").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SettingsFragment nested = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("screenWatch", nested.rootKey);
		Preference appUi = nested.getPreferenceScreen().findPreference("FIELD_SS_APP_UI");
		// The list preference shows the label "Compact" as its summary.
		assertEquals("Compact", appUi.getSummary());

		// Ticking a synced setting there raises the version and sends the settings to the watch
		PairedDevice.reset();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int version = prefs.getInt("SS_SYNC_VERSION_MOB", 0);
		nested.getPreferenceScreen().findPreference("FIELD_SS_SHOW_RATING_ALWAYS").performClick();
		assertTrue(prefs.getInt("SS_SYNC_VERSION_MOB", 0) > version);
		// The preference change only starts WearSendService with "check_version"; the test runs
		// that intent itself to produce the data item.
		Intent sync = MediaSessionListenerTest.startedService("check_version");
		assertNotNull(sync);
		Robolectric.buildService(WearSendService.class, sync).create().startCommand(0, 1);
		waitFor(() -> PairedDevice.dataItem("/music/settings") != null);
		assertTrue(PairedDevice.dataItem("/music/settings").getBoolean("FIELD_SS_SHOW_RATING_ALWAYS", false));

		// Back returns to the top screen
		activity.onBackPressed();
		// Idling lets the back-stack pop finish before the content fragment is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
		controller.pause().stop().destroy();
	}
}
