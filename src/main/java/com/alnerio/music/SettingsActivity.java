package com.alnerio.music;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

/**
 * The phone's settings screen, and the helpers that the phone half calls to reach the player.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Whether the user granted this app notification access, which the listeners need.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean checkNotificationPermission(Context context) {
        return isNotificationListenerEnabled(context);
    }

    /**
     * Hands the key to WearSendService, which passes it to the player through the notification
     * listener; with prefLegacyKeys on it goes the legacy way.
     */
    public static void sendMediaKey(Context context, int keyCode) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefLegacyKeys", false)) {
            sendMediaKeyLegacy(context, keyCode);
        } else {
            Intent intent = new Intent(context, WearSendService.class);
            intent.setAction("sendkey");
            intent.putExtra("key", keyCode);
            context.startService(intent);
        }
    }

    /**
     * The legacy way: a press and a release broadcast as media button intents.
     */
    public static void sendMediaKeyLegacy(Context context, int keyCode) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            context.sendOrderedBroadcast(intent, null);
        }
    }
}
