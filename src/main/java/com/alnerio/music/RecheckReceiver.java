package com.alnerio.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the recheck alarm that NotificationListenerJB sets when a music notification came before
 * the music started playing.
 */
public class RecheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("recheck".equals(intent.getAction()))
            NotificationListenerJB.recheckMusic(context);
    }
}
