package com.alnerio.music.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player items plus their owning package, exchanged with the watch as JSON.
 */
public class PlayQueue {
	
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
	 * Only items with a title are written, and STIT is left out when empty. A JSON error still
	 * returns whatever was built.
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
	 * Takes JSON with PCK and one ID and appends one item. On bad JSON no item is added, though
	 * PCK may already be set.
	 */
	public void addFromJson(String packageName )
	{
		JSONObject json;
		try {
			json = new JSONObject( packageName );
			this.packageName = json.getString( "PCK" );
			long id = json.getLong("ID");
			items.add( new PlayQueueItem( id ) );
		} catch ( JSONException e ) {
			Log.error( "MUSICCONROL", "Failed to parse json queue from mob: " + e.toString( ) );

		}
	}

	/**
	 * Throws on an empty queue, so check size first.
	 */
	public long getFirstId() {
		return items.get( 0 ).id;
	}
	
	public void addItem( long metaId, CharSequence title, CharSequence subtitle )
	{ this.items.add( new PlayQueueItem( metaId, title, subtitle ) ); }
}
