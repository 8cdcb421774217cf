/*
 * Builds, posts and removes one Wear notification that shows the current song and artist with
 * playback controls. The activity has no UI of its own: a "CLOSE" launch clears the notification,
 * any other launch rebuilds it from values cached in default shared preferences, and then it
 * finishes. The main builder reads display options from preferences to pick a NotificationType,
 * then adds actions and extra pages for Sparse, CompactLegacy or Compact. From Android N onward a
 * separate path posts a compat notification carrying a single next action. Posting sets the
 * "ENABLE" preference to true and clearing sets it to false, so that flag tracks whether the
 * notification should be shown.
 */
package com.alnerio.music;

import android.app.Activity;
import android.app.Notification;
import android.app.Notification.WearableExtender;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.TextView;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.MusicPlayState.PlayState;
import com.alnerio.music.common.PlayQueue;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class WearMainActivity extends Activity {

	static final String TAG = "MUSICCONTROL";
	
	/**
	 * Notification id passed to notify and cancel, and also used as the request code of the
	 * dismissal broadcast, so every call replaces or removes the same single notification.
	 */
	public static int ALWAYS_ON_NOTIFY = 101;

	/**
	 * FIELD_SS_NOTIFY_UI stores an ordinal of this enum (Off=0, CompactLegacy=1, Compact=2,
	 * Sparse=3), so reordering or inserting values changes what stored settings mean.
	 */
	enum NotificationType {Off, CompactLegacy, Compact, Sparse};

    private TextView mTextView;
	GoogleApiClient mGoogleApiClient = null;
	boolean mIsConnected = false;
	String mMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the "CLOSE" action is handled specially; a launch with no intent, no action or any
		// other action falls through to rebuilding the notification.
		if (getIntent() != null && getIntent().getAction() != null) {
			if (getIntent().getAction().equals("CLOSE")) {
				clearNotifications(this);
				Log.d(TAG, "Close Pressed!!!");
				finish();
				return;
			}
			else {
				Log.d(TAG, getIntent().getAction());
			}
		}
	
		createNotifications(this);
		finish();
	}

    /**
     * Missing cached values default to empty strings and ONGOING to true, so with nothing cached
     * the song slot ends up empty and the notification text falls back to the app name.
     */
    public static boolean createNotifications(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	Log.d(TAG, "Create Notifications from cached details");
    	return createNotifications(context, 
    			prefs.getString("SONG", ""),
				prefs.getString("ARTIST", ""),
				DrawableLoading.getArt(context),
				prefs.getBoolean("ONGOING", true),
				prefs.getString("APP", ""));
    }
    
    public static boolean createNotifications(Context context, String song, String artist, Bitmap bitmap, boolean ongoing, String appName) {
        
		// Example: song "" and artist "Band" become song "Band" and artist null, so the text line
		// shows "Band" and the title keeps its default.
		if (song == null || song.length() == 0) {	//No song, shift artist to song location
			song = artist;
			artist = null;
		}

		NotificationType notification = NotificationType.Compact;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean firstPageFullscreen = prefs.getBoolean("FIELD_SS_FULLSCREEN", true);
		boolean auxFullRating = prefs.getBoolean("FIELD_SS_SHOW_RATING_ALWAYS", false);
		boolean auxFullExtendedInfo = prefs.getBoolean("FIELD_SS_SHOW_EXTENDED_INFO", true);
		boolean auxRatingToFile = prefs.getBoolean("FIELD_SS_RATING_TO_FILE", false);
		
		// A stored value is used only if it is a valid ordinal, e.g. 3 selects Sparse; -1 (unset)
		// or an out-of-range value falls through to the legacy flag and otherwise keeps Compact.
		int notifyRawValue = prefs.getInt("FIELD_SS_NOTIFY_UI", -1);
		if (notifyRawValue >= 0 && notifyRawValue < NotificationType.values().length) {
			notification = NotificationType.values()[notifyRawValue];

		} else if (prefs.contains("newUI")) {		//Legacy UI preference from an older version

			boolean newUI = prefs.getBoolean("newUI", true);
			if (newUI) {
				notification = NotificationType.CompactLegacy;
			} else {
				notification = NotificationType.Sparse;
			}
			// Settings taken from the legacy flag never use the fullscreen first page, whatever
			// FIELD_SS_FULLSCREEN holds.
			firstPageFullscreen = false;
		}
			
		if (notification.equals(NotificationType.Off)) {
			clearNotifications(context);
			Log.d(TAG, "Notifications set to OFF");
			return false;
		}

		PlayQueue.shouldShowQueue(context);
		// Every play/pause choice below uses the same three-way split: PAUSED or STOPPED shows
		// play, PLAYING shows pause, and any other state shows the combined play/pause control.
		MusicPlayState.PlayState playState = MusicPlayState.getCurrentPlayState(context);
		
		List<Notification.Action> actions = new ArrayList<Notification.Action>();
		List<NotificationCompat.Action> compatActions = new ArrayList<NotificationCompat.Action>();

		// From N onward only compatActions reaches the posted notification. The framework actions,
		// pages and content icons built below are applied only before N.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			
			NotificationCompat.Action.WearableExtender wearableAction = new NotificationCompat.Action.WearableExtender();
			wearableAction.setHintDisplayActionInline(true);
			
			// The inline hint asks the watch to show this action directly on the notification
			// rather than only in the action list.
			compatActions.add(getCompatAction(context, "NEXT",  R.drawable.ic_skip_next_white_48dp, R.string.next, wearableAction));
		}
		else if (notification.equals(NotificationType.Sparse)) { 	//All controls as actions on the notification

			// Order matters here: next and prev come first so that the play/pause action always
			// sits at index 2, the index that setContentAction(2) refers to further down.
			actions.add(getAction(context, "NEXT",  R.drawable.ic_skip_next_white_48dp, R.string.next));
			actions.add(getAction(context, "PREV",  R.drawable.ic_skip_previous_white_48dp, R.string.prev));
			// The fullscreen first page uses the large white icons; otherwise the grey icons are
			// used, which match the content icon set on the page.
			if (firstPageFullscreen) {
				
				if (playState.equals(PlayState.PAUSED) || playState.equals(PlayState.STOPPED)) {
					actions.add(getAction(context, "PLAY",  R.drawable.ic_play_arrow_white_48dp_large, R.string.play));
				} else if (playState.equals(PlayState.PLAYING)) {
					actions.add(getAction(context, "PAUSE", R.drawable.ic_pause_white_48dp_large, R.string.pause));
				} else {			//Play state unknown
					actions.add(getAction(context, "PLAY_PAUSE", R.drawable.ic_pause_play_full, R.string.play_pause));
				}
			} else {
				if (playState.equals(PlayState.PAUSED) || playState.equals(PlayState.STOPPED)) {
					actions.add(getAction(context, "PLAY",  R.drawable.ic_play_arrow_grey600_48dp, R.string.play));
				} else if (playState.equals(PlayState.PLAYING)) {
					actions.add(getAction(context, "PAUSE", R.drawable.ic_pause_grey600_48dp, R.string.pause));
				} else {			//Play state unknown
					actions.add(getAction(context, "PLAY_PAUSE", R.drawable.ic_pause_play_full_grey, R.string.play_pause));
				}
			}
			if (auxFullRating) {
				 actions.add(getAction(context, "THUMBS_UP", R.drawable.ic_action_thumb_up, R.string.thumbs_up));
				 actions.add(getAction(context, "THUMBS_DOWN", R.drawable.ic_action_thumb_down, R.string.thumbs_down));
				 // Delete is offered only when both the rating actions and rating-to-file are
				 // enabled.
				 if (auxRatingToFile) {			//Hide option to delete unless the option is enabled
					 actions.add(getAction(context, "DELETE", R.drawable.ic_action_delete, R.string.delete));
				 }
			}
			actions.add(getAction(context, "PLAY_IN", R.drawable.ic_queue_music_white_48dp, R.string.playin));
			actions.add(getAction(context, "VOL_UP", R.drawable.ic_volume_up_white_48dp, R.string.vol_up));
			actions.add(getAction(context, "VOL_DOWN", R.drawable.ic_volume_down_white_48dp, R.string.vol_down));
			actions.add(getAction(context, "VOICE", R.drawable.ic_mic_white_48dp, R.string.voice));
			if (!playState.equals(PlayState.STOPPED)) {
				actions.add(getAction(context, "STOP", R.drawable.ic_av_stop, R.string.stop));
			}
			if (ongoing) {	//If Ongoing, put up an action to remove it
				actions.add(getAction(context, "CLOSE", R.drawable.ic_close_white_48dp, R.string.close));
			}
		} else if (notification.equals(NotificationType.CompactLegacy)) { 	//Shift most to pages, sparse on initial page
			actions.add(getAction(context, "PLAY_IN", R.drawable.ic_queue_music_white_48dp, R.string.playin));
			actions.add(getAction(context, "VOICE", R.drawable.ic_mic_white_48dp, R.string.voice));
			if (ongoing) {	//If Ongoing, put up an action to remove it
				actions.add(getAction(context, "CLOSE", R.drawable.ic_close_white_48dp, R.string.close));
			}
		}
		
		int otherIcon = R.drawable.musicicon_small;
		Bitmap bitmapBackground;
		// Without artwork the small music icon is decoded and used as the background, so the
		// extender and large icon always get a bitmap.
		if (bitmap == null) {
			//Sets a default artwork if necessary
			Resources r = context.getResources();
			bitmapBackground = BitmapFactory.decodeResource(r, otherIcon);
		} else {
			bitmapBackground = bitmap;
		}
		
		Notification secondPageNotification;
		
		Notification.WearableExtender wearableExtender = new Notification.WearableExtender();
		wearableExtender
				.addActions(actions)
				.setBackground(bitmapBackground);
		
		wearableExtender.setHintHideIcon(true);

		if (notification.equals(NotificationType.Sparse)) {
			
			if (firstPageFullscreen) {
				Intent musicIntent = new Intent(context, FragActivity.class);
				musicIntent.putExtra("FragType", FragActivity.FragType.Details.ordinal());
				// Request code 0 with FLAG_UPDATE_CURRENT means this PendingIntent is shared with
				// any other FragActivity intent using request 0 and its extras are overwritten;
				// pages from getPage use type + 10 to stay separate.
				PendingIntent musicPendingIntent = PendingIntent.getActivity(context, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				wearableExtender
				.setCustomSizePreset(WearableExtender.SIZE_FULL_SCREEN);
				
				wearableExtender.setDisplayIntent(musicPendingIntent);
		
			} else {
				if (playState.equals(PlayState.PAUSED) || playState.equals(PlayState.STOPPED)) {
					wearableExtender.setContentIcon(R.drawable.ic_play_arrow_grey600_48dp);
				} else if (playState.equals(PlayState.PLAYING)) {
					wearableExtender.setContentIcon(R.drawable.ic_pause_grey600_48dp);
				} else {			//Play state unknown
					wearableExtender.setContentIcon(R.drawable.ic_pause_play_full_grey);
				}
				wearableExtender.setContentIconGravity(Gravity.END);
				// Index 2 is the play/pause action added third in the Sparse action list above, so
				// the icon on the card triggers play or pause.
				wearableExtender.setContentAction(2);
			}
		} else if (notification.equals(NotificationType.CompactLegacy)) {		//Two pages
			// CompactLegacy shows two custom pages: the first opens MusicActivity with the song
			// and artist, and the second opens MusicActivity2 with the player app name.
			Intent musicIntent = new Intent(context, MusicActivity.class);
			musicIntent.putExtra("SONG", song);
			musicIntent.putExtra("ARTIST", artist);
			PendingIntent musicPendingIntent = PendingIntent.getActivity(context, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent secondPageIntent = new Intent(context, MusicActivity2.class);
			
			// A null app name is replaced by an empty string so the second page always receives
			// the extra.
			secondPageIntent.putExtra("APP", appName == null ? "" : appName);
	
			Notification.WearableExtender instance = new Notification.WearableExtender();
			// Request code 1 keeps this PendingIntent apart from the first page's request 0.
			PendingIntent secondPagePendingIntent = PendingIntent.getActivity(context, 1, secondPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			instance.setDisplayIntent(secondPagePendingIntent);
			instance.setCustomContentHeight(100);
			secondPageNotification = new Notification.Builder(context)
					.extend(instance)
					.build();
	
			wearableExtender.setDisplayIntent(musicPendingIntent);
			wearableExtender.addPage(secondPageNotification);
		} else if (notification.equals(NotificationType.Compact)) {	//Default: details page plus control pages

			Intent musicIntent = new Intent(context, FragActivity.class);
			musicIntent.putExtra("FragType", FragActivity.FragType.Details.ordinal());
			PendingIntent musicPendingIntent = PendingIntent.getActivity(context, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Compact always uses a full-screen first card, whether it shows the details display
			// or the plain card with a content icon.
			wearableExtender.setCustomSizePreset(WearableExtender.SIZE_FULL_SCREEN);

			if (firstPageFullscreen) {
				wearableExtender.setDisplayIntent(musicPendingIntent);
			} else {
				if (playState.equals(PlayState.PAUSED) || playState.equals(PlayState.STOPPED)) {
					// Before N, Compact adds nothing to the action list, so this play/pause action
					// is the only one and sits at index 0, matching setContentAction(0) below.
					wearableExtender.addAction(getAction(context, "PLAY",  R.drawable.ic_play_arrow_grey600_48dp, R.string.play));
					wearableExtender.setContentIcon(R.drawable.ic_play_arrow_grey600_48dp);
				} else if (playState.equals(PlayState.PLAYING)) {
					wearableExtender.addAction(getAction(context, "PAUSE", R.drawable.ic_pause_grey600_48dp, R.string.pause));
					wearableExtender.setContentIcon(R.drawable.ic_pause_grey600_48dp);
				} else {			//Play state unknown
					wearableExtender.addAction(getAction(context, "PLAY_PAUSE", R.drawable.ic_pause_play_full_grey, R.string.play_pause));
					wearableExtender.setContentIcon(R.drawable.ic_pause_play_full_grey);
				}
				wearableExtender.setContentIconGravity(Gravity.END);
				wearableExtender.setContentAction(0);
			}

			
			// Pages follow in a fixed order: skip controls, volume, then the rating page and the
			// extended info page only when their settings are on.
			secondPageNotification = getPage(context, FragActivity.FragType.CompactSkip.ordinal());	//Put the buttons on the next screen
			Notification thirdPageNotification = getPage(context, FragActivity.FragType.CompactVolume.ordinal());
	
			wearableExtender.addPage(secondPageNotification);
			wearableExtender.addPage(thirdPageNotification);
			
			if (auxFullRating) {
				Notification fourthPageNotification = getPage(context, FragActivity.FragType.Rating.ordinal());
				wearableExtender.addPage(fourthPageNotification);
			}
			if (auxFullExtendedInfo) {
				Notification fifthPageNotification = getPage(context, FragActivity.FragType.ExtendedDetails.ordinal());
				wearableExtender.addPage(fifthPageNotification);
			}
		}

		// The default icon and label cover the unknown state; before N this icon becomes the small
		// icon, and in Sparse the label becomes the title.
		int playPauseIcon = R.drawable.ic_pause_play_full;
		int playPauseString = R.string.play_pause;
		if (playState.equals(PlayState.PAUSED) || playState.equals(PlayState.STOPPED)) {
			playPauseIcon = R.drawable.ic_play_arrow_white_48dp;
			playPauseString = R.string.play;
		} else if (playState.equals(PlayState.PLAYING)) {
			playPauseIcon = R.drawable.ic_pause_white_48dp;
			playPauseString = R.string.pause;
		}

		String contentTitle;
		if (!notification.equals(NotificationType.Sparse)) {
			contentTitle =  context.getString(R.string.app_name);
		} else {
			contentTitle =  context.getString(playPauseString);
		}
		
		String contentText =  context.getString(R.string.app_name);
		String songName = song;

		// The artist replaces the title only when the song is non-blank after trimming; e.g. song
		// " Hey " and artist "X" give text "Hey" and title "X".
		if (songName != null && songName.trim().length() > 0) {
			contentText = songName.trim();
			if (artist != null && artist.trim().length() > 0) contentTitle = artist.trim();
		}
		
		// Swiping the notification away broadcasts to NotificationDismissedReceiver with the
		// notification id as an extra.
		Intent dismissedIntent = new Intent(context, NotificationDismissedReceiver.class);
        dismissedIntent.putExtra("com.my.app.notificationId", ALWAYS_ON_NOTIFY);
        PendingIntent dismissedPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), ALWAYS_ON_NOTIFY, dismissedIntent, 0);

		Notification newNotification;
		NotificationManager notificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			
			NotificationCompat.WearableExtender compatExtender = new NotificationCompat.WearableExtender();
			
			// From N, tapping the notification opens MusicMain; the artwork goes in the large icon
			// and the small icon is fixed rather than showing the play state.
			Intent musicIntent = new Intent(context, MusicMain.class);
			PendingIntent musicPendingIntent = PendingIntent.getActivity(context, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
			compatBuilder = compatBuilder.setContentIntent(musicPendingIntent);
	
			compatBuilder = compatBuilder.setLargeIcon(bitmapBackground);
			compatBuilder = compatBuilder.setSmallIcon(R.drawable.icon_new_96);
			
			compatBuilder = compatBuilder.setContentTitle(contentTitle).setContentText(contentText)
				.setOngoing(ongoing)
				.setAutoCancel(false)
				.setPriority(3)
				.setDeleteIntent(dismissedPendingIntent);
			
			// compatActions holds the inline next action added earlier on this path; the framework
			// wearableExtender is not applied here.
			compatExtender.addActions(compatActions);
	
			compatBuilder.extend(compatExtender);
			
			newNotification = compatBuilder.build();
		} else {
			Notification.Builder builder = new Notification.Builder(context);
			builder = builder.setSmallIcon(playPauseIcon);
			
			builder = builder.setContentTitle(contentTitle).setContentText(contentText)
				.setOngoing(ongoing)
				.setAutoCancel(false)
				.setPriority(3)
				.extend(wearableExtender)
				.setDeleteIntent(dismissedPendingIntent);

			newNotification = builder.build();
		}
		
		// commit writes the flag synchronously, before the notification is posted.
		prefs.edit().putBoolean("ENABLE", true).commit();
		
		// Posting with the fixed id replaces any notification already shown, so repeated calls
		// update it in place.
		notificationManager.notify(ALWAYS_ON_NOTIFY, newNotification);
		Log.d(TAG, "Creating notification: bitmap: " + ((bitmap == null)? "null" : "OK") + 
				", " + contentText + ", " + contentTitle + ", " + appName);
		
		return true;
    }
    	
	/**
	 * Each page is an otherwise empty notification whose display intent opens FragActivity with
	 * the given FragType ordinal as a full-screen custom page.
	 */
	private static Notification getPage(Context context, int type) {
		Notification page;
		Intent intent = new Intent(context, FragActivity.class);
		intent.putExtra("FragType", type);
        
        Notification.WearableExtender instance = new Notification.WearableExtender();
        // Request code type + 10 gives each page type its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite one page's FragType extra with another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, type + 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        instance.setDisplayIntent(pendingIntent);
        instance.setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN);
		
		page = new Notification.Builder(context)
				.extend(instance)
				.build();
		return page;
	}
	
	private static PendingIntent getPendingIntent(Context context, String notificationParam, int iconId, int stringId) {
		
		PendingIntent pendingIntent;
		// CLOSE and every command not matched below send the command string as the intent action
		// to SendToMobileService; the distinct actions keep their PendingIntents apart even though
		// all use request code 0.
		if (notificationParam.equals("CLOSE")) {
			
			Intent intent = new Intent(context, SendToMobileService.class);
			intent.setAction(notificationParam);
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (notificationParam.equals("PLAY_IN")) {
		
			Intent intent = new Intent(context, ListsActivity.class);
			intent.setAction(notificationParam);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		} else if (notificationParam.equals("VOICE")) {
			
			// This intent carries no action, so every VOICE action shares one PendingIntent.
			Intent intent = new Intent(context, VoiceActivity.class);			
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		} else {	//Everything else uses a service
			
			Intent intent = new Intent(context, SendToMobileService.class);
			intent.setAction(notificationParam);
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}
	
	/**
	 * iconId is the drawable used as the action icon, and stringId the label string.
	 */
	private static Notification.Action getAction(Context context, String notificationParam, int iconId, int stringId) {
		
		// The command string picks where a tap is sent; the icon and label only decorate the
		// action.
		PendingIntent pendingIntent = getPendingIntent(context, notificationParam, iconId, stringId);
		return new Notification.Action.Builder(iconId,
				context.getString(stringId),
				pendingIntent).build();
	}

	private static NotificationCompat.Action getCompatAction(Context context, String notificationParam, int iconId, int stringId, NotificationCompat.Action.Extender extender) {
		
		PendingIntent pendingIntent = getPendingIntent(context, notificationParam, iconId, stringId);
		NotificationCompat.Action.Builder builder;
				builder = new NotificationCompat.Action.Builder(iconId,
					context.getString(stringId),
					pendingIntent);
		// The extender adds its wearable hints to the builder before the action is built, so
		// callers choose how the action is shown on the watch.
		return extender.extend(builder).build();
	}
	
	/**
	 * Cancels both pending AlarmReceiver alarms before removing the notification, then records it
	 * as disabled; used for the "CLOSE" launch and for the Off setting.
	 */
	public static void clearNotifications(Context context) {
		AlarmReceiver.cancelClearNotification(context);
		AlarmReceiver.cancelReenableNotification(context);
		NotificationManager notificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ALWAYS_ON_NOTIFY);
		disableNotification(context);
	}
	
	public static void disableNotification(Context context) {
		// commit writes the flag synchronously, so a read right after this call already sees it as
		// false.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ENABLE", false).commit();
		Log.d(TAG, "Disabling notification");
	}
	
}
