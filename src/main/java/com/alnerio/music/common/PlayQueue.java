/*
 * Ordered list of tracks tied to one player package, with the JSON forms that carry it between
 * devices and into preferences. toJsonBytes writes the full queue as PCK plus an ITS array of ID,
 * TIT and STIT objects. loadFromPrefs reads that form back once storeQueue has kept it under
 * QUEUE. createWatchMessage writes a single PCK and ID pair, the form addFromJson reads to build a
 * one-item queue. The static helpers store the queue and the current item id in default
 * preferences and broadcast UPDATE_QUEUE so that screens reload.
 */
package com.alnerio.music.common;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayQueue {
	
	/**
	 * Non-static, so each item is created through a PlayQueue instance, as addItem and addFromJson
	 * do.
	 */
	public class PlayQueueItem {
		public PlayQueueItem( long id ) {
			this.id = id;
		}
		public PlayQueueItem( long id, CharSequence title, CharSequence subtitle ) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
		}
		
		public long id = -1;
		public CharSequence title = null;
		public CharSequence subtitle = null;
	}

	public PlayQueue( ) { }
	
	public PlayQueue( String packageName ) {
		this.packageName = packageName;
	}
	
	// MetaId and data elements for the items in the queue
	List<PlayQueueItem> items = new ArrayList<>( );
	
	private String packageName = null;
	
	/**
	 * Items with an empty title are left out, so an id-only item from addFromJson never appears.
	 * STIT is written only when a subtitle is present, and a null package leaves PCK out. If a
	 * JSONException occurs, whatever was built so far is still returned.
	 */
	public byte[] toJsonBytes( ) {
		JSONObject json = new JSONObject( );
		
		try {
			json.put( "PCK", packageName );

			JSONArray jsonListArray = new JSONArray( );
			
			for( PlayQueueItem item : items ) {
				if( TextUtils.isEmpty( item.title ) == false ) {
					JSONObject jsonObj = new JSONObject( );
					jsonObj.put( "ID", item.id );
					jsonObj.put( "TIT", item.title );
					if( TextUtils.isEmpty( item.subtitle ) == false )
						jsonObj.put( "STIT", item.subtitle );
					
					jsonListArray.put( jsonObj );
				}
			}
			
			json.put( "ITS", jsonListArray );
			
		} catch ( JSONException e ) {
			Log.error( "MUSICCONTROL", "Error building PlayQueue: " + e.toString( ) );
		}
		
		return json.toString( ).getBytes( );
	}
	
	public int size( ) {
		return items != null ? items.size( ) : 0;
	}

	public String getPackageName()
	{ return packageName; }

	/**
	 * Appends one id-only item and overwrites the package. If PCK parses but ID is missing, the
	 * package is set but no item is added.
	 */
	public void addFromJson(String jsonString )
	{
		JSONObject json;
		try {
			json = new JSONObject( jsonString );
			this.packageName = json.getString( "PCK" );
			long id = json.getLong("ID");
			items.add( new PlayQueueItem( id ) );
		} catch ( JSONException e ) {
			Log.error( "MUSICCONROL", "Failed to parse json queue from mob: " + e.toString( ) );

		}
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty queue, so callers check size first.
	 */
	public long getFirstId() {
		return items.get( 0 ).id;
	}
	
	public void addItem( long metaId, CharSequence title, CharSequence subtitle )
	{ this.items.add( new PlayQueueItem( metaId, title, subtitle ) ); }

	public PlayQueueItem get( int position )
	{ return items.get( position ); }

	/**
	 * The position of the item with this id, or -1 when the queue holds none.
	 */
	public int getIndexOfId( long id ) {
		for( int i = 0; i < items.size( ); i++ ) {
			if( items.get( i ).id == id )
				return i;
		}
		return -1;
	}

	/**
	 * The JSON that the phone's addFromJson reads: this queue's package and the item's id.
	 */
	public byte[] createWatchMessage( int position ) {
		JSONObject json = new JSONObject( );
		try {
			json.put( "PCK", packageName );
			// A position out of range throws IndexOutOfBoundsException, which the JSONException
			// catch doesn't cover.
			json.put( "ID", items.get( position ).id );
		} catch ( JSONException e ) {
			Log.error( "MUSICCONTROL", "Error building queue message: " + e.toString( ) );
		}
		return json.toString( ).getBytes( );
	}

	/**
	 * Reads the queue that storeQueue kept, in the form toJsonBytes writes.
	 */
	public void loadFromPrefs( Context context ) {
		items.clear( );
		try {
			// With nothing stored, "{}" gives an empty queue and a null package. An item missing
			// TIT stops the loop, keeping only the items before it.
			JSONObject json = new JSONObject( PreferenceManager.getDefaultSharedPreferences( context ).getString( "QUEUE", "{}" ) );
			packageName = json.optString( "PCK", null );
			JSONArray jsonListArray = json.optJSONArray( "ITS" );
			for( int i = 0; jsonListArray != null && i < jsonListArray.length( ); i++ ) {
				JSONObject jsonObj = jsonListArray.getJSONObject( i );
				addItem( jsonObj.getLong( "ID" ), jsonObj.getString( "TIT" ), jsonObj.optString( "STIT", null ) );
			}
		} catch ( JSONException e ) {
			Log.error( "MUSICCONTROL", "Failed to read stored queue: " + e.toString( ) );
		}
	}

	/**
	 * Keeps the queue the phone sent and tells the screens.
	 */
	public static void storeQueue( Context context, String json ) {
		// commit writes the value before returning, so receivers of the broadcast read the new
		// queue.
		PreferenceManager.getDefaultSharedPreferences( context ).edit( ).putString( "QUEUE", json ).commit( );
		context.sendBroadcast( new Intent( "com.alnerio.music.MusicMain.UPDATE_QUEUE" ) );
	}

	/**
	 * Keeps the id of the item playing now and tells the screens.
	 */
	public static void storeQueueId( Context context, long id ) {
		PreferenceManager.getDefaultSharedPreferences( context ).edit( ).putLong( "QUEUE_ID", id ).commit( );
		context.sendBroadcast( new Intent( "com.alnerio.music.MusicMain.UPDATE_QUEUE" ) );
	}

	public static long getQueueId( Context context ) {
		// Returns 0 when no id has been stored.
		return PreferenceManager.getDefaultSharedPreferences( context ).getLong( "QUEUE_ID", 0 );
	}

	/**
	 * True when the stored queue has items.
	 */
	public static boolean shouldShowQueue( Context context ) {
		// Parses the whole stored queue on every call.
		PlayQueue queue = new PlayQueue( );
		queue.loadFromPrefs( context );
		return queue.size( ) > 0;
	}
}
