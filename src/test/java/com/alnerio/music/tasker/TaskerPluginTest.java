/*
 * Checks the plug-in's edit and fire paths, using Robolectric. EditActivity hands back the picked
 * action as ACTION in the plug-in bundle, together with a blurb. FireReceiver turns a fired bundle
 * into a service start. WearSendService then sends START_ and STOP_ actions to the watch on
 * music/enable. Key actions depend on the static licensed flag in SettingsActivity, which is
 * cleared after each test.
 */
package com.alnerio.music.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alnerio.music.R;
import com.alnerio.music.SettingsActivity;
import com.alnerio.music.WearSendService;
import com.google.android.gms.wearable.PairedDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void unlicense() {
		// Clearing the flag keeps a licence set inside one test from carrying over into the next.
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", false);
	}

	private Activity edit() {
		// Starts EditActivity the way the host app does, with the EDIT_SETTING action.
		return Robolectric.buildActivity(EditActivity.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
	}

	private Intent fire(String action) {
		// Builds the FIRE_SETTING intent, with the action nested inside the extra bundle, as the
		// host sends it.
		Bundle bundle = new Bundle();
		bundle.putString("ACTION", action);
		return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
	}

	@Test
	public void thePickedActionIsReturnedAndFiredLater() throws Exception {
		Activity edit = edit();
		clickButton(edit, R.string.tasker_start_notify);
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Show Wear Music Notify", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		Bundle picked = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		assertEquals("START_NOTIFY", picked.getString("ACTION"));

		// A key, picked from the list
		edit = edit();
		clickButton(edit, R.string.tasker_send_key);
		// Item 4 of the key list is expected to yield NEXT.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
		assertEquals("NEXT", shadowOf(edit).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("ACTION"));

		// Fired: START_ and STOP_ go to the watch as music/enable
		PairedDevice.reset();
		new FireReceiver().onReceive(app, new Intent(fire("START_NOTIFY")));
		Intent toWatch = shadowOf(app).getNextStartedService();
		assertEquals("START_NOTIFY", toWatch.getAction());
		Robolectric.buildService(WearSendService.class, toWatch).create().startCommand(0, 1);
		// The send is polled for, up to 100 waits of 50 ms (5 s in all), because the message need
		// not have arrived when startCommand returns.
		for (int i = 0; i < 100 && PairedDevice.messages().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("music/enable", PairedDevice.messages().get(0).getPath());
		assertEquals("START_NOTIFY", new String(PairedDevice.messages().get(0).getData()));

		// Keys behind the licence
		new FireReceiver().onReceive(app, fire("NEXT"));
		// Without a licence, a key action starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());
		ReflectionHelpers.setStaticField(SettingsActivity.class, "licensed", true);
		new FireReceiver().onReceive(app, fire("NEXT"));
		// Once licensed, the same NEXT action starts a service with its key code in the "key"
		// extra.
		assertEquals(87, shadowOf(app).getNextStartedService().getIntExtra("key", 0));

		// A wrong action or no bundle is ignored
		new FireReceiver().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"));
		new FireReceiver().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
		new FireReceiver().onReceive(app, fire("SHUFFLE"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static void clickButton(Activity activity, int text) {
		// The buttons are found as the first child of the content view. Every button whose text
		// matches is clicked.
		LinearLayout buttons = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((Button) buttons.getChildAt(i)).getText().equals(activity.getString(text)))
				buttons.getChildAt(i).performClick();
	}
}
