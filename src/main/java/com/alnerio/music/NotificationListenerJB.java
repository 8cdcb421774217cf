/*
 * Guesses the current track from ongoing notifications posted by music apps and sends enable or
 * disable actions to WearSendService. handlePostedNotification gets a title and artist from
 * extractTrackInfo and compares them with the last values stored through WearSendService. It then
 * either counts a repeat or stores the new track, and it activates if audio is playing or
 * otherwise arms a five-second recheck. handleRemovedNotification disables when the removed
 * notification matches the stored id and package, and setMusicActive may delay that disable with
 * an alarm. The stored artist, song, package, id and count are the state all these static methods
 * share, and taking a Context lets them run outside this service.
 */
package com.alnerio.music;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.alnerio.music.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationListenerJB extends NotificationListenerService {
    /**
     * Both callbacks only delegate to the static handlers, so the same logic can be driven with
     * any Context.
     */
    @Override
    public void onNotificationPosted (StatusBarNotification sbn) {
        handlePostedNotification(this, sbn);
    }

    @Override
    public void onNotificationRemoved (StatusBarNotification sbn) {
        handleRemovedNotification(this, sbn);
    }

    /**
     * details is null when the notification is not ongoing, does not come from a recognised music
     * app, has no content view, or carries no text. The count limit in activateIfPlaying caps how
     * often the same track activates. For example, a new track sets the count to 0 and activates,
     * repeats raise it to 1, 2 and 3 and still activate, and the fourth repeat reaches 4 and no
     * longer does.
     */
    public static void handlePostedNotification(Context context, StatusBarNotification sbn) {
        AudioManager audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        Log.debug("MUSICCONTROL", "Posted: " + (audio.isMusicActive() ? "music Active, " : "music Off, ") + ", id=" + sbn.getId());
        TrackInfo details = extractTrackInfo(context, sbn, true);
        // Both stored values are dereferenced with equals below, so they must be non-null; removal
        // resets them to empty strings rather than null.
        String lastArtist = WearSendService.getDetailsIntent(context.getApplicationContext(), "ARTIST");
        String lastSong = WearSendService.getDetailsIntent(context.getApplicationContext(), "SONG");

        if (details != null) {
            WearSendService.setNotificationId(context.getApplicationContext(), sbn.getId());
            WearSendService.setDetailsIntent(context.getApplicationContext(), "PACKAGE", sbn.getPackageName());
            if (lastArtist.equals(details.artist) && lastSong.equals(details.title)) {
                WearSendService.setCount(context.getApplicationContext(), WearSendService.getCount(context.getApplicationContext()) + 1);
                Log.debug("MUSICCONTROL", "Music details are the same");
                if (audio.isMusicActive()) {
                    activateIfPlaying(context);
                }
            } else {
                WearSendService.setDetailsIntent(context.getApplicationContext(), "ARTIST", details.artist);
                WearSendService.setDetailsIntent(context.getApplicationContext(), "SONG", details.title);

                Log.debug("MUSICCONTROL", "Setting music details to " + details.title + " - " + details.artist);
                // A new track cancels any pending delayed disable from setMusicActive(false), so a
                // removal followed quickly by a new song does not switch the mode off.
                cancelAlarms(context);
                WearSendService.setCount(context.getApplicationContext(), 0);
                if (audio.isMusicActive()) {
                    activateIfPlaying(context);
                } else if (!audio.isMusicActive()) {
                    scheduleRecheck(context);
                }
            }
        } else {
            Log.debug("MUSICCONTROL", "details is null");
        }
    }

    /**
     * Sends enable only while audio is active and fewer than four repeats of the same track have
     * been counted; returns whether it sent.
     */
    static boolean activateIfPlaying(Context context) {
        AudioManager audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        boolean sent = false;
        if (audio.isMusicActive() && WearSendService.getCount(context.getApplicationContext()) < 4) {
            setMusicActive(context, true);
            sent = true;
        }
        return sent;
    }

    /**
     * With prefAlwaysOn set, removals are ignored and the mode stays on. Otherwise only the
     * notification that last supplied details, matched by both id and package, clears the stored
     * artist and song, resets the count and disables, possibly after the clear delay.
     */
    public static void handleRemovedNotification(Context context, StatusBarNotification sbn) {
        AudioManager audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        Log.debug("MUSICCONTROL", "Removed: " + (audio.isMusicActive() ? "music Active, " : "music Off, ") + ", id=" + sbn.getId());
        boolean delayTurnOff = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("prefAlwaysOn", false);
        if (!delayTurnOff) {
            if (WearSendService.getNotificationId(context) == sbn.getId() && WearSendService.getDetailsIntent(context.getApplicationContext(), "PACKAGE").equals(sbn.getPackageName())) {
                WearSendService.setDetailsIntent(context.getApplicationContext(), "ARTIST", "");
                WearSendService.setDetailsIntent(context.getApplicationContext(), "SONG", "");
                WearSendService.setCount(context.getApplicationContext(), 0);
                setMusicActive(context, false);
            } else {
                Log.debug("MUSICCONTROL", "details is null");
            }
        }
    }

    /**
     * Does the same check as a posted notification: it activates only if audio is playing by now
     * and the repeat limit has not been reached.
     */
    public static void recheckMusic(Context context) {
        Log.debug("MUSICCONTROL", "recheckMusic");
        activateIfPlaying(context);
    }

    public static void cancelAlarms(Context context) {
        Log.debug("MUSICCONTROL", "Cancelling alarms");
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(getServiceIntent(context, false));
    }

    /**
     * Both actions use request code 0 with FLAG_UPDATE_CURRENT, and PendingIntent matching
     * compares the action, so enable and disable are separate entries. Cancelling with the disable
     * intent removes only the delayed disable.
     */
    private static PendingIntent getServiceIntent(Context context, boolean enable) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), WearSendService.class);
        serviceIntent.setAction(enable ? "enable" : "disable");
        return PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Enable is sent at once. Disable first tries to schedule a delayed alarm, and it is sent
     * immediately only when no alarm was set.
     */
    public static void setMusicActive(Context context, boolean active) {
        Log.debug("MUSICCONTROL", "Setting music to " + (active ? "Active" : "Off"));
        boolean scheduled = false;
        if (!active) {
            scheduled = scheduleClearAlarm(context);
        }
        if (active || !scheduled) {
            Intent serviceIntent = new Intent(context.getApplicationContext(), WearSendService.class);
            serviceIntent.setAction(active ? "enable" : "disable");
            context.startService(serviceIntent);
        }
    }

    /**
     * Reads prefClearDelay in seconds, default "15", and treats a non-numeric value as 0. Delays
     * of 5 or more arm an RTC_WAKEUP alarm, so "15" fires the disable intent 15000 ms from now.
     * Values below 5 return false, so the caller disables immediately. Because the same
     * PendingIntent is reused, a new alarm replaces a pending one.
     */
    private static boolean scheduleClearAlarm(Context context) {
        String delayString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("prefClearDelay", "15");
        int delay = -1;
        try {
            delay = Integer.parseInt(delayString);
        } catch (Exception e) {
            Log.debug("MUSICCONTROL", "Delay is wrong format");
            delay = 0;
        }
        boolean scheduled = false;
        if (delay >= 5) {
            Log.debug("MUSICCONTROL", "Starting alarm for delay of " + delay);
            AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, getServiceIntent(context, false));
            scheduled = true;
        }
        return scheduled;
    }

    /**
     * Broadcasts to RecheckReceiver five seconds from now. The fixed request code and action make
     * a new recheck replace an earlier pending one rather than stack with it.
     */
    private static void scheduleRecheck(Context context) {
        Intent recheckIntent = new Intent(context, RecheckReceiver.class);
        recheckIntent.setAction("recheck");
        PendingIntent serviceIntent = PendingIntent.getBroadcast(context, 0, recheckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000L, serviceIntent);
    }

    /**
     * Returns null unless the notification is ongoing and its package is found among the handlers
     * checked below. It also needs a content view and at least one text read from that view. Title
     * and artist come from the view's text actions in their stored order, while images are
     * optional and only loaded when loadImages is set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static TrackInfo extractTrackInfo(Context context, StatusBarNotification sbn, boolean loadImages) {
        if (sbn.isOngoing()) {
            Log.debug("MUSICCONTROL", "Notification package: " + sbn.getPackageName() + " ongoing: " + (sbn.isOngoing() ? "yes" : "no"));
            PackageManager pm = context.getApplicationContext().getPackageManager();
            boolean found = false;

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_APP_MUSIC);
            // The three package lookups run in turn, and each later query runs only if the earlier
            // ones found no match.
            for (ResolveInfo ri: context.getApplicationContext().getPackageManager().queryIntentActivities(i, 0)) {
                if (ri.activityInfo.packageName.equals(sbn.getPackageName())) {
                    Log.debug("MUSICCONTROL", "Found package in Catergory");
                    found = true;
                    break;
                }
            }
            if (!found) {
                Intent filterIntent = new Intent("android.intent.action.MUSIC_PLAYER");
                List<ResolveInfo> resolvedFilterActivities = context.getApplicationContext().getPackageManager().queryIntentActivities(filterIntent, 0);
                for (ResolveInfo ri : resolvedFilterActivities) {
                    if (ri.activityInfo.packageName.equals(sbn.getPackageName())) {
                        Log.debug("MUSICCONTROL", "Found package in music player");
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                Intent filterIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                List<ResolveInfo> resolvedFilterActivities = context.getApplicationContext().getPackageManager().queryBroadcastReceivers(filterIntent, 0);
                for (ResolveInfo ri : resolvedFilterActivities) {
                    if (ri.activityInfo.packageName.equals(sbn.getPackageName())) {
                        Log.debug("MUSICCONTROL", "Found package in Media Button");
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return null;
            }

            Notification notification = sbn.getNotification();
            TrackInfo details = new TrackInfo();

            // The expanded view is tried first, falling back to the standard content view.
            RemoteViews rv = notification.bigContentView;
            if (rv == null) {
                rv = notification.contentView;
            }
            if (rv == null) {
                return null;
            }
            // Inflates the notification layout inside the posting app's package context and
            // reapplies the RemoteViews to it, so the ImageViews hold the real bitmaps. Each
            // BitmapDrawable found is offered to TrackInfo. Any failure here is only logged and
            // leaves thumbnail null without stopping the text extraction.
            if (loadImages) {
                try {
                    Context remotePackageContext = context.createPackageContext(sbn.getPackageName(), Context.CONTEXT_RESTRICTED);
                    ArrayList<View> views = new ArrayList<View>();
                    LayoutInflater inflater = (LayoutInflater) remotePackageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup holder = (ViewGroup) inflater.inflate(rv.getLayoutId(), null);
                    rv.reapply(remotePackageContext, holder);
                    collectImageViews(views, ImageView.class, holder);
                    for (View view : views) {
                        ImageView iv = (ImageView) view;
                        if (iv.getDrawable() instanceof BitmapDrawable) {
                            Bitmap image = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                            if (image != null) {
                                Log.debug("MUSICCONTROL", "Found bitmap of size " + image.getWidth() + " x " + image.getHeight());
                                details.offerBitmap(image);
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException nex) {
                    Log.warn("MUSICCONTROL", "Failed to create notification's context");
                } catch (Exception ex) {
                    Log.debug("MUSICCONTROL", "FAILED to load notification! " + ex.toString());
                }
            }
            List<String> strings = new ArrayList<String>();
            try {
                // Read the text set on the notification's views from the RemoteViews actions
                Field actions = rv.getClass().getDeclaredField("mActions");
                actions.setAccessible(true);
                ArrayList<Parcelable> actionList = (ArrayList<Parcelable>) actions.get(rv);
                // Each action is written into a fresh Parcel and read back from position 0. Only
                // actions whose leading int is 2 are inspected, and the reads after it must follow
                // the order in which the action wrote its fields.
                for (Parcelable p : actionList) {
                    Parcel parcel = Parcel.obtain();
                    p.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    int tag = parcel.readInt();
                    if (tag == 2) {
                        parcel.readInt();
                        String methodName = parcel.readString();
                        if (methodName == null) {
                            // Recycled here because continue skips the recycle at the end of the
                            // loop body.
                            parcel.recycle();
                            continue;
                        }

                        if (methodName.equals("setText")) {
                            parcel.readInt();
                            String text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
                            strings.add(text);
                        } else if (methodName.equals("setImageResource")) {
                            parcel.readInt();
                            parcel.readInt();
                        }
                    }
                    parcel.recycle();
                }
            } catch (Exception e) {
                // A failure part-way through keeps the strings already read, so extraction can
                // still succeed with partial text.
                Log.error("NotificationClassifier", e.toString());
            }
            // With two or more texts, the first is the title and the second the artist, and the
            // rest are ignored. A single text is split on "-", so "Song - Band" gives title "Song"
            // and artist "Band", and anything after a second hyphen is dropped. A single text
            // without a hyphen leaves artist null.
            if (strings.size() > 1) {
                details.title = strings.get(0);
                details.artist = strings.get(1);
            } else if (strings.size() == 1) {
                String[] parts = strings.get(0).split("-");
                if (parts.length > 1) {
                    details.title = parts[0].trim();
                    details.artist = parts[1].trim();
                } else {
                    details.title = strings.get(0);
                }
            } else {
                return null;
            }

            // The cached thumbnail.png follows the current track. It is deleted when no image was
            // found or the image is 400 px wide or less, and it is overwritten as a lossless PNG
            // when wider, so an earlier track's image is not left behind for this one.
            if (details.thumbnail == null) {
                Log.warn("MUSICCONTROL", "Bitmap is null");
                File thumbnailFile = new File(context.getCacheDir(), "thumbnail.png");
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete();
                }
            } else {
                if (details.thumbnail.getWidth() > 400) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(new File(context.getCacheDir(), "thumbnail.png"));
                        details.thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                        Log.info("MUSICCONTROL", "Thumbnail saved");
                    } catch (Exception e) {
                        Log.warn("MUSICCONTROL", "Failed to write to file: " + e.toString());
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            Log.error("MUSICCONTROL", "Failed to close file: " + e.toString());
                        }
                    }
                } else {
                    Log.warn("MUSICCONTROL", "Bitmap too small: " + details.thumbnail.getWidth());
                    File thumbnailFile = new File(context.getCacheDir(), "thumbnail.png");
                    if (thumbnailFile.exists()) {
                        thumbnailFile.delete();
                    }
                }
            }
            return details;
        }
        return null;
    }

    /**
     * Depth-first walk that adds matching leaf views in layout order; ViewGroups are only
     * descended into, never added.
     */
    private static void collectImageViews (ArrayList<View> views, Class<ImageView> type, View current) {
        if (ViewGroup.class.isInstance(current)) {
            ViewGroup wrapper = (ViewGroup) current;
            for (int i = 0; i < wrapper.getChildCount(); i++) {
                collectImageViews(views, type, wrapper.getChildAt(i));
            }
        } else if (type.isInstance(current)) {
            views.add(current);
        }
    }

    /**
     * title and artist stay null when not found; thumbnail holds the best bitmap offered so far.
     */
    static class TrackInfo {
        public String title, artist;
        public Bitmap thumbnail;

        /**
         * Ignores images under 100 px on either side and replaces the held image only when the new
         * one is larger in both dimensions. For example, while holding 200x200, a 300x150 offer is
         * rejected and a 300x300 offer is accepted.
         */
        public void offerBitmap (Bitmap bitmap) {
            int h = bitmap.getHeight();
            int w = bitmap.getWidth();
            if (h >= 100 && w >= 100) {
                if (thumbnail == null || (h > thumbnail.getHeight() && w > thumbnail.getWidth())) {
                    thumbnail = bitmap;
                }
            }
        }
    }
}
