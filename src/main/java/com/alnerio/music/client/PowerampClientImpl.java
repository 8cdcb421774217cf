/*
 * Client for the player whose package is com.maxmpz.audioplayer. play sends a toggle-play command
 * intent to that package's service. updateMeta looks up album art in MediaStore, first by artist
 * and then by title, and swaps the metadata's artwork for a content URI. Both rely on the Context
 * set by attachContext, which detach clears.
 */
package com.alnerio.music.client;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.alnerio.music.Meta;
import com.alnerio.music.common.Log;

public class PowerampClientImpl implements IMusicControlClient {

	/**
	 * Set by attachContext and cleared by detach. play and updateMeta pass it on, so they need
	 * attachContext to have run first.
	 */
	Context context = null;
	
	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public String getPackageName() {
		return "com.maxmpz.audioplayer";
	}

	@Override
	public void play() {
		sendPlayCommand( context );
	}

	@Override
	public void updateMeta(Meta meta) {
		// Needs both title and artist. Artwork is cleared only when a URI is found, so on a miss
		// meta keeps what it had.
		if( meta != null && meta.title != null && meta.artist != null ) {
			Uri uri = PowerampClientImpl.findAlbumArtUri(context, meta.title, meta.artist );
			if( uri != null ) {
				meta.path = uri.toString();
				meta.artwork = null;
				Log.debug( "MUSICCONTROL", "Power amp updates meta Art URI" );
			}
		}
	}

	@Override
	public void attachContext( Context context ) {
		Log.debug( "MUSICCONTROL", "Creating poweramp client" );
		this.context = context;
	}

	@Override
	public void detach() {
		this.context = null;
		Log.debug( "MUSICCONTROL", "Destroying poweramp client" );
	}
	
	static class PowerampAPI
	{
		public final static class Commands {
			public static final int TOGGLE_PLAY = 1;
		}
	}

    public static Uri findAlbumArtUri( Context context, String title, String artist ) {
        Uri artUri = null;

        // Without permission to read storage, the MediaStore query is skipped and null is
        // returned.
        if( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED )
            return null;

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
            BaseColumns._ID, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ALBUM_ID
        };

        String artistFilter = "is_music=1 AND "+projection[ 1 ]+"=?";
        String titleFilter = "is_music=1 AND "+projection[ 3 ]+"=?";
		
        String[] filtersArray = new String[] { artistFilter, titleFilter };
        String[] filterValuesArray = new String[] { artist.trim( ), title.trim( ) };
		
        // Runs the artist filter, then the title filter. A match in the title pass overwrites one
        // from the artist pass, so the title result wins when both find a row.
        for( int i = 0; i < filtersArray.length; i++ ) {
            Cursor cursor = context.getApplicationContext( ).getContentResolver( ).query( uri, projection, filtersArray[ i ], new String[] { filterValuesArray[ i ] }, null );

            // A null cursor, or one with no rows, just moves on to the next filter.
            if( cursor == null ) continue;

            int count = cursor.getCount( );
			
            if( !cursor.moveToFirst( ) ) {
                cursor.close( );
                continue;
            }

            do {
                long id = cursor.getLong( cursor.getColumnIndexOrThrow( MediaStore.Audio.AudioColumns.ALBUM_ID ) );

                String musicArtist = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.AudioColumns.ARTIST ) );

                // With several matches, only accept the entry whose artist fits
                if( count > 1 && artist != null && !artist.contains( musicArtist ) ) {
                    // In a do-while, continue jumps to the moveToNext test, so a rejected row only
                    // advances the cursor. Matching uses contains, so a given artist "A feat. B"
                    // accepts a row whose artist is "A".
                    continue;
                }

                artUri = ContentUris.withAppendedId( Uri.parse( "content://media/external/audio/albumart" ), id );
                Log.debug( "MUSICCONTROL", i + " Found artist id " + id );
                if( artUri != null ) break;

            }  while( cursor.moveToNext( ) );

            cursor.close( );
        }

        // Null when neither pass found a usable row.
        return artUri;
    }

	public static void sendPlayCommand( Context context ) {
        Intent intent = new Intent( "com.maxmpz.audioplayer.API_COMMAND" );

        intent.setPackage( "com.maxmpz.audioplayer" );
        // setPackage makes the intent explicit for the package getPackageName reports, and cmd
        // carries the TOGGLE_PLAY constant.
        intent.putExtra( "cmd", PowerampAPI.Commands.TOGGLE_PLAY );
        context.startService( intent );
		Log.debug( "MUSICCONTROL", "Playing Poweramp!!" );
    }
}
