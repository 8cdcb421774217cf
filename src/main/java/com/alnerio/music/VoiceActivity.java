/*
 * Takes a spoken command on the watch and turns it into a control message for the phone. Creating
 * the activity, receiving a new intent or pressing the retry button resets the retry count and
 * launches the system speech recognizer while hiding the help views. onActivityResult tries up to
 * ten recognized phrases against playlist names and the voice phrase arrays; a match sends the
 * action through SendToMobileService, shows a confirmation and finishes. After three unmatched
 * attempts, or when recognition does not return RESULT_OK, the help views with example phrases are
 * shown.
 */
package com.alnerio.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircledImageView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alnerio.music.common.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceActivity extends Activity
{
    public static final String TAG = "MUSICCONTROL";
    private static final int SPEECH_REQUEST_CODE = 0;

    private TextView mTextView;
    private TextView mTitle;
    CircledImageView mAddAnotherButton;
    private TextView mExamples;
    /**
     * Number of automatic retries used so far; it picks the prompt text and caps automatic retries
     * at two.
     */
    int mRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        mTextView = (TextView) findViewById(R.id.text);
        mTitle = (TextView) findViewById(R.id.title);
        mExamples = (TextView) findViewById(R.id.examples);
        mAddAnotherButton = (CircledImageView) findViewById(R.id.button);

        mAddAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Button clicked!");
                // Resetting here gives a manual retry the first-attempt prompt and two more
                // automatic retries.
                mRetryCount = 0;
                startVoiceSearch();
            }
        });

        mRetryCount = 0;
        startVoiceSearch();

        // The help text lists the fixed example phrases followed by one start entry per playlist,
        // each as an HTML bullet line rendered by Html.fromHtml.
        String[] voices = getResources().getStringArray(R.array.voice_examples);
        ArrayList<PlayListItem> playlists = PlayListActivity.getItems(this, null);
        StringBuilder sb = new StringBuilder();

        for (String v : voices)
            sb.append("&#8226; ").append(v).append("<br/>");

        // append playlist options
        for (PlayListItem playlist : playlists)
            sb.append("&#8226; " + getString(R.string.start_action) + " ").append(playlist.name).append("<br/>");

        mExamples.setText(Html.fromHtml(sb.toString()));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        mRetryCount = 0;
        startVoiceSearch();
    }

    void startVoiceSearch()
    {
        // Start the activity, the intent will be populated with the speech text
        displaySpeechRecognizer();
        // The help views stay hidden while the recognizer runs and are shown only when a search
        // gives up.
        setViewsVisible(View.INVISIBLE);
    }

    void setViewsVisible(int visibility)
    {
        mAddAnotherButton.setVisibility(visibility);
        mTextView.setVisibility(visibility);
        mTitle.setVisibility(visibility);
        mExamples.setVisibility(visibility);
    }

    // Create an intent that can start the Speech Recognizer activity
    private void displaySpeechRecognizer()
    {
        Log.d(TAG, "displaySpeechRecognizer");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The first attempt asks for a command; each retry uses the try-again prompt.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, (mRetryCount == 0) ? getString(R.string.say_music_command) : getString(R.string.try_command_again));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Start the activity, the intent will be populated with the speech text
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    // This callback is invoked when the Speech Recognizer returns.
    // This is where you process the intent and extract the speech text from the intent.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        List<String> results;
        String spokenText;
        boolean finish = false;

        Log.d(TAG, "onActivityResult: " + resultCode);

        // Matching needs RESULT_OK; any other result, such as the user backing out, shows the help
        // views without retrying.
        if (requestCode == SPEECH_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                spokenText = results.get(0);

                // try to match input to command
                for (int i = 0; i < 10 && i < results.size(); i++)
                {
                    // match up to 10 input strings
                    if (startSearch(results.get(i)))
                    {
                        // The first phrase that matches wins, so later alternatives are never
                        // tried once a command has been sent.
                        finish = true;
                        break;
                    }
                }

                // if none found, give alternative voices
                if (finish)
                    finish();
                else if (mRetryCount >= 2)
                    setViewsVisible(View.VISIBLE);
                else
                {
                    // A failed attempt at count 0 or 1 runs the recognizer again; at 2 the
                    // activity stays open with the help views. Example: 0 fails then 1, 1 fails
                    // then 2, 2 fails then help shown, three attempts in all.
                    mRetryCount++;
                    startVoiceSearch();
                }
            }
            else
                setViewsVisible(View.VISIBLE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean startSearch(String spokenText)
    {
        boolean foundCommand = false;

        Log.d(TAG, "startSearch(): " + spokenText);

        // Checks short-circuit in order, playlists first, so one phrase sends at most one command;
        // play and pause both send PLAY_PAUSE and differ only in the confirmation text.
        if (isVoiceCommandPlayIn(spokenText) ||
            isVoiceCommand(R.array.voice_play, spokenText, "PLAY_PAUSE", R.string.play) ||
            isVoiceCommand(R.array.voice_pause, spokenText, "PLAY_PAUSE", R.string.pause) ||
            isVoiceCommand(R.array.voice_vol_up, spokenText, "VOL_UP", R.string.vol_up) ||
            isVoiceCommand(R.array.voice_vol_down, spokenText, "VOL_DOWN", R.string.vol_down) ||
            isVoiceCommand(R.array.voice_next, spokenText, "NEXT", R.string.next) ||
            isVoiceCommand(R.array.voice_prev, spokenText, "PREV", R.string.prev))
            foundCommand = true;

        return foundCommand;
    }

    //------------------------------------
    private boolean isVoiceCommandPlayIn(String spokenText)
    {
        boolean foundCommand = false;
        // A playlist matches when its name appears anywhere in the spoken text, case ignored; the
        // action sent is PLAY_IN with the playlist id appended directly, and the first matching
        // playlist wins.
        ArrayList<PlayListItem> playlists = PlayListActivity.getItems(this, null);

        for(PlayListItem playlist : playlists)
        {
            if (spokenText.toLowerCase().contains(playlist.name.toLowerCase()))
            {
                // play user command
                SendToMobileService.sendToMobile(this, "PLAY_IN" + playlist.id);

                // confirm command
                confirm(ConfirmationActivity.SUCCESS_ANIMATION,
                            getString(R.string.play) + " " + playlist.name);
                foundCommand = true;
                break;
            }
        }

        return foundCommand;
    }

    //------------------------------------
    boolean isVoiceCommand(int voiceArray, String spokenText, String action, int response)
    {
        boolean foundCommand = false;
        // The spoken text is lowercased and each phrase from the array is searched for inside it
        // as stored; the first phrase found sends the action and confirms with the response
        // string.
        String[] commands = getResources().getStringArray(voiceArray);

        for(String val : commands)
        {
            if (spokenText.toLowerCase().contains(val))
            {
                // play user command
                SendToMobileService.sendToMobile(this, action);

                // confirm command
                confirm(ConfirmationActivity.SUCCESS_ANIMATION, response);
                foundCommand = true;
                break;
            }
        }

        return foundCommand;
    }

    //------------------------------------
    void confirm(int animation, int message)
    {
        // Resolves the string resource and hands it to the String overload.
        confirm(animation, getString(message));
    }

    //------------------------------------
    void confirm(int animation, String message)
    {
        // Starts the wearable confirmation screen with the given animation type and message text.
        Intent confirmation = new Intent(this, ConfirmationActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(ConfirmationActivity.EXTRA_ANIMATION_TYPE, animation);
        extras.putString(ConfirmationActivity.EXTRA_MESSAGE, message);
        confirmation.putExtras(extras);
        startActivity(confirmation);
    }
}
