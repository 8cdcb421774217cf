package com.alnerio.music.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnerio.music.WearSendService;
import com.alnerio.music.WearableListener;
import com.alnerio.music.common.Log;

import java.util.Locale;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 * 
 */
public class FireReceiver extends BroadcastReceiver {

    /**
     * @param context {@inheritDoc}.
     * @param intent the incoming fire-setting Intent.  This should contain the extra
     *            Bundle that was saved by {@link EditActivity}.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        /*
         * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
         */

        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            // Only the Locale fire action is accepted; any other action is logged and dropped.
            Log.error("MUSICCONTROL", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (null == bundle) {
            Log.error("MUSICCONTROL", "Missing EXTRA BUNDLE");
            return;            	
        }
        
        Log.debug("MUSICCONTROL", "Tasker fired! " + bundle.getString("ACTION")); 

        String action = bundle.getString("ACTION");
        
        // A bundle with no ACTION string does nothing.
        if (null != action) {
        	// handleMusicCommand gets the first chance. The action is matched by prefix only when
        	// it returns false, so an action it handles never reaches the service.
        	if (WearableListener.handleMusicCommand(context, action)) {
        		// Handled directly, no further op
        	} else if (action.startsWith("START_") || action.startsWith("STOP_")){
                // START_ and STOP_ actions, such as STOP_NOTIFY_FORCE from EditActivity, are
                // passed to WearSendService as the intent's action.
                Intent serviceIntent = new Intent(context.getApplicationContext(),
                            WearSendService.class);
                
                serviceIntent.setAction(action);
                    
                context.startService(serviceIntent);
        	} else {
                Log.error("MUSICCONTROL", "Don't know this action: " + action); 
        	}
        }    	
    }
    
}
