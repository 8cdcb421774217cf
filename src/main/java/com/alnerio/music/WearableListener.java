/*
 * Receives Wear messages on the phone and acts on them. A path under /music/control/ carries a
 * command after that prefix. handleMusicCommand first tries it as a media key, volume, rating or
 * PLAY_IN request, and only commands it leaves unhandled reach the UPDATE and QUEUE_ID branches.
 * UPDATE compares the watch's reported track and state with what is stored here and asks for a
 * refresh when they differ. QUEUE_ID starts playback of a queue item through WearSendService. A
 * path containing get_logs carries a watch's log bytes, which are saved to the cache directory and
 * announced by broadcast, and any other path goes to the superclass. The watch's sync versions and
 * SDK version are kept in default shared preferences.
 */
package com.alnerio.music;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.PlayQueue;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WearableListener extends WearableListenerService
{
	@Override
	public void onCreate( )
	{
		super.onCreate( );
		// Runs each time the service is created, before any message is handled.
		SettingsActivity.checkNotificationPermission( getApplicationContext( ) );
	}
	@Override
	public void onMessageReceived( MessageEvent messageEvent ) {

		Log.info( "MUSICCONTROL", "onMessageReceived() " + messageEvent.getPath() );

		// Tested first, so a control path that also contains get_logs is still treated as a
		// command.
		if( messageEvent.getPath().startsWith( "/music/control/" ) ) {

			if( SettingsActivity.isAllowed( this ) ) {
				String payload = new String( messageEvent.getData( ) );
				// 15 is the length of "/music/control/", so "/music/control/NEXT" yields "NEXT".
				String command = messageEvent.getPath( ).substring( 15 );
				
				Log.debug( "MUSICCONTROL", "Wear music control received: " + payload + ", " + command );

				// handleMusicCommand returns false for names it doesn't know, so only those fall
				// through to the checks below.
				if( handleMusicCommand( this, command ) == false ) {
					if( command.startsWith( "UPDATE" ) ) {
						try {
							// All seven keys read in this block are required. A missing one throws
							// JSONException, which is caught below, and nothing after it in this
							// block runs.
							JSONObject json = new JSONObject( payload );
							int watchSSWear = json.getInt( "SS_WEAR_SDK" );
							int watchSyncVersion = json.getInt( "SYNC_VERSION_WATCH" );
							int watchSSSyncVersion = json.getInt( "SS_SYNC_VERSION_WATCH" );

							Log.debug( "MUSICCONTROL", "Received ss version from watch: " + watchSSSyncVersion + " and sync Version: " + watchSyncVersion + ", and SDK version: " + watchSSWear );
							// The versions are committed before ARTIST and the other track fields
							// are read, so they are kept even when a later key is missing.
							PreferenceManager.getDefaultSharedPreferences( this ).edit( ).putInt( "SYNC_VERSION_WATCH", watchSyncVersion ).putInt( "SS_SYNC_VERSION_WATCH", watchSSSyncVersion ).commit( );
							updateWearSdkVersion( watchSSWear );

							String oldArtist = json.getString( "ARTIST" );
							String oldSong = json.getString( "SONG" );
							boolean oldArtOK = json.getBoolean( "IMAGE_OK" );
							int oldState = json.getInt( "PLAY_STATE" );
							String newArtist = WearSendService.getDetailsIntent( getApplicationContext( ), "ARTIST" );
							String newSong = WearSendService.getDetailsIntent( getApplicationContext( ), "SONG" );
							// With nothing stored, the state is -1 and the art flag false, so any
							// real state from the watch counts as a change.
							int newState = PreferenceManager.getDefaultSharedPreferences( this ).getInt( "PLAY_STATE", -1 );
							boolean newArtOK = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "ARTOK", false );
							boolean forcedUpdate = false;

							// One difference is enough: for example, watch state 1 against stored
							// state 2 triggers a refresh even for the same song.
							if( newArtist.equals( oldArtist ) == false || newSong.equals( oldSong ) == false || oldArtOK != newArtOK || newState != oldState ) {

								// Below KitKat the count is reset and NotificationListenerJB is
								// asked to act if something is playing. From KitKat on, a
								// broadcast asks for fresh metadata instead.
								if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
									WearSendService.setCount( getApplicationContext(), 0 );
									forcedUpdate = NotificationListenerJB.activateIfPlaying( getApplicationContext( ) );
								} else {
									sendBroadcast( new Intent( "com.alnerio.music.AbstractNotificationListener.UPDATE_META" ) );
								}
								// forcedUpdate can only become true below KitKat, so from KitKat
								// on the settings sync is always requested after a change.
								if( forcedUpdate == false ) WearSendService.requestSettingsSync( this );
							}
						} catch ( JSONException e ) { Log.debug( "MUSICCONTROL", "JSON from watch: " + e.toString() );
						}
					} else if( command.startsWith( "QUEUE_ID" ) ) {
						PlayQueue queue = new PlayQueue( );
						// On bad JSON, addFromJson logs the error and adds no item, which the size
						// check below catches. PCK may still be set if only ID was missing.
						queue.addFromJson( payload );

						// This check means getFirstId is only reached when the queue holds at
						// least one item.
						if( queue == null || queue.size( ) <= 0 || queue.getPackageName( ) == null ) {
							Log.warn( "MUSICCONTROL", "Invalid json for queue: " + payload );
						} else {
							Intent playQueueIntent = new Intent( getApplicationContext( ), WearSendService.class );
							playQueueIntent.setAction( "play_from_queue" );
							playQueueIntent.putExtra( "ID", queue.getFirstId( ) );
							playQueueIntent.putExtra( "PCK", queue.getPackageName( ) );
							startService( playQueueIntent );

						}
					} else {
						Log.error( "MUSICCONTROL", "Don't support this command anymore: " + command );
					}
				}
			}
		} else if( messageEvent.getPath().contains( "get_logs" ) ) {
			Log.warn( "MUSICCONTROL", "Received logs from watch: " + messageEvent.getSourceNodeId( ) );
			// The file is named by the sending node's id, so a later log from the same watch
			// overwrites the earlier file.
			File logFile = new File( getCacheDir( ), messageEvent.getSourceNodeId( ) );

			try ( BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( logFile ) ) ) {
				out.write( messageEvent.getData( ) );
				out.flush( );
			} catch ( IOException e ) {
				Log.error( "MUSICCONTROL", "Failed to write watch log to file: " + e.toString() );
				// A partly written file is removed, but the broadcast below still goes out, so the
				// receiver may find no file for that node.
				logFile.delete( );

			}
			Intent intent = new Intent( "com.alnerio.music.ACTION_LOGS_RX" );
			intent.putExtra( "node_id", messageEvent.getSourceNodeId( ) );
			sendBroadcast( intent );
		} else {
			super.onMessageReceived( messageEvent );
		}
	}
	/**
	 * Keeps the watch's SDK version together with the time it was stored, and ignores -1. For
	 * example, with 5 stored an hour ago, 6 is dropped, while 4 is stored and restarts the one-day
	 * wait. A 6 arriving 25 hours after the last store is kept.
	 */
	private void updateWearSdkVersion(int value) {
		final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences( this );
		final long oldTime = shared.getLong( "SDK_VER_TIME", 0 );
		final int oldValue = shared.getInt( "SS_WEAR_SDK", -1 );

		if( value != -1 ) {
			long now = System.currentTimeMillis( );
			boolean storeValue = false;

			// When no value or no time is stored yet, the incoming value is taken as it is.
			if( oldValue == -1 || oldTime == 0 ) {
				storeValue = true;
			} else {
				long diff = now - oldTime;

				// A higher version is only stored once the last stored one is older than a day
				if( value <= oldValue || diff > AlarmManager.INTERVAL_DAY ) storeValue = true;
			}
			
			if( storeValue ) shared.edit( ).putInt( "SS_WEAR_SDK", value ).putLong( "SDK_VER_TIME", System.currentTimeMillis( ) ).apply( );
		}
	}
	
	/**
	 * Returns true for every recognized command, even a PLAY_IN whose id fails to parse. Returns
	 * false when not allowed or when the name is unknown. PLAY and PAUSE send the same play/pause
	 * key as PLAY_PAUSE.
	 */
	public static boolean handleMusicCommand( Context context, String command ) {
		boolean handled = false;
		if( SettingsActivity.isAllowed( context ) ) {
			if( command.equals( "PLAY_PAUSE" ) ) {
				handled = true;
				SettingsActivity.sendMediaKey( context.getApplicationContext( ), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
			} else if( command.equals( "PLAY" ) ) {
				handled = true;
				SettingsActivity.sendMediaKey( context.getApplicationContext( ), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
			} else if( command.equals( "PAUSE" ) ) {
				handled = true;
				SettingsActivity.sendMediaKey( context.getApplicationContext( ), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );
			} else if( command.equals( "PREV" ) ) {
				handled = true;
				SettingsActivity.sendMediaKey( context.getApplicationContext( ), KeyEvent.KEYCODE_MEDIA_PREVIOUS );
			} else if( command.equals( "NEXT" ) ) {
				handled = true;
				SettingsActivity.sendMediaKey( context.getApplicationContext( ), KeyEvent.KEYCODE_MEDIA_NEXT );
			} else if( command.equals( "STOP" ) ) {
				handled = true;
				SettingsActivity.sendMediaKey( context.getApplicationContext( ), KeyEvent.KEYCODE_MEDIA_STOP );
			} else if( command.equals( "VOL_UP" ) ) {
				handled = true;
				SettingsActivity.adjustVolume( context.getApplicationContext( ), true );
			} else if( command.equals( "THUMBS_UP" ) ) {
				handled = true;
				SettingsActivity.sendRating( context.getApplicationContext( ), true );
			} else if( command.equals( "THUMBS_DOWN" ) ) {
				handled = true;
				SettingsActivity.sendRating( context.getApplicationContext( ), false );
			} else if( command.equals( "DELETE" ) ) {
				handled = true;
				SettingsActivity.resetRating( context.getApplicationContext( ) );
			} else if( command.equals( "VOL_DOWN" ) ) {
				handled = true;
				SettingsActivity.adjustVolume( context.getApplicationContext( ), false );
			} else if( command.startsWith( "PLAY_IN" ) ) {
				handled = true;
				int playId = -1;
				try {
					// Non-digits or an id beyond int range throw NumberFormatException, which is
					// only logged, and then no service is started.
					playId = Integer.parseInt(command.substring( 7 ) );
					Intent playIdIntent = new Intent( context.getApplicationContext( ), WearSendService.class );
					playIdIntent.setAction( "play_in" );
					playIdIntent.putExtra( "id", ( long )playId );
					context.startService( playIdIntent );
				} catch ( NumberFormatException e ) {
					Log.warn( "MUSICCONTROL", "Play in id not valid: " + command );
				}
			}
		}
		return handled;
	}
}
