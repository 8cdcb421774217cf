package com.alnerio.music;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.RatingCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.alnerio.music.common.Log;

/**
 * The phone's launcher: the settings screen, which also opens the play-in list and the log
 * collection. Its static helpers are how the phone half reaches the player.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The licence. Only a completed purchase could set it, and this code holds no purchase flow,
     * so the app stays unlicensed.
     */
    private static boolean licensed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access may have been granted in the system's settings meanwhile
        refreshSettingsFragments();
    }

    /**
     * A nested screen opens as a fragment of its own, rooted at that screen, and Back returns.
     */
    void showPreferenceScreen(PreferenceScreen screen) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, screen.getKey());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(screen.getKey()).commit();
    }

    void refreshSettingsFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).showMainScreen();
                ((SettingsFragment) fragment).showSearchScreen();
            }
        }
    }

    void updateLicensePreference(PreferenceScreen screen) {
        Preference licence = screen.findPreference("prefLicense");
        if (licence != null)
            licence.setSummary(isAllowed(this) ? R.string.licensed : R.string.not_licensed);
    }

    void updateNotificationPreferences(PreferenceScreen screen) {
        Preference access = screen.findPreference("prefNotificationAccess");
        if (access != null)
            access.setSummary(isNotificationListenerEnabled(this) ? R.string.access_granted : R.string.access_not_granted);
    }

    /**
     * The play-in list and the notification-access settings open through their preferences'
     * intents; the log collection is a dialog of this activity.
     */
    void bindPreferenceListeners(PreferenceScreen screen) {
        Preference logs = screen.findPreference("prefLogs");
        if (logs != null) {
            logs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LogCollectionFrag.showLogCollection(SettingsActivity.this);
                    return true;
                }
            });
        }
    }

    /**
     * The licence check that gates the watch's commands.
     */
    public static boolean isAllowed(Context context) {
        if (!licensed)
            Log.info("MUSICCONTROL", "Not licensed");
        return licensed;
    }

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

    public static void adjustVolume(Context context, boolean up) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
    }

    public static void sendRating(Context context, boolean thumbUp) {
        startRating(context, RatingCompat.newThumbRating(thumbUp));
    }

    /**
     * The heart taken away, which the rating rules take as a delete.
     */
    public static void resetRating(Context context) {
        startRating(context, RatingCompat.newHeartRating(false));
    }

    private static void startRating(Context context, RatingCompat rating) {
        Intent intent = new Intent(context, WearSendService.class);
        intent.setAction("sendrating");
        intent.putExtra("rating", rating);
        context.startService(intent);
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
