package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void theSettingsScreenShowsAccessAndLicenceAndOpensItsScreens() {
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
		shadowOf(Looper.getMainLooper()).idle();
		LogCollectionFrag logs = (LogCollectionFrag) activity.getFragmentManager().findFragmentByTag("log_collect");
		assertNotNull(logs);
		logs.dismiss();

		// A nested screen opens as its own fragment
		screen.findPreference("screenWatch").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SettingsFragment nested = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("screenWatch", nested.rootKey);
		Preference appUi = nested.getPreferenceScreen().findPreference("FIELD_SS_APP_UI");
		assertEquals("Compact", appUi.getSummary());
		controller.pause().stop().destroy();
	}
}
