/*
 * Walks log collection from end to end. The settings preference opens the dialog, and the dialog
 * asks the paired watch for its logs. The watch's log database then arrives as a message to the
 * phone's listener. The dialog writes one text file of phone logs, watch lines and preferences,
 * and offers it through a chooser as a mail attachment.
 */
package com.alnerio.music;

import static com.alnerio.music.MediaSessionListenerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.alnerio.music.common.LogDatabaseHelper;
import com.google.android.gms.wearable.PairedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theWatchsAndThePhonesLogsAreOfferedByMail() throws Exception {
		// Clears the recorded messages of the paired-device double, so the first message seen is
		// the dialog's request.
		PairedDevice.reset();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
				.getPreferenceScreen().findPreference("prefLogs").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LogCollectionFrag dialog = (LogCollectionFrag) settings.getFragmentManager().findFragmentByTag("log_collect");
		// The request reaches the double only after some delay, so the test polls for it instead
		// of asserting at once.
		waitFor(() -> !PairedDevice.messages().isEmpty());
		assertEquals("music/enable", PairedDevice.messages().get(0).getPath());
		assertEquals("get_logs", new String(PairedDevice.messages().get(0).getData()));

		// A node id that is no plain cache file name is ignored
		settings.sendBroadcast(new Intent("com.alnerio.music.ACTION_LOGS_RX").putExtra("node_id", "../shared_prefs"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.receivedNodeIds.isEmpty());

		// The watch's log database arrives through the phone's listener
		LogDatabaseHelper watchLog = new LogDatabaseHelper(app, "watch.db");
		watchLog.insertLine(android.util.Log.WARN, "WATCH", "a watch line");
		// The message body is the whole SQLite file of a watch-side log database holding one
		// warning line.
		byte[] watchBytes = Files.readAllBytes(new File(watchLog.getReadableDatabase().getPath()).toPath());
		watchLog.close();
		WearableListener phone = Robolectric.buildService(WearableListener.class).create().get();
		phone.onMessageReceived(PairedDevice.message("/music/get_logs", watchBytes));

		ShadowActivity.IntentForResult chooser = null;
		// The chooser may start only after several rounds, so the main looper is idled and checked
		// up to 200 times, 50 ms apart, which is about ten seconds.
		for (int i = 0; i < 200 && chooser == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			chooser = shadowOf(settings).getNextStartedActivityForResult();
		}
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content uri under the app's FileProvider authority.
		assertEquals("com.alnerio.music.fileprovider", attachment.getAuthority());
		String logs = new String(Files.readAllBytes(new File(app.getCacheDir(), "logs/debug_logs.txt").toPath()));
		assertTrue(logs.contains("Mobile logs:"));
		// The watch's section is headed by the name of the node its logs came from.
		assertTrue(logs.contains("Wear Logs from: paired-node"));
		assertTrue(logs.contains("WARN - WATCH: a watch line"));
		assertTrue(logs.contains("Prefs:"));
	}
}
