/*
 * Pushes the phone's playback data to watches over the Wearable API. Track details and artwork go
 * out as one data item, while play state, queue and queue id are sent as messages to every
 * reachable node with the music_watch capability. Each update method compares its input with the
 * last value that was sent successfully (lastMeta, musicState, playQueue, queueId) and skips
 * duplicates unless forced; it records the new value only after a send succeeds. Every send first
 * waits briefly for the GoogleApiClient opened in the constructor and then blocks for up to five
 * seconds per remote call. The helper also tracks the chosen source app and appends thumb or heart
 * ratings for the last sent track to text files.
 */
package com.alnerio.music;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alnerio.music.client.IMusicControlClient;
import com.alnerio.music.client.PowerampClientImpl;
import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.PlayQueue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WearSendHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // Last meta that was successfully sent to the wearable
    Meta lastMeta = null;

    /**
     * Zero means no id has been sent; forcing resets it to zero, so an id of 0 is itself never
     * sent.
     */
    long queueId = 0L;

    /**
     * Null until a queue reaches a node; it is reset to null to force a resend.
     */
    PlayQueue playQueue = null;
    /**
     * Starts as a fresh state rather than null, so updateState(null, false) compares this object
     * with itself and skips the send.
     */
    MusicPlayState musicState = new MusicPlayState();

    GoogleApiClient apiClient = null;
    /**
     * Set by the connection callbacks and polled by waitForConnection; it is the only readiness
     * signal the send methods check.
     */
    boolean connected = false;

    Context context = null;

    /**
     * Non-null only for a package that createClient supports; for any other source app it stays
     * null.
     */
    IMusicControlClient musicClient = null;
    /**
     * Sent as APP with each meta update; null when no app is set or the package lookup fails.
     */
    String sourceAppLabel = null;

    /**
     * Connecting is asynchronous, so the first send may still wait in waitForConnection until
     * onConnected fires.
     */
    public WearSendHelper(Context context) {
        this.context = context;
        connectApi();

        WearSendService.requestSettingsSync(this.context);
    }

    public void release()
    {
        // The context is cleared here and later updates read it, so release must be the last call.
        disconnectApi();
        this.context = null;
    }

    private void disconnectApi() {
        // The old client is disconnected and its callbacks removed, so it can no longer change the
        // connected flag once connectApi builds a replacement.
        if (apiClient != null)
            apiClient.disconnect();

        if (apiClient != null)
            apiClient.unregisterConnectionCallbacks(this);

        if (apiClient != null)
            apiClient.unregisterConnectionFailedListener(this);

        // The flag is cleared at once so waitForConnection does not rely on the discarded client.
        connected = false;
    }

    private void connectApi() {
        // Each call builds a new client with this helper as listener; connect() returns
        // immediately and the outcome arrives through onConnected or onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API).build();
        if (apiClient != null)
            apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.debug("MUSICCONTROL", "WearSendHelper onConnected: " + bundle);
        connected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.debug("MUSICCONTROL", "WearSendHelper onConnectionSuspended: " + i);
        connected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.debug("MUSICCONTROL", "WearSendHelper onConnectionFailed: " + connectionResult);
        connected = false;
    }

    /**
     * Polls the connected flag up to 10 times with 50 ms sleeps between checks, so it gives up
     * after roughly half a second; it returns true as soon as the flag is seen set.
     */
    public boolean waitForConnection() {
        // This local shadows the field and holds the result, while the field is what gets polled.
        boolean connected = false;

        int i;
        for (i = 0; i < 10; ++i) {
            if (this.connected) {
                connected = true;
                break;
            }
            // On the sixth pass with still no connection, the client is torn down and rebuilt
            // once, leaving four more polls for the new one.
            if (i == 5) {
                Log.debug("MUSICCONTROL", "Try resetting play services");
                disconnectApi();
                connectApi();
            }

            // An interrupt is only printed; the loop keeps polling and the thread's interrupt
            // status stays cleared.
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ite) {
                ite.printStackTrace();
            }
        }

        // i reaches 10 only when the loop ran out without a break, which is the failure case.
        if (i >= 10)
            Log.error("MUSICCONTROL", "Not connected to mGoogleApiClient in WearSendHelper");
        return connected;
    }

    /**
     * Returns false when serialization gives no bytes or no node accepts the message.
     */
    private boolean sendState(MusicPlayState state) {
        boolean sentToSomething = false;

        byte[] json = state.toJsonBytes();

        if (json.length == 0) {
            Log.error("MUSICCONTROL", "Failed to get State JSON Bytes");
        } else {
            // The state's ordinal is stored under PLAY_STATE before sending, so it is recorded
            // even if no watch receives it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PLAY_STATE", state.state.ordinal()).commit();
            sentToSomething = sendMessage("music/state", json, state.state.name());
        }

        return sentToSomething;
    }

    /**
     * Returns true if at least one node accepted the message, so one success among several nodes
     * counts as sent; info only feeds the log lines.
     */
    private boolean sendMessage(String type, byte[] data, String info) {
        boolean sentToSomething = false;

        if (apiClient == null)
            Log.error("MUSICCONTROL", "error!! mGoogleApiClient is null");
        else if (waitForConnection()) {
            // The capability lookup and each per-node send wait up to 5 seconds each, one after
            // another, so with three nodes one call can block for up to 20 seconds.
            CapabilityApi.GetCapabilityResult capabilityResult =
                    Wearable.CapabilityApi.getCapability(this.apiClient, "music_watch", CapabilityApi.FILTER_REACHABLE).await(5L, TimeUnit.SECONDS);

            if (capabilityResult == null)
                Log.error("MUSICCONTROL", "capabilityResult is null");
            else if (capabilityResult.getCapability() == null)
                Log.error("MUSICCONTROL", "capability is null");
            else if (capabilityResult.getCapability().getNodes().size() == 0)
                Log.error("MUSICCONTROL", "capability node size is 0");
            else {
                Set<Node> nodes = capabilityResult.getCapability().getNodes();

                for (Node nodeSent : nodes) {
                    MessageApi.SendMessageResult messageResult =
                            Wearable.MessageApi.sendMessage(this.apiClient, nodeSent.getId(), type, data).await(5L, TimeUnit.SECONDS);
                    if (!messageResult.getStatus().isSuccess()) {
                        Log.error("MUSICCONTROL", "WearSendHelper " + type + " FAILed to send: " + info + " - Node: " + nodeSent.getDisplayName());
                    } else {
                        Log.info("MUSICCONTROL", "WearSendHelper " + type + " sent: " + info + " - Node: " + nodeSent.getDisplayName());
                        sentToSomething = true;
                    }
                }
            }
        }

        return sentToSomething;
    }

    /**
     * Publishes one data item at /music/detailsL, and a later put at that path replaces it. With a
     * null meta only the UPDATED timestamp is sent.
     */
    private boolean sendMeta(Meta meta, boolean nukeImage) {
        boolean sentToSomething = false;

        if (apiClient == null)
            Log.error("MUSICCONTROL", "error!! mGoogleApiClient is null");
        else if (waitForConnection()) {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/music/detailsL");

            // Urgent items skip the delivery delay that the Data API otherwise applies.
            putDataMapRequest.setUrgent();

            if (meta != null) {
                putDataMapRequest.getDataMap().putString("SONG", meta.title);
                putDataMapRequest.getDataMap().putString("ART_HASH", meta.getImageHash());
                putDataMapRequest.getDataMap().putString("ARTIST", meta.artist);

                // Artist and title are handed to WearSendService whether or not the data item is
                // delivered.
                WearSendService.setDetailsIntent(context.getApplicationContext(), "ARTIST", meta.artist);
                WearSendService.setDetailsIntent(context.getApplicationContext(), "SONG", meta.title);

                if (meta.bpm > 0) {
                    putDataMapRequest.getDataMap().putInt("BPM", meta.bpm);
                }

                putDataMapRequest.getDataMap().putLong("DURATION", meta.duration);

                if (!TextUtils.isEmpty(meta.album))
                    putDataMapRequest.getDataMap().putString("ALBUM", meta.album);

                // A non-empty trackArtist overwrites the ARTIST value set above.
                if (!TextUtils.isEmpty(meta.trackArtist))
                    putDataMapRequest.getDataMap().putString("ARTIST", meta.trackArtist);

                if (!TextUtils.isEmpty(meta.author)) {
                    putDataMapRequest.getDataMap().putString("AUTHOR", meta.author);
                }

                if (!TextUtils.isEmpty(meta.genre)) {
                    putDataMapRequest.getDataMap().putString("GENRE", meta.genre);
                }

                if (!TextUtils.isEmpty(meta.composer)) {
                    putDataMapRequest.getDataMap().putString("COMPOSER", meta.composer);
                }

                if (!TextUtils.isEmpty(meta.year)) {
                    putDataMapRequest.getDataMap().putString("YEAR", meta.year);
                }

                if (!TextUtils.isEmpty(meta.writer)) {
                    putDataMapRequest.getDataMap().putString("WRITER", meta.writer);
                }

                if (!TextUtils.isEmpty(sourceAppLabel))
                    putDataMapRequest.getDataMap().putString("APP", sourceAppLabel);

                // CLEAR_ART is only added when updateMeta saw a new title or artist; art-only
                // updates for the same track leave it out.
                if (nukeImage)
                    putDataMapRequest.getDataMap().putBoolean("CLEAR_ART", true);

                Log.debug("MUSICCONTROL", "Sending song,artist: " + meta.title + ", " + meta.artist);

                Asset art = null;

                // Artwork from meta.path is preferred; the bitmap is used only when there is no
                // path or Asset.createFromUri returns null.
                if (meta.path != null && meta.path.length() > 0) {
                    Uri path = Uri.parse(meta.path);
                    if ((art = Asset.createFromUri(path)) != null)
                        Log.debug("MUSICCONTROL", "Asset from URI worked");
                }

                if (art == null && meta.artwork != null) {
                    Bitmap bitmap = meta.artwork;
                    if (bitmap.isRecycled()) {
                        Log.debug("MUSICCONTROL", "Bitmap already recycled");
                    } else {
                        // Non-square art is center-cropped to its shorter side, e.g. 500x300
                        // becomes 300x300; OPTIONS_RECYCLE_INPUT recycles the input bitmap.
                        if (bitmap.getWidth() != bitmap.getHeight()) {
                            Log.debug("MUSICCONTROL", "Cropping Bitmap from " + bitmap.getWidth() + " x " + bitmap.getHeight());
                            int squareSize = getSquareSize(bitmap);
                            try {
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, squareSize, squareSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            } catch (Exception exc) {
                                Log.debug("MUSICCONTROL", "Exception while ThunmailUtils.extractThumbnail: " + exc.getMessage());
                            }
                        }

                        // After a successful crop the bitmap is square, so checking the width is
                        // enough; anything not 320 wide is scaled to 320x320 without filtering.
                        if (bitmap.getWidth() != 320) {
                            Log.debug("MUSICCONTROL", "Resizing Bitmap from " + bitmap.getWidth() + " x " + bitmap.getHeight());
                            bitmap = Bitmap.createScaledBitmap(bitmap, 320, 320, false);
                        }

                        Log.debug("MUSICCONTROL", "Bitmap = " + bitmap.getWidth() + " x " + bitmap.getHeight());

                        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);

                        art = Asset.createFromBytes(bitmapStream.toByteArray());
                    }
                }

                if (art != null)
                    putDataMapRequest.getDataMap().putAsset("IMAGE", art);

                // ARTOK records whether any artwork was attached, from a URI or from the bitmap.
                WearSendService.setBooleanPref(context.getApplicationContext(), "ARTOK", art != null);
            }

            // A fresh timestamp makes each put differ from the previous one, so it counts as a
            // change even when the details are identical.
            putDataMapRequest.getDataMap().putLong("UPDATED", System.currentTimeMillis());

            PendingResult<DataApi.DataItemResult> pendingResult;

            // On a SecurityException the put is retried once without the IMAGE asset; if there was
            // no asset or the retry throws too, the bug notification is shown and false is
            // returned.
            try {
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                pendingResult = Wearable.DataApi.putDataItem(this.apiClient, request);
            } catch (SecurityException exc) {
                Log.logUncaught(Thread.currentThread(), exc);
                Log.error("MUSICCONTROL", "putDataItem failed, " + (putDataMapRequest.getDataMap().containsKey("IMAGE") ? "Contains asset" : "No asset"));

                if (putDataMapRequest.getDataMap().containsKey("IMAGE")) {
                    try {
                        // retry without the image
                        putDataMapRequest.getDataMap().remove("IMAGE");
                        PutDataRequest request = putDataMapRequest.asPutDataRequest();
                        pendingResult = Wearable.DataApi.putDataItem(this.apiClient, request);
                    } catch (SecurityException secondExc) {
                        Log.logUncaught(Thread.currentThread(), secondExc);
                        Log.error("MUSICCONTROL", "putDataItem failed, " + (putDataMapRequest.getDataMap().containsKey("IMAGE") ? "Contains asset" : "No asset"));
                        showBugNotification();
                        return sentToSomething;
                    }
                } else {
                    showBugNotification();
                    return sentToSomething;
                }
            }

            // Waits up to 5 seconds for the put to complete; only a success status makes the
            // method return true.
            DataApi.DataItemResult metaResult = pendingResult.await(5L, TimeUnit.SECONDS);
            if (!metaResult.getStatus().isSuccess()) {
                Log.error("MUSICCONTROL", "error when syncing meta data");
            } else {
                Log.info("MUSICCONTROL", "WearSendHelper meta sent");
                sentToSomething = true;
            }
        }

        return sentToSomething;
    }

    /**
     * Shown only for English locales and only while the bugNotify flag is unset, because the flag
     * is committed before the notification is posted.
     */
    private void showBugNotification() {
        String lang = Locale.getDefault().getLanguage();

        if (lang.equals("en")) {

            String title = context.getString(R.string.app_name) + ": " + context.getString(R.string.give_feedback);
            String text = "You have found a rare bug. Please help us by contacting us to report it.";

            boolean showNote = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bugNotify", false);
            if (showNote) {
                Log.debug("MUSICCONTROL", "Showing Bug notification");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bugNotify", true).commit();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setColor(context.getResources().getColor(R.color.blue))
                        .setContentText("There was a problem")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true);

                Intent resultIntent = new Intent(context, SettingsActivity.class);
                // The builder adds SettingsActivity's declared parent activities, so going back
                // from the opened screen follows them.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(SettingsActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                // The fixed id 210 means a repeat post replaces the earlier notification rather
                // than adding another.
                NotificationManagerCompat.from(context).notify(210, builder.build());
            }
        }
    }

    /**
     * Returns the shorter side, e.g. 640x480 gives 480.
     */
    public static int getSquareSize(Bitmap bitmap) {
        return bitmap.getWidth() >= bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
    }

    /**
     * A null package, or one that differs from the current client's, detaches and drops that
     * client, while a matching package keeps it. A new client is built only when the package is
     * non-null and no client remains, and the label is looked up again on every call.
     */
    public void setSourceApp(String packageName) {
        if (this.musicClient != null) {
            if (packageName != null && !this.musicClient.getPackageName().equals(packageName) || packageName == null) {
                this.musicClient.detach();
                this.musicClient = null;
            }
        }

        if (packageName != null && this.musicClient == null)
            this.musicClient = createClient(this.context, packageName);

        // Also called with null, but saveLastActive ignores null or empty names, so last_active
        // keeps the previous app.
        this.saveLastActive(packageName);
        PackageManager packageManager = this.context.getPackageManager();
        String label = null;
        if (packageName != null) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                if (applicationInfo != null)
                    label = (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed leaves label null, so APP is left out of later
                // meta.
                Log.warn("MUSICCONTROL", "App not found: " + packageName);
            }
        }

        this.sourceAppLabel = label;
    }

    private void saveLastActive(String sourceApp) {
        if (!TextUtils.isEmpty(sourceApp)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            String lastActive = preferences.getString("last_active", null);
            // Writes only when the stored value differs, avoiding a commit on each repeat call
            // with the same app.
            if (TextUtils.isEmpty(lastActive) || !lastActive.equals(sourceApp)) {
                preferences.edit().putString("last_active", sourceApp).commit();
                Log.debug("MUSICCONTROL", "Setting last active to " + sourceApp);
            }
        }
    }

    /**
     * Returns an attached client only for one specific package name and null for every other one;
     * sourceApp must not be null.
     */
    public static IMusicControlClient createClient(Context context, String sourceApp) {
        IMusicControlClient musicClient = null;
        if (sourceApp.equals("com.maxmpz.audioplayer")) {
            musicClient = new PowerampClientImpl();
            musicClient.attachContext(context);
        }

        return musicClient;
    }

    /**
     * False whenever no client exists, including for any package that createClient does not
     * support.
     */
    public boolean isActiveApp(String sourcePackageName) {
        return this.musicClient != null && this.musicClient.getPackageName().equals(sourcePackageName);
    }

    /**
     * Decides whether meta is worth sending by comparing it with lastMeta, the last meta that
     * reached a watch. Null title and artist become empty strings first, so the equals calls below
     * never see null. A supported client forces every update.
     */
    public void updateMeta(Meta meta, boolean forceUpdate) {
        if (meta != null) {
            if (meta.title == null)
                meta.title = "";

            if (meta.artist == null)
                meta.artist = "";

            if (this.musicClient != null && this.musicClient.isSupported()) {
                Log.debug("MUSICCONTROL", "Client " + this.musicClient.getPackageName() + " forcing meta update");
                forceUpdate = true;
            }

            if (forceUpdate)
                this.lastMeta = null;

            boolean send = false;
            boolean nukeImage = false;

            // new meta title/artist
            if (this.lastMeta == null ||
                    !this.lastMeta.artist.equals(meta.artist) && meta.artist.length() > 0 || !this.lastMeta.title.equals(meta.title) && meta.title.length() > 0) {
                send = true;
                nukeImage = true;
            }

            // init meta (have details but no source)
            if (this.lastMeta != null && !this.lastMeta.hasSource() && meta.hasSource()) {
                send = true;
                nukeImage = false;
            }

            // new source meta again, probably different art
            if (this.lastMeta != null && this.lastMeta.hasSource() && meta.hasSource() && !this.lastMeta.getImageHash().equals(meta.getImageHash())) {
                send = true;
                nukeImage = false;
            }

            if (send) {
                // The client gets the meta first, then loadId3Tags runs on the same object before
                // it is sent.
                if (this.musicClient != null)
                    this.musicClient.updateMeta(meta);

                meta.loadId3Tags(this.context);
                boolean sent = sendMeta(meta, nukeImage);

                // lastMeta advances only on success, so a failed send is tried again on the next
                // update even with unchanged data.
                if (sent)
                    this.lastMeta = meta;

            } else {
                Log.debug("MUSICCONTROL", "Ignoring meta update");
            }
        }
    }

    /**
     * A null state resends the stored musicState when forced; unless forced, states equal to
     * musicState are skipped, and musicState changes only when a send reaches a node.
     */
    public void updateState(MusicPlayState state, boolean forceUpdate) {
        if (state == null)
            state = this.musicState;

        if (!forceUpdate && this.musicState != null && this.musicState.equals(state)) {
            Log.debug("MUSICCONTROL", "Ignoring state update.");
            Log.debug("MUSICCONTROL", "Old state: " + (this.musicState == null ? "null" : this.musicState.toString()));
            Log.debug("MUSICCONTROL", "New state: " + (state == null ? "null" : state.toString()));
        } else {
            boolean sent = sendState(state);
            if (sent)
                this.musicState = state;
        }
    }

    /**
     * Forcing clears playQueue so the equality check passes and the queue is sent again; only a
     * queue that some node accepted becomes the new playQueue.
     */
    public void updateQueue(PlayQueue queue, boolean forceUpdate) {
        if (forceUpdate)
            this.playQueue = null;

        if (this.playQueue == null || !this.playQueue.equals(queue)) {
            boolean sent = sendMessage("music/queue", queue.toJsonBytes(), String.valueOf(queue.size()));
            if (sent)
                this.playQueue = queue;
        }
    }

    public void updateQueueId(long queueId, boolean forceUpdate) {
        if (forceUpdate)
            this.queueId = 0L;

        if (this.queueId != queueId) {
            // The id goes out as 8 bytes in ByteBuffer's default big-endian order.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(queueId);
            boolean sent = sendMessage("music/queueId", buffer.array(), String.valueOf(queueId));
            if (sent)
                this.queueId = queueId;
        }

    }

    /**
     * Does nothing unless FIELD_SS_RATING_TO_FILE is on, and acts only on thumb and heart ratings;
     * both cases record lastMeta, the last sent track, since the rating carries no track.
     */
    void handleRating(RatingCompat rating) {
        if (!PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("FIELD_SS_RATING_TO_FILE", false)) {
            Log.debug("MUSICCONTROL", "Not putting rating to file");
        } else {
            if (rating.getRatingStyle() == RatingCompat.RATING_THUMB_UP_DOWN) {

                if (this.lastMeta == null) {
                    Log.debug("MUSICCONTROL", "No old meta");
                } else {

                    if (rating.isThumbUp()) {
                        Log.debug("MUSICCONTROL", "Rating up: " + this.lastMeta.title + ", " + this.lastMeta.artist);
                        writeRatingFile("music_thumbs_up.txt");
                    } else {
                        Log.debug("MUSICCONTROL", "Rating down: " + this.lastMeta.title + ", " + this.lastMeta.artist);
                        writeRatingFile("music_thumbs_down.txt");
                    }

                    // With FIELD_SS_RATINGS_SKIP set, a thumb up or down also skips to the next
                    // track.
                    if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("FIELD_SS_RATINGS_SKIP", false)) {
                        SettingsActivity.sendMediaKey(this.context.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                }
            } else if (rating.getRatingStyle() == RatingCompat.RATING_HEART) {

                if (this.lastMeta == null) {
                    Log.debug("MUSICCONTROL", "No old meta");
                } else {

                    if (!rating.hasHeart()) { // heart removed: record the deletion and skip the track
                        Log.debug("MUSICCONTROL", "Rating delete: " + this.lastMeta.title + ", " + this.lastMeta.artist);
                        writeRatingFile("music_delete.txt");
                        SettingsActivity.sendMediaKey(this.context.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                }
            }

        }
    }

    /**
     * Appends a line to the named file in the app's external ratings directory unless "title |||
     * artist" already appears anywhere in it, so a track is recorded at most once per file. A read
     * failure returns without writing.
     */
    void writeRatingFile(String fileName) {
        if (!Environment.getExternalStorageState().equals("mounted")) {
            Log.error("MUSICCONTROL", "No external storage mounted");
        } else {

            File file = new File(context.getExternalFilesDir("ratings"), fileName);
            String contents = "";

            if (!file.exists()) {
                Log.debug("MUSICCONTROL", fileName + " doesn't exist yet");
            } else {
                try {
                    contents = readFile(file);
                } catch (IOException exc) {
                    Log.error("MUSICCONTROL", "Failed to read from file " + fileName + ", " + exc.toString());
                    return;
                }
            }

            Log.debug("MUSICCONTROL", fileName + " has length " + contents.length());

            StringBuilder meta = new StringBuilder();
            meta.append(lastMeta.title).append(" ||| ").append(lastMeta.artist);
            if (!contents.contains(meta.toString())) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
                // Two inserts at index 0 build the prefix in reverse, so the line reads timestamp,
                // then " ||| ", then title ||| artist.
                meta.insert(0, " ||| ").insert(0, formatter.format(new Date(System.currentTimeMillis())));
                // Every entry ends with CRLF whatever the platform.
                meta.append("\r\n");

                PrintWriter writer = null;
                try {
                    // FileWriter with true opens the file in append mode and creates it if absent.
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                    writer.print(meta.toString());
                    // PrintWriter swallows IOExceptions, so checkError is the only way to see that
                    // the write failed.
                    if (writer.checkError()) {
                        Log.error("MUSICCONTROL", "Append to file failed.");
                    }
                } catch (IOException exc) {
                    Log.error("MUSICCONTROL", "Append to file failed: " + exc.toString());
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            } else {
                Log.debug("MUSICCONTROL", "Meta already in file " + fileName);
            }
        }
    }

    /**
     * Reads the file line by line and ends every line, the last one included, with the platform
     * separator; the builder is presized from the file's length in bytes.
     */
    private String readFile(File file) throws IOException {
        StringBuilder fileContents = new StringBuilder((int) file.length());
        Scanner scanner = new Scanner(file);
        String lineSeparator = System.getProperty("line.separator");

        try {
            while (scanner.hasNextLine()) {
                fileContents.append(scanner.nextLine() + lineSeparator);
            }

            return fileContents.toString();
        } finally {
            scanner.close();
        }
    }

}
