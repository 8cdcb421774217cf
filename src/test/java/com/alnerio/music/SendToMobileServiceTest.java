/*
 * Tests for SendToMobileService, which relays watch commands to the phone. sendToMobile only
 * starts the service; the send helper then runs the intent that was started last and returns the
 * first message that reached PairedDevice after it. The first test covers each command type, and
 * the second checks that the legacy MusicActivity and MusicActivity2 buttons start the service
 * with their command as the intent action.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;

import com.alnerio.music.common.LogDatabaseHelper;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PairedDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SendToMobileServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		PairedDevice.reset();
	}

	/** Runs the command the app started last and returns what reached the phone. */
	private MessageEvent send() throws Exception {
		// Taking the count first means the returned message is the one this command produced, not
		// one left over from an earlier command.
		int before = PairedDevice.messages().size();
		// Consumes the intent sendToMobile started. The message is sent off the test thread, which
		// is why the helper polls afterwards.
		Robolectric.buildService(SendToMobileService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> PairedDevice.messages().size() > before);
		return PairedDevice.messages().get(before);
	}

	@Test
	public void commandsReachThePhoneWithTheirData() throws Exception {
		SendToMobileService.sendToMobile(app, "NEXT");
		assertEquals("/music/control/NEXT", send().getPath());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SONG", "Song").putInt("SYNC_VERSION_WATCH", 4).commit();
		SendToMobileService.sendToMobile(app, "UPDATE");
		// UPDATE sends the phone a JSON object built from the watch preferences.
		JSONObject state = new JSONObject(new String(send().getData()));
		assertEquals("Song", state.getString("SONG"));
		assertEquals(4, state.getInt("SYNC_VERSION_WATCH"));
		// SS_SYNC_VERSION_WATCH was never stored, so it goes as -1.
		assertEquals(-1, state.getInt("SS_SYNC_VERSION_WATCH"));

		SendToMobileService.sendToMobile(app, "THUMBS_UP");
		send();
		// After THUMBS_UP is sent, a ConfirmationActivity is started asynchronously, so the test
		// waits for it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent confirmation = shadowOf(app).getNextStartedActivity();
		assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());

		SendToMobileService.sendToMobile(app, "QUEUE_ID", "{\"PCK\":\"p\",\"ID\":3}".getBytes());
		// The QUEUE_ID payload reaches the phone byte for byte as given.
		assertEquals("{\"PCK\":\"p\",\"ID\":3}", new String(send().getData()));

		// The logs go as the watch's log database
		SendToMobileService.sendToMobile(app, "get_logs");
		MessageEvent logs = send();
		assertEquals("/music/get_logs", logs.getPath());
		// The get_logs payload is a whole database file. It is written to the cache directory and
		// opened with LogDatabaseHelper, which must already list the earlier NEXT send as a
		// success.
		File received = new File(app.getCacheDir(), "received.db");
		try (FileOutputStream out = new FileOutputStream(received)) {
			out.write(logs.getData());
		}
		LogDatabaseHelper log = new LogDatabaseHelper(app, received.getPath());
		assertTrue(log.dumpLogs().contains("Success: /music/control/NEXT sent to: Paired device"));
		log.close();

		// CLOSE stays on the watch
		WearMainActivity.createNotifications(app);
		SendToMobileService.sendToMobile(app, "CLOSE");
		int sent = PairedDevice.messages().size();
		Robolectric.buildService(SendToMobileService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(WearMainActivity.ALWAYS_ON_NOTIFY) == null);
		// After CLOSE, the message count is unchanged, so nothing was sent to the phone.
		assertEquals(sent, PairedDevice.messages().size());
	}

	@Test
	public void theLegacyPagesButtonsSendThroughTheService() {
		// The extras fill the first page; the song title is read back from R.id.song.
		Activity first = Robolectric.buildActivity(MusicActivity.class,
				new Intent(app, MusicActivity.class).putExtra("SONG", "Song").putExtra("ARTIST", "Artist")).setup().visible().get();
		assertEquals("Song", ((android.widget.TextView) first.findViewById(R.id.song)).getText().toString());
		assertEquals("NEXT", click(first, R.string.next).getAction());
		assertEquals("PLAY_PAUSE", click(first, R.string.play_pause).getAction());
		assertEquals("PREV", click(first, R.string.prev).getAction());

		Activity second = Robolectric.buildActivity(MusicActivity2.class).setup().visible().get();
		assertEquals(app.getString(R.string.app_name), ((android.widget.TextView) second.findViewById(R.id.app)).getText().toString());
		assertEquals("VOL_UP", click(second, R.string.vol_up).getAction());
		assertEquals("VOL_DOWN", click(second, R.string.vol_down).getAction());
		assertEquals("STOP", click(second, R.string.stop).getAction());
		ArrayList<View> close = new ArrayList<>();
		second.getWindow().getDecorView().findViewsWithText(close, app.getString(R.string.close), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		close.get(0).performClick();
		Intent closing = shadowOf(second).getNextStartedActivity();
		assertEquals(WearMainActivity.class.getName(), closing.getComponent().getClassName());
		assertEquals("CLOSE", closing.getAction());
		// Close starts WearMainActivity with the CLOSE action and starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Finds the first view whose content description equals the string, clicks it and consumes the
	 * next started service. It fails unless that service is SendToMobileService.
	 */
	private Intent click(Activity activity, int description) {
		ArrayList<View> buttons = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals(SendToMobileService.class.getName(), command.getComponent().getClassName());
		return command;
	}
}
