package com.alnerio.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnerio.music.common.Log;

/**
 * The notification's delete intent: the user swiped it away, so it is turned off as
 * WearMainActivity.clearNotifications does.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MUSICCONTROL", "Notification dismissed: " + intent.getIntExtra("com.my.app.notificationId", -1));
        WearMainActivity.clearNotifications(context);
    }
}
