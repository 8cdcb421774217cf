/*
 * Shows the source app's name with volume, stop and close controls. The name comes from the "APP"
 * extra and falls back to the app_name string when the extra is missing or empty; it is set once
 * WatchViewStub has inflated. Volume and stop go to SendToMobileService as actions, while close
 * starts WearMainActivity instead.
 */
package com.alnerio.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.TextView;

public class MusicActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music2);
        String appString = null;
        if (getIntent() != null && getIntent().hasExtra("APP"))
            appString = getIntent().getStringExtra("APP");
        final String finalApp = appString;
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                TextView appName = (TextView) stub.findViewById(R.id.app);
                // An empty extra counts as missing and also falls back to the app_name string.
                if (finalApp != null && finalApp.length() > 0) {
                    appName.setText(finalApp);
                } else {
                    appName.setText(getString(R.string.app_name));
                }
            }
        });
    }

    public void onVolDownClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("VOL_DOWN");
        startService(actionIntent);
    }


    public void onVolUpClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("VOL_UP");
        startService(actionIntent);
    }

    public void onCloseClick(View view) {
        // Close goes to an activity, not the service, with the action "CLOSE" for that activity to
        // act on.
        Intent actionIntent = new Intent(this, WearMainActivity.class);
        actionIntent.setAction("CLOSE");
        startActivity(actionIntent);
    }

    public void onStopClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("STOP");
        startService(actionIntent);
    }
}
