/*
 * Exercises the voice command screen and the delayed confirmation screen through Robolectric's
 * record of started activities and services. Each voice round is a recognizer request popped from
 * the activity and answered with a list of results. The test then checks which service action the
 * command started and which message the confirmation activity was given. The delayed screen's
 * timer runs only as the test advances the main looper's clock, so its timing is fully under the
 * test's control.
 */
package com.alnerio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The recognizer's answer to the voice screen's last request. */
	private static void hear(Activity voice, String... results) {
		// Pops the latest activity started for a result; checking its action makes a round fail at
		// once if the screen started something else, such as a confirmation.
		ShadowActivity.IntentForResult recognizer = shadowOf(voice).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
		// Results keep the order given, so a test can put a guess that matches nothing first; in
		// the first test "hmm" leads and "next one please" is still matched.
		shadowOf(voice).receiveResult(recognizer.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results))));
	}

	private String confirmed(Activity voice) {
		// Pops the next started-for-result activity, so it must run after hear has already taken
		// the recognizer request that the command answered.
		Intent confirmation = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
		return confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE);
	}

	@Test
	public void spokenCommandsAreMatchedSentAndConfirmed() {
		// One stored playlist, "Morning" with id 7; the spoken "play morning" below then becomes
		// the action PLAY_IN7, so the lower-case speech still matches the name.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("FIELD_SYNC_NAME_LIST", "Morning").putString("FIELD_SYNC_ID_LIST", "7").commit();
		Activity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		hear(voice, "hmm", "next one please");
		assertEquals("NEXT", shadowOf(app).getNextStartedService().getAction());
		assertEquals("Next", confirmed(voice));
		assertTrue(voice.isFinishing());

		// A playlist's name comes before the phrases
		voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		hear(voice, "play morning");
		assertEquals("PLAY_IN7", shadowOf(app).getNextStartedService().getAction());
		assertEquals("Play Morning", confirmed(voice));

		// Nothing matches: asked again twice, then the help with examples
		voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		// Three rounds with no match: the first two each start a new recognizer request, and after
		// the third none is pending and no service has been started.
		hear(voice, "banana");
		hear(voice, "banana");
		hear(voice, "banana");
		assertNull(shadowOf(voice).getNextStartedActivityForResult());
		assertNull(shadowOf(app).getNextStartedService());
		TextView examples = voice.findViewById(R.id.examples);
		assertEquals(View.VISIBLE, examples.getVisibility());
		// The help lists fixed phrases and examples built from the stored playlist names, such as
		// "Start Morning" from "Morning".
		assertTrue(examples.getText().toString().contains("Volume up"));
		assertTrue(examples.getText().toString().contains("Start Morning"));
	}

	@Test
	public void aDelayedCommandIsConfirmedUnlessTapped() {
		Activity delayed = Robolectric.buildActivity(DelayedConfirmActivity.class,
				new Intent(app, DelayedConfirmActivity.class).putExtra("SEARCH", "Morning")).setup().visible().get();
		assertEquals("Morning", ((TextView) delayed.findViewById(R.id.searchText)).getText().toString());
		// 2500 ms of looper time is enough for the confirmation to be started without a tap; the
		// cancelled case below idles 3000 ms to show that it never comes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		ShadowActivity.IntentForResult confirmation = shadowOf(delayed).getNextStartedActivityForResult();
		assertEquals(ConfirmationActivity.class.getName(), confirmation.intent.getComponent().getClassName());
		shadowOf(delayed).receiveResult(confirmation.intent, Activity.RESULT_OK, null);
		assertTrue(delayed.isFinishing());

		Activity cancelled = Robolectric.buildActivity(DelayedConfirmActivity.class,
				new Intent(app, DelayedConfirmActivity.class).putExtra("SEARCH", "Morning")).setup().visible().get();
		// Tapping the delay view finishes the screen with RESULT_CANCELED before the timer fires.
		cancelled.findViewById(R.id.delay).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(cancelled).getNextStartedActivityForResult());

		// Without the SEARCH extra the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(DelayedConfirmActivity.class).setup().get().isFinishing());
	}
}
