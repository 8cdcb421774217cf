/*
 * Shows the song and artist names from the "SONG" and "ARTIST" extras in a layout inflated by
 * WatchViewStub, and sends playback commands to SendToMobileService as intent actions. The extras
 * are read once in onCreate and held in final locals for the inflation callback, because the text
 * views exist only after the stub has inflated. Each click handler starts the service with its own
 * action string.
 */
package com.alnerio.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.TextView;

public class MusicActivity extends Activity {

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        String songString = null;
        String artistString = null;
        if (getIntent() != null && getIntent().hasExtra("SONG"))
            songString = getIntent().getStringExtra("SONG");
        if (getIntent() != null && getIntent().hasExtra("ARTIST"))
            artistString = getIntent().getStringExtra("ARTIST");
        // Final copies let the anonymous listener capture the values.
        final String finalSong = songString;
        final String finalArtist = artistString;
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                TextView artist = (TextView) stub.findViewById(R.id.artist);
                // The song is set only inside this check, so an empty artist leaves both views as
                // the layout defines them.
                if (finalArtist != null && finalArtist.length() > 0) {
                    artist.setText(finalArtist);
                    TextView song = (TextView) stub.findViewById(R.id.song);
                    if (finalSong != null && finalSong.length() > 0) {
                        song.setText(finalSong);
                        song.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Each handler has the public void (View) shape that layout onClick attributes require.
     */
    public void onPauseClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("PLAY_PAUSE");
        startService(actionIntent);
    }


    public void onNextClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("NEXT");
        startService(actionIntent);
    }

    public void onPreviousClick(View view) {
        Intent actionIntent = new Intent(this, SendToMobileService.class);
        actionIntent.setAction("PREV");
        startService(actionIntent);
    }
}
