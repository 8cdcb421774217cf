/*
 * Tracks the media app that currently owns the KitKat remote control and passes its metadata and
 * play state on through wearSendHelper. startClient creates a RemoteController with this object as
 * its listener and registers it with AudioManager. The framework then calls back
 * onClientMetadataUpdate and onClientPlaybackStateUpdate, which build Meta and MusicPlayState
 * objects from what they receive. The fields meta, playing and playbackState are shared by those
 * callbacks and by updateWatch, and resetState clears them whenever the client starts, stops or is
 * cleared. Media keys travel the other way, through sendKeyEvent to the same controller.
 */
package com.alnerio.music;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.RemoteController.MetadataEditor;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationListener extends AbstractNotificationListener implements RemoteController.OnClientUpdateListener {

	/**
	 * Null until startClient passes its permission check, and null again after a successful
	 * stopClient. sendKeyEvent and updateWatch both test it before use.
	 */
	RemoteController remoteController;
	/**
	 * Becomes true only on a change into PLAYSTATE_PLAYING and false on stopped or error. Paused
	 * leaves it as it was, so metadata updates keep being forwarded while a started track is
	 * paused.
	 */
	boolean playing = false;
	/**
	 * Compared with the client package in getClientPackageName to decide whether a new source app
	 * is reported.
	 */
	String lastPackage = null;
	/**
	 * Latest metadata, stored even while not playing so it can be sent as soon as playback starts;
	 * null after resetState.
	 */
	Meta meta = null;
	/**
	 * Last RemoteControlClient state other than -1 that was seen; -1 means no state yet, which
	 * updateWatch treats as no active player.
	 */
	public int playbackState = -1;

	public class RCBinder extends Binder {
	}

	/**
	 * Notifications are ignored here; track data arrives through the RemoteController callbacks
	 * instead.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	/**
	 * targetPackage is not used; the key goes to whichever client the controller is currently
	 * attached to.
	 */
	@Override
	public boolean handleControl(int keyCode, String targetPackage) {
		return sendKeyEvent(keyCode);
	}

	/**
	 * Sends a full press as a DOWN event followed by an UP event. Returns true only when the
	 * controller exists and both sends report success; for example, DOWN accepted and UP refused
	 * gives false.
	 */
	public boolean sendKeyEvent(int keyEvent) {
		boolean success = false;
		if (remoteController == null) {
			Log.error("MUSICCONTROL", "mRemoteController is null in sendKeyEvent");
		} else {
			success = true;
			KeyEvent action = new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent);
			// The send call sits before the && so it is always evaluated, which means the UP event
			// is sent even when DOWN failed.
			success = remoteController.sendMediaKeyEvent(action) && success;
			action = new KeyEvent(KeyEvent.ACTION_UP, keyEvent);
			success = remoteController.sendMediaKeyEvent(action) && success;
		}
		return success;
	}

	@Override
	public void updateTrack(String targetPackage, long track) {
		Log.warn("MUSICCONTROL", "playFromQueue not implemented");
	}

	@Override
	public void updateRating(RatingCompat rating) {
		Log.debug("MUSICCONTROL", "SetRating in KK Service");
		if (wearSendHelper != null) {
			wearSendHelper.handleRating(rating);
		}
	}

	/**
	 * Resends the stored metadata and then, after a two-second pause, a state update with a null
	 * MusicPlayState. This happens only while a controller exists, playback has started and a
	 * state has been recorded. The sleep blocks the calling thread for the whole two seconds, and
	 * an interrupt is only printed, so the state update is still sent.
	 */
	@Override
	public void updateWatch() {
		if (remoteController != null && playing && playbackState != -1) {
			if (wearSendHelper != null) {
				wearSendHelper.updateMeta(meta, true);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wearSendHelper.updateState(null, true);
			}
		} else {
			Log.debug("MUSICCONTROL", "updateWatch - no active player");
		}
	}

	/**
	 * Does nothing without notification permission. Artwork is requested at 600x600, and a refusal
	 * is only logged. A failed registration or a SecurityException is also only logged, and
	 * remoteController stays assigned in every case.
	 */
	@Override
	protected void startClient() {
		if (SettingsActivity.checkNotificationPermission(this)) {
			remoteController = new RemoteController(this, this);
			if (!remoteController.setArtworkConfiguration(600, 600)) {
				Log.debug("MUSICCONTROL", "Set ArtworkConfiguration failed.");
			}
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			try {
				if (!audioManager.registerRemoteController(remoteController)) {
					Log.debug("MUSICCONTROL", "RemoteController registration via AudioManager failed.");
				}
			} catch (SecurityException e) {
				Log.error("MUSICCONTROL", "onCreate NotificationListener: " + e.toString());
			}
			// Clears meta and the play flags, so nothing from an earlier client is forwarded
			// before the new client reports.
			resetState();
		}
	}

	/**
	 * Unregisters only while the listener is still enabled. If AudioManager cannot be obtained,
	 * the controller reference is kept but the stored state is still reset.
	 */
	@Override
	protected void stopClient() {
		if (SettingsActivity.isNotificationListenerEnabled(this)) {
			AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.unregisterRemoteController(remoteController);
				remoteController = null;
			} else {
				Log.warn("MUSICCONTROL", "Failed to get instance of AudioManager while dropping remote media controls");
			}
			resetState();
		}
	}

	/**
	 * On clearing, the stored state is dropped so the next client starts fresh. The log line calls
	 * getClientPackageName, which can notify wearSendHelper of a changed source app as a side
	 * effect.
	 */
	@Override
	public void onClientChange(boolean clearing) {
		if (clearing) {
			resetState();
		}
		Log.debug("MUSICCONTROL", "Client change triggered to " + getClientPackageName() + " - Clearing = " + clearing);
	}
	
	void resetState (){
		meta = null;
		playing = false;
		playbackState = -1;
	}

	/**
	 * Reads the client package by calling a RemoteController method that is looked up by name
	 * through reflection. If the lookup or the call fails, the exception is logged and null is
	 * returned. setSourceApp is called whenever the result differs from lastPackage, null
	 * included: lastPackage null with result "x" triggers it, while both null does not.
	 */
	String getClientPackageName() {
		String packageName = null;
		try {
			Method getclient = remoteController.getClass().getDeclaredMethod("getRemoteControlClientPackageName");
			if (getclient != null) {
				packageName = (String) getclient.invoke(remoteController);
			}
		} catch (NoSuchMethodException e) {
			Log.debug("MUSICCONTROL", "Getting package from remote control: " + e.toString());
		} catch (IllegalAccessException e) {
			Log.debug("MUSICCONTROL", "Getting package from remote control: " + e.toString());
		} catch (InvocationTargetException e) {
			Log.debug("MUSICCONTROL", "Getting package from remote control: " + e.toString());
		}
		if ((packageName != null && lastPackage == null) || (packageName == null && lastPackage != null) || (packageName != null && !packageName.equals(lastPackage))) {
			wearSendHelper.setSourceApp(packageName);
		}
		return packageName;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onClientMetadataUpdate(MetadataEditor metadataEditor) {
		Log.debug("MUSICCONTROL", "onClientMetadataUpdate: " + (playing ? "active" : "inactive"));
		updateMetadata(metadataEditor);
	}

	/**
	 * Appends the trimmed value for key id unless it is empty or already in the list. The list
	 * therefore keeps first-seen order without duplicates; for example, an artist equal to the
	 * album artist appears once. Keys the editor rejects throw IllegalArgumentException and are
	 * skipped.
	 */
	void addMetadataString(MetadataEditor inMeta, List<String> metaStrings, int id) {
		try {
			String metaString = inMeta.getString(id, "");
			if (metaString.length() > 0) {
				metaString = metaString.trim();
				if (!metaStrings.contains(metaString)) {
					Log.debug("MUSICCONTROL", "Found key: " + id + ": " + metaString);
					metaStrings.add(metaString);
				}
			}
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Builds a fresh Meta from an ordered, de-duplicated list of text fields (title, album artist,
	 * artist, author, album, composer, writer), the duration and the artwork. With a null editor
	 * the list is empty, the artwork null and the duration -1. The new Meta is forwarded only
	 * while playing but is always stored, so handlePlaybackState can send it once playback starts.
	 */
	private void updateMetadata(MetadataEditor metadataEditor) {
		ArrayList<String> metadataList = new ArrayList<String>();
		Bitmap coverArt;
		long duration = -1;
		if (metadataEditor == null) {
			Log.warn("MUSICCONTROL", "Meta is null");
			coverArt = null;
		} else {
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_TITLE);
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
			addMetadataString(metadataEditor, metadataList, MediaMetadataRetriever.METADATA_KEY_WRITER);
			duration = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1);
			Log.debug("MUSICCONTROL", "meta: " + MediaMetadataRetriever.METADATA_KEY_DURATION + ": " + duration);

			coverArt = metadataEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
		}

		String artUri = null;
		Meta newMeta = new Meta(metadataList, null, coverArt, duration);

		// Extended fields need a non-null editor and the FIELD_SS_SHOW_EXTENDED_INFO preference,
		// which defaults to true. The null check also guards the editor calls in the block below.
		boolean extendedInfo = (metadataEditor != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FIELD_SS_SHOW_EXTENDED_INFO", true));
		if (extendedInfo) {
			newMeta.writer = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_WRITER, "").trim();
			newMeta.author = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, "").trim();
			newMeta.composer = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_COMPOSER, "").trim();
			newMeta.genre = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_GENRE, "").trim();
			// The year is read as a long with a default of 0, which is then mapped to an empty
			// string, so a missing year and a year of 0 look the same.
			newMeta.year = String.valueOf(metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_YEAR, 0));
			if (newMeta.year.equals("0")) {
				newMeta.year = "";
			}
			newMeta.album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "").trim();
			newMeta.trackArtist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "").trim();
		}
		Log.debug("MUSICCONTROL", "MetaData update: " + newMeta.artist + ", " + newMeta.title + ", artUri=" + artUri + ", coverArt=" + (coverArt == null ? "null" : "OK") + ", " + newMeta.getImageHash());

		if (playing) {
			if (wearSendHelper != null) {
				wearSendHelper.updateMeta(newMeta, false);
			}
		}
		meta = newMeta;
	}

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
		Log.debug("MUSICCONTROL", "PlaybackState Updated with all info " + state + " " + stateChangeTimeMs + " " + currentPosMs + " " + speed);
		handlePlaybackState(state, stateChangeTimeMs, currentPosMs, speed);
	}

	/**
	 * A state of -1 is ignored entirely. Only a change from any other state into PLAYSTATE_PLAYING
	 * sets playing and pushes the stored meta, so a repeated PLAYING update does not resend it.
	 * playbackState is assigned after sending, so the comparison above always sees the previous
	 * state.
	 */
	private void handlePlaybackState(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
		if (state != -1) {
			if (playbackState != RemoteControlClient.PLAYSTATE_PLAYING && state == RemoteControlClient.PLAYSTATE_PLAYING) {
				playing = true;
				if (wearSendHelper != null) {
					wearSendHelper.updateMeta(meta, true);
				}
			} else if (state == RemoteControlClient.PLAYSTATE_ERROR || state == RemoteControlClient.PLAYSTATE_STOPPED) {
				playing = false;
			}

			// Always send playstate even if unchanged
			sendPlaybackState(state, stateChangeTimeMs, currentPosMs, speed, false);
			playbackState = state;
		}
	}

	/**
	 * Maps RemoteControlClient states onto MusicPlayState. Error becomes STOPPED, and any unlisted
	 * state, such as buffering, stays at MAX, which is used as the marker for sending nothing. The
	 * change time is passed to setStartTime, and the millisecond position is narrowed to int.
	 */
	private void sendPlaybackState(int state, long stateChangeTimeMs, long currentPosMs, float speed, boolean changed) {
		MusicPlayState musicPlayState = new MusicPlayState(this.getApplicationContext());
		musicPlayState.state = MusicPlayState.PlayState.MAX;
		switch (state) {
		case RemoteControlClient.PLAYSTATE_STOPPED:
			musicPlayState.state = MusicPlayState.PlayState.STOPPED;
			break;
		case RemoteControlClient.PLAYSTATE_ERROR:
			musicPlayState.state = MusicPlayState.PlayState.STOPPED;
			break;
		case RemoteControlClient.PLAYSTATE_PAUSED:
			musicPlayState.state = MusicPlayState.PlayState.PAUSED;
			break;
		case RemoteControlClient.PLAYSTATE_PLAYING:
			musicPlayState.state = MusicPlayState.PlayState.PLAYING;
			break;
		}
		musicPlayState.position = (int) currentPosMs;
		musicPlayState.speed = speed;
		musicPlayState.setStartTime(stateChangeTimeMs);
		if (!musicPlayState.state.equals(MusicPlayState.PlayState.MAX) && wearSendHelper != null) {
			wearSendHelper.updateState(musicPlayState, changed);
		}
	}

	/**
	 * Short form of the callback: it passes -1 for the change time and position and a speed of
	 * 1.0, so both callbacks share one path.
	 */
	@Override
	public void onClientPlaybackStateUpdate(int state) {
		Log.debug("MUSICCONTROL", "PlaybackState Updated " + state + ".");
		handlePlaybackState(state, -1, -1, 1.0f);
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {
		Log.debug("MUSICCONTROL", "TransportControlUpdate: " + transportControlFlags);
	}
}
