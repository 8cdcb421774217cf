/*
 * Delays clearing and re-creating the watch notifications with AlarmManager alarms that broadcast
 * back to this receiver, which then calls WearMainActivity. The two alarms share one request code
 * and differ only by action, so each cancel matches only its own alarm. With FLAG_UPDATE_CURRENT,
 * scheduling the same action again replaces the earlier alarm instead of adding a second one.
 */
package com.alnerio.music;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alnerio.music.common.Log;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String CLEAR_NOTIFY = "CLEAR_NOTIFY";
	private static final String REENABLE_NOTIFY = "REENABLE_NOTIFY";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MUSICCONTROL", "Received alarm: " + intent.getAction());
		if (intent.getAction().equals(CLEAR_NOTIFY)) {
			WearMainActivity.clearNotifications(context);
		} else if (intent.getAction().equals(REENABLE_NOTIFY)) {
			WearMainActivity.createNotifications(context);
		}
	}
	
	public static void clearNotification(Context context) {
		// Delay in seconds, 15 by default. -1 never clears. Values below 2, such as 0 or 1, clear
		// at once and cancel any pending clear alarm. For example, 15 sets a wake-up alarm 15000
		// ms later on the elapsed-realtime clock.
		int clearDelay = PreferenceManager.getDefaultSharedPreferences(context).getInt("prefClearDelay", 15);

		// If it's -1, the notification is never cleared automatically
		if (clearDelay == -1) {
			Log.d("MUSICCONTROL", "Not cancelling notification as clearDelay is -1");
		} else if (clearDelay < 2) {
			cancelClearNotification(context);
			WearMainActivity.clearNotifications(context);
		} else {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + clearDelay * 1000, getAlarmIntent(context, CLEAR_NOTIFY));
		}
	}

	public static void cancelClearNotification(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(getAlarmIntent(context, CLEAR_NOTIFY));
	}

	public static void reenableNotification(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Re-creates the notifications 2 seconds after this call, waking the device if needed.
		alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000L, getAlarmIntent(context, REENABLE_NOTIFY));
	}

	public static void cancelReenableNotification(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(getAlarmIntent(context, REENABLE_NOTIFY));
	}

	private static PendingIntent getAlarmIntent(Context context, String action) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(action);
		// Builds the same PendingIntent each time for a given action, which lets the cancel
		// methods match alarms set earlier.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
