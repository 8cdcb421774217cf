/*
 * Shows the text passed in the SEARCH extra under a 2.5-second countdown the user can tap to
 * cancel. If the timer runs out, the activity reports RESULT_OK and shows the platform success
 * confirmation. It finishes when that confirmation returns. A tap on the timer instead reports
 * RESULT_CANCELED and finishes at once.
 */
package com.alnerio.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;
import android.widget.TextView;

import com.alnerio.music.common.Log;

public class DelayedConfirmActivity extends Activity implements
        DelayedConfirmationView.DelayedConfirmationListener {
    static final String TAG = "MUSICCONTROL";
    DelayedConfirmationView mDelayed;
    TextView mTextTop;
    TextView mTextBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delayed_main);

        mDelayed = (DelayedConfirmationView)findViewById(R.id.delay);
        mTextTop = (TextView)findViewById(R.id.searchText);
        mTextTop.setText(getString(R.string.voice) + ":");
        mTextBottom = (TextView)findViewById(R.id.state);

        Log.d("DEVLOG", "DelayedConfirm started");

        mSearchText = null;
        if(getIntent() != null && getIntent().hasExtra("SEARCH")) {
            mSearchText = getIntent().getStringExtra("SEARCH");
        }

        // Without a SEARCH extra, the activity closes immediately, with no result set and no timer
        // started.
        if(mSearchText == null) {
            finish();
        } else {
            mTextTop.setText(mSearchText);

            // 2500 ms countdown; both its finish callback and its tap callback come back to this
            // activity.
            mDelayed.setTotalTimeMs(2500);
            mDelayed.setListener(this);
            mDelayed.start();
        }
    }

    @Override
    public void onTimerFinished(View view) {
        setResult(Activity.RESULT_OK);
        Log.d("DEVLOG", "DelayedConfirm finished timer");

        mDelayed.setEnabled(false);

        confirmActivity(ConfirmationActivity.SUCCESS_ANIMATION, "Command Sent");
    }

    @Override
    public void onTimerSelected(View v) {
        setResult(Activity.RESULT_CANCELED);
        Log.d("DEVLOG", "DelayedConfirm cancelled");

        // The listener is cleared before finishing, so the timer's finish callback no longer
        // reaches this activity after a cancel.
        mDelayed.setEnabled(false);

        ((DelayedConfirmationView) v).setListener(null);

        finish();
    }

    /**
     * Request code that ties the confirmation's return to finishing this activity in
     * onActivityResult.
     */
    private static final int CONFIRM_REQUEST = 201;
    private void confirmActivity(int animationType, String message) {
        Intent confIntent = new Intent(this, ConfirmationActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(ConfirmationActivity.EXTRA_ANIMATION_TYPE, animationType);
        extras.putString(ConfirmationActivity.EXTRA_MESSAGE, message);
        confIntent.putExtras(extras);
        startActivityForResult(confIntent, CONFIRM_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEVLOG", "onActivityResult in DelayedCOnfirm");
        // Only the confirmation's return finishes the activity; every result is still passed on to
        // the superclass.
        if(requestCode == CONFIRM_REQUEST) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String mSearchText = null;
}
