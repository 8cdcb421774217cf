package com.alnerio.music.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback state whose position is tied to a wall-clock time, so the current position can be
 * extrapolated.
 */
public class MusicPlayState {
	
	/**
	 * toJsonBytes sends the ordinal, so reordering these changes the values the watch receives.
	 */
	public enum PlayState {
		STOPPED,
		PLAYING,
		PAUSED,
		UNKNOWN,
		MAX
	};

	// State
	public PlayState 	state = PlayState.UNKNOWN;
	
	// Related to position of track
	private long			timeStamp = -1;	// Absolute wall clock time when the position was set
	public int				position = -1; 		// Position of the track when timestamp set
	public float			speed = 1.0f;		// Speed of playback only valid if 1.0
	
	// Version stuff, sent along with the JSON state
	int ssSyncVersion = -1;
	int syncVersion = -1;
	
	// Latency
	int latency = 0;
	
	public MusicPlayState( ) {
		// State set as default in declaration
	}

	/**
	 * Loads the phone-side sync versions from default preferences, with 0 when they are unset.
	 */
	public MusicPlayState( Context context ) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences( context );
		syncVersion = shared.getInt( MusicCommon.SYNC_VERSION_MOB, 0 );
		ssSyncVersion = shared.getInt( MusicCommon.SS_SYNC_VERSION_MOB, 0 );
	}

	/**
	 * Reads what toJsonBytes wrote on the other device. TIME_NOW, the sender's clock when it sent,
	 * gives the latency between the two devices' clocks. Bad JSON leaves the state UNKNOWN.
	 */
	public MusicPlayState( byte[] jsonBytes ) {
		try {
			JSONObject jsonState = new JSONObject( new String( jsonBytes ) );
			state = getPlayStateFromInt( jsonState.optInt( "STATE", -1 ) );
			position = jsonState.optInt( "POS", -1 );
			if( jsonState.has( "TIME" ) ) {
				timeStamp = jsonState.getLong( "TIME" );
				speed = ( float ) jsonState.getDouble( "SPEED" );
				latency = ( int )( jsonState.getLong( "TIME_NOW" ) - currentTimeMillis( ) );
				ssSyncVersion = jsonState.getInt( MusicCommon.SS_SYNC_VERSION_MOB );
				syncVersion = jsonState.getInt( MusicCommon.SYNC_VERSION_MOB );
			}
		} catch ( JSONException e ) {
			Log.error( "MUSICCONTROL", "Failed to read json state: " + e.toString( ) );
		}
	}

	/**
	 * The stored state, its position still running on with the clock.
	 */
	public static MusicPlayState getCurrentState( Context context ) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences( context );
		MusicPlayState current = new MusicPlayState( );
		current.state = getPlayStateFromInt( shared.getInt( "PLAY_STATE", -1 ) );
		current.position = shared.getInt( "PLAY_POSITION", -1 );
		current.timeStamp = shared.getLong( "PLAY_TIME", -1 );
		current.speed = shared.getFloat( "PLAY_SPEED", 1.0f );
		current.latency = shared.getInt( "PLAY_LATENCY", 0 );
		return current;
	}

	public static PlayState getCurrentPlayState( Context context ) {
		return getPlayStateFromInt( PreferenceManager.getDefaultSharedPreferences( context ).getInt( "PLAY_STATE", -1 ) );
	}

	/**
	 * UNKNOWN for anything outside 0 to MAX-1.
	 */
	public static PlayState getPlayStateFromInt( int ordinal ) {
		return ordinal >= 0 && ordinal < PlayState.MAX.ordinal( ) ? PlayState.values( )[ ordinal ] : PlayState.UNKNOWN;
	}

	/**
	 * Stores the state on this device. True when the sync versions that came with it differ from
	 * the ones this device holds, so that the phone is asked for an update.
	 */
	public boolean save( Context context ) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences( context );
		putPrefs( shared.edit( ) ).commit( );
		return syncVersion != -1 && ( syncVersion != shared.getInt( "SYNC_VERSION_WATCH", -1 )
				|| ssSyncVersion != shared.getInt( "SS_SYNC_VERSION_WATCH", -1 ) );
	}

	public SharedPreferences.Editor putPrefs( SharedPreferences.Editor editor ) {
		return editor.putInt( "PLAY_STATE", state.ordinal( ) )
				.putInt( "PLAY_POSITION", position )
				.putLong( "PLAY_TIME", timeStamp )
				.putFloat( "PLAY_SPEED", speed )
				.putInt( "PLAY_LATENCY", latency );
	}

	public void putExtras( Intent intent ) {
		intent.putExtra( "PLAY_STATE", state.ordinal( ) );
	}

	/**
	 * A running position needs a valid state and a known duration.
	 */
	public boolean isPositionValid( long duration ) {
		return isValid( ) && duration > 0;
	}

	/**
	 * The current position as a share of max. For example, 30 s of 120 s out of 1000 gives 250.
	 */
	public int getPositionOutOf( long duration, int max ) {
		return duration > 0 ? ( int )( getCurrentPosition( ) * ( long ) max / duration ) : 0;
	}

	public void setStartTime( long timestampAtPosition )
	{	
		if( timestampAtPosition <= 0 )
			this.timeStamp = timestampAtPosition;
		else
			this.timeStamp = currentTimeMillis();
	}
	
	private long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	private long currentTimeWithLatency()
	{
		return currentTimeMillis( ) + latency;
	}
	
	@Override
	public String toString() {
		return ( isValid() ? "Valid: " : "Invalid: " ) + state.name() + ", " + timeStamp + ", " + position + ", " + speed + " - " + getCurrentPosition() + " -- " + latency;
	}
	
	@Override
	public boolean equals( Object toMatch ) {
		// Positions within 500 ms count as equal, so the clock moving between two reads does not
		// register as a change.
		return ( state.equals( ( ( MusicPlayState )toMatch ).state ) )
				&& ( this.isValid( ) == ( ( MusicPlayState )toMatch ).isValid( ) )
				&& ( Math.abs( getCurrentPosition() - ( ( MusicPlayState )toMatch ).getCurrentPosition() ) < 500 );		
	}
	
	public int getCurrentPosition( )
	{	
		// Example: position 10000, stamped 3000 ms ago, latency 200, gives 13200. An invalid state
		// gives -1.
		return isValid() ? ( int )( currentTimeWithLatency( ) - this.timeStamp ) + position : -1;
	}
	
	public boolean isValid() {
		// -1 marks an unset timestamp or position. Any speed other than 1.0 makes extrapolation
		// invalid.
		return ! ( timeStamp == -1 || position == -1 || speed != 1.0f );
	}
	
	public byte[] toJsonBytes( ) {
		JSONObject jsonState = new JSONObject( );
		try {
			jsonState.put( "STATE", state.ordinal( ) );
			// Timing and version fields are sent only for a valid state; otherwise the watch gets
			// STATE and POS -1.
			if( isValid( ) ) {
				jsonState.put( "SPEED", speed );
				jsonState.put( "TIME_NOW", currentTimeMillis( ) );
				jsonState.put( "POS", position );
				jsonState.put( "TIME", timeStamp );
				
				jsonState.put( MusicCommon.SS_SYNC_VERSION_MOB, ssSyncVersion );
				jsonState.put( MusicCommon.SYNC_VERSION_MOB, syncVersion );
			} else {
				jsonState.put( "POS", -1 );
			}
			
			return jsonState.toString( ).getBytes( );
		} catch ( JSONException e ) {
			Log.debug( "MUSICCONTROL", "Failed to set json state: " + e.toString( ) );
		}
		
		// Empty bytes when JSON building fails.
		return new byte[ 0 ];
	}
}
