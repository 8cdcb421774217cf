/*
 * Runs on the watch as a Wearable listener service that takes messages and data items from the
 * paired phone and turns them into stored preferences, UI broadcasts and notification changes.
 * Message paths under music/ switch the notification on or off, launch the main activity, and
 * deliver play state, queue text and a queue id. Data item paths /music/details, /music/detailsL,
 * /music/settings and /music/simplesettings carry track metadata, album art assets, sync lists
 * with icons, and display settings. The default SharedPreferences are the shared state: they hold
 * the current metadata, the play state, the remembered phone node id, and the version counters
 * that decide whether a settings payload is applied. Static helpers start an activity under a
 * timed screen wake lock whose id travels in the intent so completeWakefulIntent can release it
 * later.
 */
package com.alnerio.music;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.PlayQueue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.WearableStatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MobileListener extends WearableListenerService {

    /**
     * Each key names the same value in three places: the incoming DataMap, the default
     * SharedPreferences entry and the UPDATE_META intent extra, so changing a string changes all
     * three lookups at once.
     */
    public final static String FIELD_SONG = "SONG";
    public final static String FIELD_ARTIST = "ARTIST";
    public final static String FIELD_APP = "APP";
    public final static String FIELD_IMAGE = "IMAGE";
    public final static String FIELD_IMAGE_OK = "IMAGE_OK";
    public final static String FIELD_UPDATED = "UPDATED";
    public final static String FIELD_ONGOING = "ONGOING";
    public final static String FIELD_ENABLE = "ENABLE";
    public final static String FIELD_FILTER = "FILTER";
    public final static String FIELD_SYNC_ID_LIST = "FIELD_SYNC_ID_LIST";
    public final static String FIELD_SYNC_NAME_LIST = "FIELD_SYNC_NAME_LIST";
    /**
     * Prefix only: the list index is appended, so the icon asset for entry 0 arrives under
     * FIELD_SYNC_ICON_0 and is saved as file icon_0.
     */
    public final static String FIELD_SYNC_ICON_ = "FIELD_SYNC_ICON_";
    /**
     * Used as a DataMap key for raw play state bytes in detailsL and as an intent extra holding a
     * PlayState ordinal; the literal "PLAY_STATE" preference read in the metadata-only branch of
     * onDataChanged uses the same string.
     */
    public final static String FIELD_PLAYSTATE_WEAR = "PLAY_STATE";

    public final static String FIELD_NEW_UI = "NEW_UI";
    public final static String FIELD_STICKY = "FIELD_STICKY";
    public final static String FIELD_SHORTTERM_STICKY = "FIELD_SHORTTERM_STICKY";


    public final static String FIELD_ART_HASH = "ART_HASH";
    public final static String FIELD_BPM = "BPM";
    public final static String FIELD_DURATION = "DURATION";


    public final static String FIELD_CLEAR_ART = "CLEAR_ART";


    public final static String FIELD_SS_APP_UI = "FIELD_SS_APP_UI";
    public final static String FIELD_SS_NOTIFY_UI = "FIELD_SS_NOTIFY_UI";
    public final static String FIELD_SS_FULLSCREEN = "FIELD_SS_FULLSCREEN";
    public final static String FIELD_SS_VOICE_FIRST = "FIELD_SS_VOICE_FIRST";
    /**
     * This is only the DataMap key; readSimpleSettings stores the value under FIELD_ONGOING, which
     * is where the notification code reads it back.
     */
    public final static String FIELD_SS_ONGOING = "prefOnGoing";
    public final static String FIELD_SS_SHOW_RATINGS_ALWAYS = "FIELD_SS_SHOW_RATING_ALWAYS";
    public final static String FIELD_SS_RATING_TO_FILE = "FIELD_SS_RATING_TO_FILE";
    public final static String FIELD_SS_DISABLE_BUTTON_ANIMATIONS = "FIELD_SS_DISABLE_BUTTON_ANIMATIONS";
    public final static String FIELD_SS_SHOW_EXTENDED_INFO = "FIELD_SS_SHOW_EXTENDED_INFO";
    /**
     * Read from simple settings with a default of 15 when the phone omits it.
     */
    public final static String FIELD_SS_CLEAR_DELAY = "prefClearDelay";


    static final String TAG = "MUSICCONTROL";

    /**
     * Registry of wake locks held for started activities, keyed by a positive id; mNextId starts
     * at 1 because 0 is the value completeWakefulIntent treats as an intent carrying no lock.
     */
    private static final String      EXTRA_WAKE_LOCK_ID = "com.alnerio.music.wakelockid";
    private static final SparseArray<PowerManager.WakeLock>  mActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static       int         mNextId = 1;

    /**
     * Takes a dim, screen-waking wake lock with a timeout, records it under a fresh id, tags the
     * intent with that id, starts the activity and optionally vibrates for 100 ms. Because of the
     * timeout the lock ends by itself even if completeWakefulIntent is never called; for example
     * timeoutSecs 4 holds it for at most 4000 ms.
     */
    public static void startWakefulActivity(Context context, Intent intent, ActivityOptions activityOptions, boolean vib, int timeoutSecs) {
        // Allocating the id and storing the lock under this monitor keeps them atomic with the get
        // and remove in completeWakefulIntent.
        synchronized (mActiveWakeLocks) {
            int id = mNextId;
            mNextId++;
            // When the counter passes Integer.MAX_VALUE it wraps to a negative number; resetting
            // to 1 keeps every id positive and never 0.
            if (mNextId <= 0) {
                mNextId = 1;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "wake:activity");
            // With reference counting off, a single release call frees the lock.
            wl.setReferenceCounted(false);
            // The seconds are converted in int arithmetic, so timeoutSecs must stay below about
            // 2.1 million for the millisecond product to fit.
            wl.acquire(timeoutSecs * 1000);

            mActiveWakeLocks.put(id, wl);
            Log.d(TAG, "Started wake lock: " + id);

            // The id must be in the intent before startActivity so the started activity receives
            // it and can hand the same intent to completeWakefulIntent.
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            context.startActivity(intent);

            if (vib) {
                Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
            }
        }
    }

    /**
     * Releases and forgets the wake lock whose id the intent carries. It returns false only for a
     * null intent or a missing id, which reads back as 0; it returns true even when no lock is
     * registered under the id, for example when it was already released, and then only logs a
     * warning.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        if (intent==null){
            return false;
        }

        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id==0){
            return false;
        }

        synchronized (mActiveWakeLocks) {
            PowerManager.WakeLock wl = mActiveWakeLocks.get(id);
            // Release and removal happen under the same monitor as registration, so a lock cannot
            // be released twice through this path.
            if (wl != null) {
                wl.release();
                mActiveWakeLocks.remove(id);
                Log.d(TAG, "Released wake lock: " + id);

            } else {
                Log.w(TAG, "No active wake lock id #" + id);
            }
        }
        return true;
    }


    @Override
    public void onPeerConnected(Node peer) {
        Log.i(TAG, "onPeerConnected() " + peer.getDisplayName());

        super.onPeerConnected(peer);


        // Only a reconnect of the node last stored by storeMobileNode asks the phone for a fresh
        // UPDATE; any other peer is just logged.
        if (peer.getId().equals(getMobileHost())) {
            SendToMobileService.sendToMobile(getApplicationContext(), "UPDATE");
        }

    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Log.i(TAG, "onPeerDisconnected() " + peer.getDisplayName());

        // Only the stored phone node triggers the cleanup; notifications are removed and
        // clearCache blanks the stored metadata and the UI.
        if (peer.getId().equals(getMobileHost())) {
            // Dispose our meta elements as we will want to refresh them once we are back

            WearMainActivity.clearNotifications(getApplicationContext());


            clearCache();
        }
    }

    /**
     * Relaunches MusicMain with a 4 second wake lock and no vibration when the stored play state
     * is PLAYING and both the sticky and short-term sticky preferences are on. In any other play
     * state it turns short-term sticky off, so later checks stay idle until it is enabled again.
     * Nothing happens when the application context is null.
     */
    public static void checkStickyStart() {
        Context context = MusicApp.getAppContext();
        if (context != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sticky = sharedPref.getBoolean(FIELD_STICKY, false);
            boolean shortTermSticky = sharedPref.getBoolean(FIELD_SHORTTERM_STICKY, false);

            MusicPlayState.PlayState playState = MusicPlayState.getCurrentPlayState(context);
            if (playState.equals(MusicPlayState.PlayState.PLAYING)) {
                if (sticky) {
                    if (shortTermSticky) {
                        Intent intent = new Intent(context, MusicMain.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startWakefulActivity(context, intent, null, false, 4);
                    }
                }
            }
            else {
                enableShortTermSticky(context, false);
            }
        }
    }

    /**
     * Writes the short-term sticky flag only when it differs from the stored value. Turning it on
     * also needs the main sticky preference to be true, while turning it off is always written;
     * for example sticky false with enable true writes nothing, but sticky false with enable false
     * over a stored true writes false.
     */
    public static void enableShortTermSticky(Context context, boolean enable) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.getBoolean(FIELD_SHORTTERM_STICKY, false) != enable) {
            if (sharedPref.getBoolean(FIELD_STICKY, false) || enable == false) {
                Log.d(TAG, "Setting short Term " +
                        "Sticky to " + (enable ? "true" : "false"));
                // commit is synchronous, so a checkStickyStart call straight after this sees the
                // new value.
                sharedPref.edit().putBoolean(FIELD_SHORTTERM_STICKY, enable).commit();
            }
        }

    }


    /**
     * Dispatches on the message path; text payloads are decoded with the platform default charset,
     * and paths not handled here go to the superclass.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.i(TAG, "onMessageReceived() " + messageEvent.getPath());

        if (messageEvent.getPath().equals("music/enable")) {
            String message = new String(messageEvent.getData());
            Log.d(TAG, "Wear music enable received: " + message);
            // Wakes the screen for up to 5 seconds through the lock timeout, vibrates, cancels any
            // pending clear alarm so the new notification is not removed, and rebuilds
            // notifications from stored state.
            if (message.equals("enable") || message.equals("START_NOTIFY")) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "wake:activity");
                wl.setReferenceCounted(false);
                wl.acquire(5000);

                Vibrator v = (Vibrator) getSystemService (Context.VIBRATOR_SERVICE);
                v.vibrate(100);

                AlarmReceiver.cancelClearNotification(getApplicationContext());
                WearMainActivity.createNotifications(getApplicationContext());
            }
            else if (message.equals("disable") || message.equals("STOP_NOTIFY_FORCE")) {
                AlarmReceiver.cancelReenableNotification(getApplicationContext());
                WearMainActivity.clearNotifications(getApplicationContext());

                // disable notification
            }
            else if (message.equals("STOP_NOTIFY")) {
                MusicPlayState.PlayState playState = MusicPlayState.getCurrentPlayState(getApplicationContext());
                if (!playState.equals(MusicPlayState.PlayState.PLAYING)) {
                    Log.d(TAG, "Stopping notification using STOP_NOTIFY: " + playState.name());
                    AlarmReceiver.cancelReenableNotification(getApplicationContext());
                    WearMainActivity.clearNotifications(getApplicationContext());
                }
                else {
                    Log.d(TAG, "NOT Stopping notification using STOP_NOTIFY - it is playing");
                }
            }
            else if (message.equals("START_APP") || message.equals("START_APP_VOICE")) {
                Log.d(TAG, message + " - Starting the activity");

                Intent intent = new Intent(this, MusicMain.class);
                // The voice launch differs from START_APP only by the VOICE intent action; both
                // wake the screen for up to 10 seconds and vibrate.
                if (message.equals("START_APP_VOICE")) {
                    intent.setAction("VOICE");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startWakefulActivity(this, intent, null, true, 10);
            }
            else if (message.equals("get_logs")) {
                Log.d(TAG, message + " - Starting the process");

                SendToMobileService.sendToMobile(this, "get_logs");
            }
        }

        else if (messageEvent.getPath().equals("music/state")) {
            byte[] data = messageEvent.getData();
            // An empty payload is rejected before MusicPlayState parses the bytes.
            if (data.length<=0) {
                Log.d(TAG, "music/state is wrong length of bytes: " +  data.length);
                return;
            }

            MusicPlayState newPlayState = new MusicPlayState(data);

            // Store what we just received
            if (newPlayState.save(MobileListener.this)) {
                SendToMobileService.sendToMobile(MobileListener.this, "UPDATE");
            }
            Log.i(TAG, "onMessageReceived with state: " + newPlayState.toString());

            // Set the UI
            Intent intent = new Intent("com.alnerio.music.MusicMain.UPDATE_META");
            // The broadcast carries the state extras so the MusicMain UI can refresh without
            // reading preferences.
            newPlayState.putExtras(intent);
            sendBroadcast(intent);

            // PLAYING cancels a pending clear alarm; any other state schedules a clear through
            // AlarmReceiver, so a paused or stopped notification does not stay up.
            if (newPlayState.state.equals(MusicPlayState.PlayState.PLAYING)) {
                AlarmReceiver.cancelClearNotification(getApplicationContext());
                Log.d(TAG, "stopNotificationCancel");
            }
            else {
                AlarmReceiver.clearNotification(getApplicationContext());
                Log.d(TAG, "startNotificationCancel");
            }

            // STOPPED never rebuilds notifications; other states rebuild them and, when
            // createNotifications returns true, arm the re-enable alarm.
            if (!newPlayState.state.equals(MusicPlayState.PlayState.STOPPED)) {
                if (WearMainActivity.createNotifications(getApplicationContext())) {
                    AlarmReceiver.reenableNotification(getApplicationContext());
                }
            }
        }
        else if (messageEvent.getPath().equals("music/queue")) {
            // The whole payload is stored as one string; only its length is logged.
            String message = new String(messageEvent.getData());
            Log.d(TAG, "Wear music queue received: " + (message == null ? "null" : message.length()));
            PlayQueue.storeQueue(this, message);
        }
        else if (messageEvent.getPath().equals("music/queueId")) {
            byte[] data = messageEvent.getData();
            // The queue id must be exactly 8 bytes and is read as a big-endian long, the
            // ByteBuffer default; for example seven zero bytes followed by 0x2A give 42.
            if (data.length==8) {

                ByteBuffer buffer = ByteBuffer.wrap(messageEvent.getData());

                long queueId = buffer.getLong();

                Log.d(TAG, "Wear music queue id received: " + queueId);
                PlayQueue.storeQueueId(this, queueId);
            }
            else {
                Log.e(TAG, "Wear music queue id not correct length: " + data.length);
                return;
            }

        } else {
            super.onMessageReceived( messageEvent );
        }


    }

    /**
     * Resets the watch to an empty track: song, artist and app are removed from preferences, the
     * image flag is cleared, the extra metadata fields are blanked in both preferences and an
     * UPDATE_META intent, a default MusicPlayState is written, and the intent is broadcast so the
     * UI shows nothing.
     */
    void clearCache(){
        MusicPlayState newPlayState = new MusicPlayState();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit().
                putString(FIELD_SONG, null).
                putString(FIELD_ARTIST, null).
                putString(FIELD_APP, null).
                putBoolean(FIELD_IMAGE_OK, false);

        Intent intent = new Intent("com.alnerio.music.MusicMain.UPDATE_META");

        // These puts go into the editor created above, so they must come before the single commit
        // below that saves them together with the default play state.
        clearMetaString(intent, editor, "GENRE");
        clearMetaString(intent, editor, "ARTIST");
        clearMetaString(intent, editor, "ALBUM");
        clearMetaString(intent, editor, "AUTHOR");
        clearMetaString(intent, editor, "COMPOSER");
        clearMetaString(intent, editor, "YEAR");
        clearMetaString(intent, editor, "WRITER");

        newPlayState.putPrefs(editor).commit();
        newPlayState.putExtras(intent);

        // Blank strings rather than missing extras are sent so receivers overwrite the old text
        // instead of keeping it.
        intent.putExtra(FIELD_IMAGE_OK, false);
        intent.putExtra("SUBTITLE", "");
        intent.putExtra("TITLE", "");
        intent.putExtra(FIELD_APP, "");
        sendBroadcast(intent);
    }

    /**
     * The intent gets an empty string while the preference gets null, which SharedPreferences
     * treats as removing the key.
     */
    void clearMetaString(Intent intent, SharedPreferences.Editor editor, String fieldName) {
        intent.putExtra(fieldName, "");
        editor.putString(fieldName, null);
    }

    /**
     * Handles each changed data item in the buffer; deleted items are skipped. The URI host of
     * every changed item is recorded first as the phone node, which the peer connect and
     * disconnect callbacks compare against. updateMobile is reset per event, so each item that
     * changes settings sends its own UPDATE.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {

                // DataItem changed
                boolean updateMobile = false;
                storeMobileNode(event.getDataItem().getUri().getHost());

                if (event.getDataItem().getUri().getPath().equals("/music/details")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    String song = dataMapItem.getDataMap().getString(FIELD_SONG, null);
                    String artist = dataMapItem.getDataMap().getString(FIELD_ARTIST, null);
                    String enable = dataMapItem.getDataMap().getString(FIELD_ENABLE, null);
                    String app = dataMapItem.getDataMap().getString(FIELD_APP, null);

                    // Missing keys default to ongoing true and filter false.
                    boolean ongoing = dataMapItem.getDataMap().getBoolean(FIELD_ONGOING, true);
                    boolean filter = dataMapItem.getDataMap().getBoolean(FIELD_FILTER, false);
                    Asset profileAsset = dataMapItem.getDataMap().getAsset(FIELD_IMAGE);

                    long loadStart = System.currentTimeMillis();
                    // The asset bytes are saved to art.png and decoded; bitmap is null when no
                    // asset came or any step failed, which makes imageOk false.
                    Bitmap bitmap = loadBitmapFromAsset(profileAsset, new File(this.getFilesDir(), "art.png"), true);
                    Log.d(TAG, "loadBitmapFromAsset took " + (System.currentTimeMillis() - loadStart));

                    boolean imageOk = bitmap!=null;

                    boolean enableStatusChanged = true;
                    long updated = dataMapItem.getDataMap().getLong(FIELD_UPDATED, 0);

                    // The UI broadcast is decided here: it can only happen for an "enable" message
                    // when both the incoming and stored timestamps are non-zero; any other
                    // combination clears enableStatusChanged and skips the broadcast.
                    if (enable!= null && enable.equals("enable")
                            && updated!=0
                            && PreferenceManager.getDefaultSharedPreferences(this).getLong(FIELD_UPDATED, 0) != 0) {
                        // Inside a window of 10000 after the stored timestamp, identical details
                        // are treated as a repeat. For example stored 50000 and incoming 55000
                        // with the same song, artist, ongoing and image flag suppress the
                        // broadcast, while incoming 61000 is outside the window and broadcasts
                        // even with the same details.
                        if (updated < 10000 + PreferenceManager.getDefaultSharedPreferences(this).getLong(FIELD_UPDATED, 0)) {
                            if (song!=null && !song.equals(PreferenceManager.getDefaultSharedPreferences(this).getString(FIELD_SONG, ""))
                                    || artist!=null && !artist.equals(PreferenceManager.getDefaultSharedPreferences(this).getString(FIELD_ARTIST, ""))
                                    || ongoing != PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FIELD_ONGOING, true)
                                    || imageOk != PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FIELD_IMAGE_OK, false)) {
                                Log.i(TAG, "onDataChanged song: details changed");
                            }
                            else {
                                enableStatusChanged = false;
                                // Only the timestamp is advanced on a repeat, so the window moves
                                // with each one; repeats arriving 5000 apart keep being suppressed
                                // indefinitely.
                                PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(FIELD_UPDATED, updated).commit();

                                // With filter set, a repeat skips storing, broadcasting and
                                // notifications for this event.
                                if (filter) {
                                    Log.i(TAG, "onDataChanged song: filtering out same details");
                                    // Goes on with the next event in the buffer, which is closed
                                    // after the last one.
                                    continue;
                                }
                            }
                        }
                    }
                    else {
                        enableStatusChanged = false;
                    }

                    // Stored for every event that was not filtered out, whether or not a broadcast
                    // follows.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().
                            putString(FIELD_SONG, song).
                            putString(FIELD_ARTIST, artist).
                            putLong(FIELD_UPDATED, updated).
                            putBoolean(FIELD_IMAGE_OK, (bitmap !=null)).
                            putBoolean(FIELD_ONGOING, ongoing).commit();

                    if (enableStatusChanged) {
                        Intent intent = new Intent("com.alnerio.music.MusicMain.UPDATE_META");
                        intent.putExtra(FIELD_IMAGE_OK, (bitmap !=null));
                        intent.putExtra("SUBTITLE", song);
                        intent.putExtra("TITLE", artist);
                        intent.putExtra(FIELD_APP, app);

                        // Since enableStatusChanged can stay true only when enable is "enable",
                        // this mapping resolves to PLAYING whenever it runs.
                        MusicPlayState.PlayState playState = MusicPlayState.PlayState.UNKNOWN;
                        if (enable != null) {
                            if (enable.equals("disable")) {
                                playState = MusicPlayState.PlayState.PAUSED;
                            }
                            else if (enable.equals("enable")) {
                                playState = MusicPlayState.PlayState.PLAYING;
                            }
                        }

                        if (!playState.equals(MusicPlayState.PlayState.UNKNOWN)) {
                            intent.putExtra(MobileListener.FIELD_PLAYSTATE_WEAR, playState.ordinal());
                        }


                        sendBroadcast(intent);
                    }

                    Log.i(TAG, "onDataChanged song: " + song + ", artist: " + artist + ", enable: " + enable + ", bitmap: " + (bitmap==null?"null":"OK"));

                    // A missing enable value is treated like "enable" and rebuilds notifications
                    // with the new details; values other than "enable" and "disable" leave
                    // notifications unchanged.
                    if (enable == null || enable.equals("enable")) {
                        WearMainActivity.createNotifications(getApplicationContext(), song, artist, bitmap, ongoing, app);
                    }
                    else if (enable.equals("disable")) {
                        WearMainActivity.clearNotifications(getApplicationContext());
                    }
                }

                // detailsL carries two optional parts, metadata signalled by the SONG key and play
                // state signalled by the PLAY_STATE key; each part is stored and broadcast only
                // when present.
                if (event.getDataItem().getUri().getPath().equals("/music/detailsL")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                    boolean hasPlayState = false;
                    boolean hasMeta = false;

                    if (dataMapItem.getDataMap().containsKey(FIELD_PLAYSTATE_WEAR) ) {
                        hasPlayState = true;
                        Log.d(TAG, "onDataChanged: detailsL: hasPlayState");
                    }
                    if (dataMapItem.getDataMap().containsKey(FIELD_SONG) ) {
                        hasMeta = true;
                        Log.d(TAG, "onDataChanged: detailsL: hasMeta");
                    }

                    String song = dataMapItem.getDataMap().getString(FIELD_SONG, null);
                    String artist = dataMapItem.getDataMap().getString(FIELD_ARTIST, null);
                    // Defaults: empty art hash, duration 0 and bpm -1 when the keys are missing.
                    String artHash = dataMapItem.getDataMap().getString(FIELD_ART_HASH, "");
                    long duration = dataMapItem.getDataMap().getLong(FIELD_DURATION, 0);
                    int bpm = dataMapItem.getDataMap().getInt(FIELD_BPM, -1);


                    boolean clearArt = dataMapItem.getDataMap().getBoolean(FIELD_CLEAR_ART, false);

                    // Null when absent; it is only parsed when hasPlayState is true.
                    byte[] state = dataMapItem.getDataMap().getByteArray(FIELD_PLAYSTATE_WEAR);
                    Asset profileAsset = dataMapItem.getDataMap().getAsset(FIELD_IMAGE);


                    Bitmap bitmap = loadBitmapFromAsset(profileAsset, new File(this.getFilesDir(), "art.png"), true);

                    // imageOk drops to false only when no bitmap was decoded and CLEAR_ART is set,
                    // so the stored image flag stays true when the asset is simply missing; the
                    // intent extra below instead reports whether a bitmap was actually decoded.
                    boolean imageOk = true;
                    if (bitmap==null && clearArt) {
                        imageOk = false;
                    }


                    Intent intent = new Intent("com.alnerio.music.MusicMain.UPDATE_META");
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    final SharedPreferences.Editor editor = pref.edit();
                    boolean includeExtendedInfo = pref.getBoolean(MobileListener.FIELD_SS_SHOW_EXTENDED_INFO, true);

                    if (hasMeta) {
                        editor.
                                putString(FIELD_SONG, song).
                                putString(FIELD_ARTIST, artist).
                                putString(FIELD_ART_HASH, artHash).
                                putLong(FIELD_DURATION, duration).
                                putBoolean(FIELD_IMAGE_OK, imageOk);
                        // ALBUM is stored whatever the extended info setting; the other extended
                        // fields are written only when it is on and otherwise keep their earlier
                        // stored values.
                        addMetaString(editor, intent, dataMapItem, "ALBUM");


                        intent.putExtra(FIELD_IMAGE_OK, (bitmap != null));
                        intent.putExtra("SUBTITLE", song);
                        intent.putExtra("TITLE", artist);
                        intent.putExtra(FIELD_ART_HASH, artHash);
                        intent.putExtra(FIELD_DURATION, duration);


                        if (includeExtendedInfo) {
                            intent.putExtra(FIELD_BPM, bpm);
                            editor.putInt(FIELD_BPM, bpm);
                            addMetaString(editor, intent, dataMapItem, "ALBUM");
                            addMetaString(editor, intent, dataMapItem, "AUTHOR");
                            addMetaString(editor, intent, dataMapItem, "COMPOSER");
                            addMetaString(editor, intent, dataMapItem, "GENRE");
                            addMetaString(editor, intent, dataMapItem, "WRITER");
                            addMetaString(editor, intent, dataMapItem, "YEAR");

                            // FIELD_ARTIST and FIELD_APP are the same "ARTIST" and "APP" keys, so
                            // these calls overwrite the values set above; with an empty artist the
                            // later null put removes the key.
                            addMetaString(editor, intent, dataMapItem, "ARTIST");
                            addMetaString(editor, intent, dataMapItem, "APP");
                        }
                    }
                    MusicPlayState newPlayState = null;

                    // The play state goes into the same editor and intent, so one commit stores
                    // metadata and state together.
                    if ( hasPlayState ) {
                        newPlayState = new MusicPlayState(state);
                        newPlayState.putPrefs(editor);
                        newPlayState.putExtras(intent);
                    }
                    // Committing before the broadcast lets receivers that read preferences see the
                    // new values.
                    editor.commit();

                    Log.i(TAG, "onDataChanged detailsL " + (hasMeta?"song: " + song + ", artist: " + artist + ", dur: " + duration  + ", clearArt: " + (clearArt?"yes":"no")+ ", art OK: " + (imageOk?"yes":"no"):"") +
                            (hasPlayState?", state: " + new String(state):"") + ", hash: "+ artHash);

                    // Update through the intent
                    sendBroadcast(intent);

                    // Handle the notification display

                    boolean ongoing = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FIELD_ONGOING, true);

                    // Mirrors the music/state message: PLAYING cancels the clear alarm, other
                    // states schedule it, and non-STOPPED states rebuild notifications, with the
                    // new song, artist and bitmap when metadata came and from stored state
                    // otherwise.
                    if (hasPlayState) {
                        if (newPlayState.state.equals(MusicPlayState.PlayState.PLAYING)) {
                            AlarmReceiver.cancelClearNotification(getApplicationContext());
                            Log.d(TAG, "stopNotificationCancel");
                        }
                        else {
                            AlarmReceiver.clearNotification(getApplicationContext());
                            Log.d(TAG, "startNotificationCancel");
                        }

                        if (!newPlayState.state.equals(MusicPlayState.PlayState.STOPPED)) {
                            if (hasMeta) {
                                if (WearMainActivity.createNotifications(getApplicationContext(), song, artist, bitmap, ongoing, null)) {
                                    AlarmReceiver.reenableNotification(getApplicationContext());
                                }
                            }
                            else {
                                if (WearMainActivity.createNotifications(getApplicationContext())) {
                                    AlarmReceiver.reenableNotification(getApplicationContext());
                                }
                            }
                        }

                    }
                    else {  // no play state
                        // Without a new state the stored PLAY_STATE integer decides, with -1 when
                        // none is stored; notifications are rebuilt unless it maps to STOPPED, and
                        // no clear alarm is touched.
                        if (hasMeta) {  // we have just the meta data, so use the existing state
                            MusicPlayState previousPlayState = new MusicPlayState();
                            previousPlayState.state = MusicPlayState.getPlayStateFromInt(PreferenceManager.getDefaultSharedPreferences(this).getInt("PLAY_STATE", -1));
                            if (!previousPlayState.state.equals(MusicPlayState.PlayState.STOPPED)) {
                                if (WearMainActivity.createNotifications(getApplicationContext(), song, artist, bitmap, ongoing, null)) {
                                    AlarmReceiver.reenableNotification(getApplicationContext());
                                }

                            }
                        }
                    }
                }
                else if (event.getDataItem().getUri().getPath().equals("/music/settings")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                    int mobMajor = dataMapItem.getDataMap().getInt("SYNC_VERSION_MOB", 0);
                    int wearMajor = PreferenceManager.getDefaultSharedPreferences(this).getInt("SYNC_VERSION_WATCH", -1);

                    // Applies the sync lists only when the versions differ. If the stored watch
                    // version is higher it is first reset to -1; for example stored 7 with
                    // incoming 3 resets to -1, then applies the data and stores 3, while equal
                    // versions are ignored.
                    if (wearMajor != mobMajor) {
                        if (wearMajor > mobMajor) {   // Watch is ahead of the mobile, so reset the stored version
                            Log.w(TAG, "Sorting sync mobVersion: " + mobMajor + ", watchVersion: " + wearMajor);
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("SYNC_VERSION_WATCH", -1).commit();
                            wearMajor = -1;
                        }
                        Log.d(TAG, "Sync data received: mobVersion: " + mobMajor + ", watchVersion: " + wearMajor);

                        ArrayList<Integer> intIdList = dataMapItem.getDataMap().getIntegerArrayList(FIELD_SYNC_ID_LIST);
                        ArrayList<String> strNameList = dataMapItem.getDataMap().getStringArrayList(FIELD_SYNC_NAME_LIST);

                        // Ids and names are paired by index, so mismatched lengths reject the
                        // whole list and leave the stored version unchanged.
                        if (intIdList.size()!=strNameList.size()) {
                            Log.w(TAG, "Settings ID list size " + intIdList.size() + " != Name list size " + strNameList.size());
                        }
                        else {
                            String strNames="";
                            String strIds="";

                            // Delete the old files
                            File theDir = this.getFilesDir();
                            // All existing icon_ files are deleted first so a shorter new list
                            // leaves no stale icons behind.
                            if (theDir.isDirectory()){
                                String[] filesList = theDir.list();
                                for (int i=0; i < filesList.length; i++)
                                {
                                    if (filesList[i].startsWith("icon_")) {
                                        Log.d(TAG, "Deleting icon: " + filesList[i]);
                                        File file = new File(theDir, filesList[i]);
                                        file.delete();
                                    }
                                }
                            }

                            // Ids are joined with commas and names with "**RB**"; for example ids
                            // 3 and 5 with names Rock and Jazz give "3,5" and "Rock**RB**Jazz".
                            // Icons are named by list position, not by id.
                            for (int i=0; i < strNameList.size(); i++) {
                                if (i>0) {
                                    strNames += "**RB**";
                                    strIds += ",";
                                }

                                strIds += String.valueOf(intIdList.get(i));
                                strNames += strNameList.get(i);

                                // Process the icon
                                if (dataMapItem.getDataMap().containsKey(FIELD_SYNC_ICON_ + i)) {
                                    Asset profileAsset = dataMapItem.getDataMap().getAsset(FIELD_SYNC_ICON_ + i);
                                    // The icon bytes are written to the file without decoding,
                                    // since doBitmap is false.
                                    loadBitmapFromAsset(profileAsset, new File(this.getFilesDir(), "icon_" + i), false);

                                }
                                else {
                                    Log.w(TAG, "Missing asset name: " + FIELD_SYNC_ICON_ + i + " - " + strNameList.get(i));
                                }
                            }

                            // The version is stored after the lists and icons are processed; a
                            // missing or failed icon does not stop the update.
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(FIELD_SYNC_ID_LIST, strIds).
                                    putString(FIELD_SYNC_NAME_LIST, strNames).
                                    putInt("SYNC_VERSION_WATCH", mobMajor).commit();

                            Log.d(TAG, "Storing mob version: " + mobMajor);
                            updateMobile = true;
                        }
                    }
                    else {
                        Log.d(TAG, "ignoring sync mobVersion: " + mobMajor + ", watchVersion: " + wearMajor);
                    }

                    // A settings item may also carry simple settings, handled by the same routine
                    // as /music/simplesettings.
                    if (readSimpleSettings(dataMapItem.getDataMap())) {
                        updateMobile = true;
                    }

                }
                else if (event.getDataItem().getUri().getPath().equals("/music/simplesettings")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                    if (readSimpleSettings(dataMapItem.getDataMap())) {
                        updateMobile = true;
                    }
                }
                else {
                    Log.d(TAG, "Unknown data update path: " + event.getDataItem().getUri().getPath());
                }


                // One UPDATE goes to the phone for each event that applied synced lists or simple
                // settings.
                if (updateMobile) {
                    SendToMobileService.sendToMobile(this, "UPDATE");
                }


            }
        }
        dataEvents.close();
        Log.i(TAG, "Finished OnDataChanged");
    }

    /**
     * A non-empty value is copied to both intent and preferences; a missing or empty one sends ""
     * and removes the preference, so a track lacking a field does not keep the previous track's
     * value.
     */
    private void addMetaString(SharedPreferences.Editor editor, Intent intent, DataMapItem dataMapItem, String field) {
        String temp = dataMapItem.getDataMap().getString(field, null);
        if (!TextUtils.isEmpty(temp)) {
            intent.putExtra(field, temp);
            editor.putString(field, temp);
        }
        else {
            intent.putExtra(field, "");
            editor.putString(field, null);  // Clear the value
        }
    }

    /**
     * An empty host is ignored; a new host is committed only when it differs from the stored one,
     * avoiding a write for every event.
     */
    private void storeMobileNode(String newNode) {
        String currentMobileNode = getMobileHost();
        if (TextUtils.isEmpty(newNode)) {
            Log.i(TAG, "Host node is now empty - ignoring");
        }
        else if (TextUtils.isEmpty(currentMobileNode) || !newNode.equals(currentMobileNode)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mobile_host", newNode).commit();
            Log.i(TAG, "Host node stored to " + newNode);
        }
    }

    /**
     * Returns "" when no phone node has been stored yet.
     */
    private String getMobileHost() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("mobile_host", "");
    }

    /**
     * Returns false when the map has no SS_SYNC_VERSION_MOB key or the versions match. When they
     * differ it writes every field, using defaults for missing keys, and returns true regardless
     * of what changed; the changed-value checks only decide whether notifications are rebuilt.
     */
    private boolean readSimpleSettings(DataMap dataMap) {
        boolean settingsHaveChanged = false;

        if (!dataMap.containsKey("SS_SYNC_VERSION_MOB")) {
            Log.d(TAG, "No simple settings this time");
        }
        else {
            int mobMajor = dataMap.getInt("SS_SYNC_VERSION_MOB", 0);
            int wearMajor = PreferenceManager.getDefaultSharedPreferences(this).getInt("SS_SYNC_VERSION_WATCH", -1);

            if (wearMajor != mobMajor) {
                if (wearMajor > mobMajor) {                                   // Watch is ahead of the mobile, so reset the stored version
                    Log.w(TAG, "Sorting SS sync mobVersion: " + mobMajor + ", watchVersion: " + wearMajor);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("SS_SYNC_VERSION_WATCH", -1).commit();
                    wearMajor = -1;
                }

                Log.d(TAG, "Sync SS data received: mobVersion: " + mobMajor + ", watchVersion: " + wearMajor);
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();

                settingsHaveChanged = false;    // Use this to save doing an update when nothing has changed

                // Every value is written even when missing from the map, so an absent key replaces
                // the stored value with its default, such as -1 for the UI choices.
                int appUiChange = dataMap.getInt(MobileListener.FIELD_SS_APP_UI, -1);
                if (pref.getInt(MobileListener.FIELD_SS_APP_UI, -1) != appUiChange) {
                    // Does not affect the notification
                }
                editor.putInt(MobileListener.FIELD_SS_APP_UI, appUiChange);

                int notifyUiChange = dataMap.getInt(MobileListener.FIELD_SS_NOTIFY_UI, -1);
                if (pref.getInt(MobileListener.FIELD_SS_NOTIFY_UI, -1) != notifyUiChange) {
                    settingsHaveChanged = true;
                }
                editor.putInt(MobileListener.FIELD_SS_NOTIFY_UI, notifyUiChange);

                editor.putInt(MobileListener.FIELD_SS_VOICE_FIRST, dataMap.getInt(MobileListener.FIELD_SS_VOICE_FIRST, -1));

                boolean fullScreen = dataMap.getBoolean(MobileListener.FIELD_SS_FULLSCREEN, true);
                if (pref.getBoolean(MobileListener.FIELD_SS_FULLSCREEN, true) != fullScreen) {
                    settingsHaveChanged = true;
                }
                editor.putBoolean(MobileListener.FIELD_SS_FULLSCREEN, fullScreen);

                boolean disableAnimations = dataMap.getBoolean(MobileListener.FIELD_SS_DISABLE_BUTTON_ANIMATIONS, false);
                if (pref.getBoolean(MobileListener.FIELD_SS_DISABLE_BUTTON_ANIMATIONS, false) != disableAnimations) {
                    // Does not affect the notification
                }

                editor.putBoolean(MobileListener.FIELD_SS_DISABLE_BUTTON_ANIMATIONS, disableAnimations);

                // Read under prefOnGoing but compared and stored under FIELD_ONGOING.
                boolean onGoing = dataMap.getBoolean(MobileListener.FIELD_SS_ONGOING, true);
                if (pref.getBoolean(MobileListener.FIELD_ONGOING, true) != onGoing) {
                    settingsHaveChanged = true;
                }

                editor.putBoolean(MobileListener.FIELD_ONGOING, onGoing);


                boolean showRatings = dataMap.getBoolean(MobileListener.FIELD_SS_SHOW_RATINGS_ALWAYS, false);
                if (pref.getBoolean(MobileListener.FIELD_SS_SHOW_RATINGS_ALWAYS, false) != showRatings) {
                    settingsHaveChanged = true;
                }

                editor.putBoolean(MobileListener.FIELD_SS_SHOW_RATINGS_ALWAYS, showRatings);


                boolean ratingToFile = dataMap.getBoolean(MobileListener.FIELD_SS_RATING_TO_FILE, false);
                if (pref.getBoolean(MobileListener.FIELD_SS_RATING_TO_FILE, false) != ratingToFile) {
                    settingsHaveChanged = true;
                }

                editor.putBoolean(MobileListener.FIELD_SS_RATING_TO_FILE, ratingToFile);

                boolean sticky = dataMap.getBoolean(MobileListener.FIELD_STICKY, false);
                if (pref.getBoolean(MobileListener.FIELD_STICKY, false) != sticky) {
                    // Does not affect the notification
                }
                
                editor.putBoolean(MobileListener.FIELD_STICKY, sticky);

                boolean showExtendedInfo = dataMap.getBoolean(MobileListener.FIELD_SS_SHOW_EXTENDED_INFO, true);
                if (pref.getBoolean(MobileListener.FIELD_SS_SHOW_EXTENDED_INFO, true) != showExtendedInfo) {
                    settingsHaveChanged = true;
                }
                editor.putBoolean(MobileListener.FIELD_SS_SHOW_EXTENDED_INFO, showExtendedInfo);

                int clearDelay = dataMap.getInt(MobileListener.FIELD_SS_CLEAR_DELAY, 15);
                editor.putInt(MobileListener.FIELD_SS_CLEAR_DELAY, clearDelay);

                // The version is committed together with the values, so a partial apply never
                // records the new version.
                editor.putInt("SS_SYNC_VERSION_WATCH", mobMajor);
                editor.commit();

                Log.d(TAG, "Storing mob version: " + mobMajor);

                // Notifications are rebuilt only when a notification-related value changed and the
                // stored ENABLE flag is true.
                if (settingsHaveChanged) {
                    if (pref.getBoolean(MobileListener.FIELD_ENABLE, false)) {
                        WearMainActivity.createNotifications(this);
                    }
                }
                // Sent whenever settings were applied, so the app UI refreshes even when the
                // notification did not change.
                Intent intent = new Intent("com.alnerio.music.MusicMain.UPDATE_ALL");
                sendBroadcast(intent);
                settingsHaveChanged = true;
            }
            else {
                Log.d(TAG, "ignoring sync mobVersion: " + mobMajor + ", watchVersion: " + wearMajor);
            }
        }
        return settingsHaveChanged;
    }

    /**
     * Writes the bitmap as PNG, a lossless format for which the quality argument has no effect;
     * failures are logged and the stream is closed in finally.
     */
    private void storeBitmapToFile(Bitmap bitmap, String fileName) {
        FileOutputStream out =  null;
        try {
            out = new FileOutputStream(new File(this.getFilesDir(), fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            Log.i(TAG, "Icon saved: " + fileName);

        } catch (Exception e) {
            Log.w(TAG, "Failed to write to file: " + e.toString());
        } finally {
            try{
                if (out != null ) {
                    out.close();
                }
            } catch(IOException e) {
                Log.e(TAG, "Failed to close file: " + e.toString());
            }
        }
    }


    /**
     * Fetches an asset through a short-lived Wearable client: connect for up to 2 seconds, wait up
     * to 4 seconds for the file descriptor, then either save the bytes to saveFile and optionally
     * decode them, or decode the stream directly when saveFile is null, in which case doBitmap has
     * no effect. Returns null for a null asset, a failed connect or fetch, a stream error, a
     * missing stream, an IO error or running out of memory.
     */
    public Bitmap loadBitmapFromAsset(Asset asset, File saveFile, boolean doBitmap) {

        Bitmap bitmap=null;

        if (asset == null) {
            return null;
        }

        GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // blockingConnect and await block the calling thread; WearableListenerService delivers its
        // callbacks on a background thread.
        ConnectionResult result =  apiClient.blockingConnect(2000, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        DataApi.GetFdForAssetResult assetResult = Wearable.DataApi.getFdForAsset( apiClient, asset ).await(4, TimeUnit.SECONDS);

        if (assetResult == null) {
            Log.w(TAG, "assetResult is null");
            apiClient.disconnect();
            return null;
        }
        // On a failed fetch the result is released and the client disconnected before returning.
        if( !assetResult.getStatus().isSuccess()) {
            Log.d(TAG, "asset fetch failed with statusCode: " + WearableStatusCodes.getStatusCodeString(assetResult.getStatus().getStatusCode()));
            assetResult.release();
            apiClient.disconnect();
            return null;
        }

        InputStream assetInputStream;
        try {
            assetInputStream = assetResult.getInputStream();
        } catch (Exception e) {
            Log.e(TAG,"getInputStream: " + e.toString());
            assetResult.release();
            apiClient.disconnect();
            return bitmap;
        }

        // The stream is read after the client disconnects; assetResult is released only once
        // reading is finished.
        apiClient.disconnect();

        if (assetInputStream == null) {
            Log.w(TAG,"Requested an unknown Asset.");
            assetResult.release();
        }
        else if (saveFile!=null) {
            FileOutputStream fos;
            try {
                // The whole asset is read into memory first, so the file is written even when
                // decoding fails, and the same array feeds the decoder.
                byte[] byteArray = readBytes(assetInputStream);
                fos = new FileOutputStream(saveFile);
                try {
                    fos.write(byteArray);
                    if (doBitmap) {
                        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }
                } finally {
                    fos.close();
                    assetInputStream.close();
                    assetResult.release();
                }
            } catch (IOException e) {
                Log.e(TAG, "loadBitmapFromAsset 1: " + e.toString());
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM in loadBitmapFromAsset: " + e.toString());
            } finally {
                try {
                    assetInputStream.close();
                    assetResult.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            try {
                bitmap = BitmapFactory.decodeStream(assetInputStream);

            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM in loadBitmapFromAsset: " + e.toString());
            } finally {
                try {
                    assetInputStream.close();
                    assetResult.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads until end of stream and returns every byte read; the stream is not closed here. For
     * example a 2500-byte asset usually arrives as reads of 1024, 1024 and 452 bytes.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        // read returns -1 only at end of stream, and len may be less than the buffer size, so only
        // len bytes are copied each time.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
}
