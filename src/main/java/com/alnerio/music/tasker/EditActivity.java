/*
 * Shows a configuration screen for an automation-host plug-in, where each button picks one action.
 * Each handler builds a Bundle with a single ACTION string and passes it, with a readable blurb,
 * to returnResult, which sets the OK result and closes the activity. Key and play-in choices first
 * go through a single-choice dialog. The play-in list comes from non-hidden DatabaseHelper
 * entries, and onCancel closes the screen without setting a result.
 */
package com.alnerio.music.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.alnerio.music.DatabaseHelper;
import com.alnerio.music.PlayInEntry;
import com.alnerio.music.R;
import com.alnerio.music.common.Log;

import java.util.ArrayList;

/**
 * This is the "Edit" activity for a Locale Plug-in.
 */

public class EditActivity extends Activity {

    private boolean enabled = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
 
        setContentView(R.layout.tasker_edit);

        // Show the calling host's icon in the action bar
        try {
            // getCallingPackage is only filled in when this activity was started for a result. Any
            // exception from the icon lookup or the action bar is logged and ignored, so the
            // screen still opens, just without the host icon.
            PackageManager pm = getPackageManager();
			Drawable icon = pm.getApplicationIcon(getCallingPackage());
			getActionBar().setIcon(icon);
        }
		catch (Exception e)
		{
            Log.warn("MUSICCONTROL", "An error occurred loading the host's icon " + e.toString());
		}
		
    }

    /**
     * Stores the bundle and blurb under the host's extra keys and returns RESULT_OK. FireReceiver
     * later reads the ACTION string back out of this same bundle, so every caller must put ACTION
     * in it.
     */
    void returnResult(String blurb, Bundle bundle) {
        final Intent returnIntent = new Intent();

        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        setResult(RESULT_OK, returnIntent);
        
        Log.debug("MUSICCONTROL", "Returning OK with: " + bundle.getString("ACTION"));
        
        finish();    	
    }
    
    public void onStartApp(View v) {
    	final Bundle resultBundle = new Bundle();
    	resultBundle.putString("ACTION", "START_APP");
    	 
    	returnResult("Start Wear Music App", resultBundle);
    }

    public void onStartVoiceApp(View v) {
    	final Bundle resultBundle = new Bundle();
    	resultBundle.putString("ACTION", "START_APP_VOICE");
    	 
    	returnResult("Start Wear Music Voice App", resultBundle);
    }

    public void onStartNotify(View v) {
    	final Bundle resultBundle = new Bundle();
    	resultBundle.putString("ACTION", "START_NOTIFY");
    	 
    	returnResult("Show Wear Music Notify", resultBundle);
    }

    public void onStopNotify(View v) {
    	final Bundle resultBundle = new Bundle();
    	resultBundle.putString("ACTION", "STOP_NOTIFY");
    	 
    	returnResult("Clear Wear Music Notify", resultBundle);
    }

    public void onStopNotifyByForce(View v) {
    	final Bundle resultBundle = new Bundle();
    	resultBundle.putString("ACTION", "STOP_NOTIFY_FORCE");
    	 
    	returnResult("Clear Wear Music Notify (with Force)", resultBundle);
    }
    

	public void onSendKey(View v) {
		// KEYS and KEY_DATA are parallel arrays and must keep the same order and length. For
		// example, tapping "Previous" at index 5 stores PREV and produces the blurb "Send
		// Previous".
		final String KEYS[] = {
			    "Play", 
			    "Pause",
			    "Play/Pause", 
			    "Stop",
			    "Next", 
			    "Previous", 
			    "Volume Up", 
			    "Volume Down"
			    };
		
		final String KEY_DATA[] = { 
		    "PLAY",
		    "PAUSE",
		    "PLAY_PAUSE",
		    "STOP",
		    "NEXT",
		    "PREV",
		    "VOL_UP",
		    "VOL_DOWN"
		    };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick Key to Play")
		       .setSingleChoiceItems(KEYS, -1, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int item) {
		           		// A checked item of -1 leaves nothing preselected. A single tap dismisses
		           		// the dialog and returns at once, with no confirm button.
		           		dialog.dismiss();
		           		
		    	        final Bundle resultBundle = new Bundle();
		    	        resultBundle.putString("ACTION", KEY_DATA[item]);
		    	        		    	 
		    	        returnResult("Send " + KEYS[item], resultBundle);
		           }
		       });
		// Backing out only closes the dialog and leaves the activity open, so the user can pick
		// another action.
		builder.setCancelable(true);
		builder.show();

	}

	public void onPlayIn(View v) {
	    DatabaseHelper db = new DatabaseHelper(this);

    	// The entries are refreshed before reading so the list shows the current state.
    	db.refreshEntries();
	    ArrayList<PlayInEntry> entries = db.getAllEntries();
	    final ArrayList<String> titles = new ArrayList<String>();
	    final ArrayList<Long> ids = new ArrayList<Long>();

	    // Hidden entries are skipped, and titles and ids grow together so that a dialog index maps
	    // to the matching row id.
	    for (PlayInEntry nextEntry : entries) {
	    	if (!nextEntry.hidden) {
		    	titles.add(nextEntry.title);
		    	ids.add(nextEntry.rowId);
	    	}
	    }
     	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick Play... App/Playlist")
		       .setSingleChoiceItems(titles.toArray(new String[titles.size()]), -1, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int item) {
		           		dialog.dismiss();
		           		
		    	        final Bundle resultBundle = new Bundle();
		    	        // The row id is appended straight after PLAY_IN with no separator, so row
		    	        // 7 gives "PLAY_IN7".
		    	        resultBundle.putString("ACTION", "PLAY_IN" + ids.get(item));
		    	         
		    	        returnResult("Play... "+ titles.get(item), resultBundle);
		           }
		       });
		builder.setCancelable(true);
		builder.show();
		
	}
    
     /**
      * Finishing without setResult leaves the result as RESULT_CANCELED, so the host keeps no new
      * setting.
      */
     public void onCancel(View v) {
     	 finish();
     }

}
