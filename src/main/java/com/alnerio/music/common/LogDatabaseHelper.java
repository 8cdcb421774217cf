/*
 * SQLite helper, schema version 1, for the loglines table holding time in seconds, tag, message
 * and level. insertLine adds a row and, on this helper's first insert and every 100 inserts after
 * that, calls pruneIfNeeded, which bounds the table first by age and then by count. dumpLogs turns
 * all rows into readable text. The pruning code logs only through the Log print methods, because
 * Log's database methods would insert again from inside insertLine.
 */
package com.alnerio.music.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDatabaseHelper extends SQLiteOpenHelper {
	
	Context			context;
	private int 	insertCount = 0;
	/**
	 * The number of lowest-id rows that deleteExcessRows removes in one go.
	 */
	static final int NUM_ROWS = 2500;
	/**
	 * The number of inserts between prune checks.
	 */
	static final int ACCEPT_HIGHWATERMARK = 100;
	/**
	 * The age in days of the first row that makes pruneIfNeeded delete old rows.
	 */
	static final int EXPIRY_IN_DAYS = 14;
	
	public LogDatabaseHelper( Context context, String dbName ) {
		super( context, dbName, null, 1 );
		this.context = context;
	}
	@Override
	public void onCreate( SQLiteDatabase db ) {
		String CREATE_TABLE = "CREATE TABLE " + "loglines" +
				" (" +
				LogContract.LogEntry._ID + " INTEGER PRIMARY KEY," + // Define a primary key
				"time" + " INTEGER DEFAULT 0," +
				"tag" + " TEXT," +
				"msg" + " TEXT," +
				"level" + " INTEGER DEFAULT 0 " +
				")";
		
		db.execSQL( CREATE_TABLE );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		
		
	}
	@Override
    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // Delegating to the empty onUpgrade avoids SQLiteOpenHelper's default downgrade exception
        // and leaves the table as it is.
        onUpgrade( db, oldVersion, newVersion );
    }
	
	public boolean insertLine( int level, String tag, String msg )
	{
		SQLiteDatabase db = getWritableDatabase( );
		
		ContentValues values = new ContentValues( );
		values.put( "tag", tag );
		values.put( "msg", msg );
		values.put( "level", level );
		// Stored in seconds so the value fits an int, and dumpLogs multiplies it back by 1000L.
		values.put( "time", ( int )( System.currentTimeMillis( ) / 1000 ) );
		
		// msg is the null-column hack, which lets SQLite insert a row even if every value were
		// null. The call returns -1 when the insert fails.
		long newRowId = db.insert( "loglines", "msg", values );
		
		boolean result = newRowId != -1;
		
		// Only check for pruning on the first insert and then every so many inserts
		insertCount++;
		// insertCount runs 1 (prune), then 2 to 100, then 101 (prune and reset to 1), so the
		// checks come on inserts 1, 101, 201 and so on.
		if( insertCount == 1 || insertCount > ACCEPT_HIGHWATERMARK ) {
			pruneIfNeeded( );
			if( insertCount > ACCEPT_HIGHWATERMARK )
				insertCount = 1;
		}
		
		return result;
	}
	public void pruneIfNeeded() {
		long numInserts = countRows();
		int firstEntryTime = getFirstTime();
		Log.printDebug( "MUSICCONTROL", "deleteOldRows: " + numInserts + ", " + firstEntryTime );
		// A table of 200 rows or fewer is never pruned.
		if( numInserts != -1 && numInserts > 200 ) {
			// Firstly, delete all entries too old to be interesting
			if( firstEntryTime != -1 && firstEntryTime + ( EXPIRY_IN_DAYS * 24 * 60 * 60 ) < System.currentTimeMillis() / 1000 ) {
				// Delete old data
				deleteExpiredRows();

				// Recounted so that the excess check below sees only the rows left after expiry.
				numInserts = countRows();
				Log.printDebug( "MUSICCONTROL", "deleteOldRows 2: " + numInserts);
			}
			// This check runs whether or not the expiry step ran. For example, 5,100 rows leave
			// 2,600.
			if( numInserts != -1 && numInserts > 5000 ) { // Sanity check in case our old rows delete didnt work
				deleteExcessRows();
			}
		}
	}
	/**
	 * Expiry is triggered by a first row older than 14 days, but this delete cuts at 7 days. So
	 * once triggered, every row older than 604,800 seconds goes.
	 */
	private void deleteExpiredRows() {
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = db.delete( "loglines", "time<?", new String[] { String.valueOf( ( ( int ) ( System.currentTimeMillis() / 1000 ) ) - 7 * 24 * 60 * 60 ) } );
		Log.printDebug( "MUSICCONTROL", "Deleting old log rows: " + rowsAffected );
	}
	
	private void deleteExcessRows() {
		dumpLogs( );
		
		Log.printDebug( "MUSICCONTROL", "Deleting too many rows" );
		
		SQLiteDatabase db = getWritableDatabase();
		
		try {
			// Removes the NUM_ROWS (2500) rows with the lowest _id. A failure is only printed to
			// logcat.
			db.execSQL( "DELETE FROM loglines WHERE `_id` IN (SELECT `_id` FROM loglines ORDER BY `_id` ASC LIMIT " + String.valueOf( NUM_ROWS ) + ")"  );
		} catch( SQLException e ) {
			Log.printError( "MUSICCONTROL", "Failed to delete too many rows: " + e.toString( ) );
		}
		
		dumpLogs( );
	}
	
	/**
	 * Writes one line per row as "id - dd MMM HH:mm:ss - LEVEL - tag: msg", in the order the
	 * unordered query returns them. An empty table gives an empty string.
	 */
	public String dumpLogs( ) {
		StringBuilder str = new StringBuilder( );
		SQLiteDatabase db = getReadableDatabase( );
		String projection[] = { LogContract.LogEntry._ID, "time", "level", "tag", "msg" };
        Cursor cursor = db.query( "loglines", projection, null, null, null, null, null );
        
        if( cursor != null ) {
        	if( cursor.moveToFirst( ) ) {
        		SimpleDateFormat sdf = new SimpleDateFormat( "dd MMM HH:mm:ss", Locale.getDefault( ) );
	              do {
	                 // 1000L makes the multiplication long, so turning stored seconds back into
	                 // milliseconds doesn't overflow int.
	                 str.append( cursor.getInt( 0 ) ).append( " - " ).append( sdf.format( new Date( cursor.getInt( 1 ) * 1000L ) ) ).append( " - " );
	                 
	                 int level = cursor.getInt( 2 );
		             switch( level )
		             {
		             	case android.util.Log.DEBUG:
		             		str.append( "DEBUG - " );
		             		break;
		             	case android.util.Log.ERROR:
		             		str.append( "ERROR - " );
		             		break;
		             	case android.util.Log.INFO:
		             		str.append( "INFO - " );
		             		break;
		             	case android.util.Log.WARN:
		             		str.append( "WARN - " );
		             		break;
		             	default:
		             		// An unknown level shows its number, for example "??7?? - ".
		             		str.append( "??" + level + "?? - " );
	             }
		              
		             str.append( cursor.getString( 3 ) ).append( ": " ).append( cursor.getString( 4 ) ).append("\n");
	           
		         } while (cursor.moveToNext());
        	}
        	
         	cursor.close();
        }
        
     	return str.toString( );
	}

	
	/**
	 * Returns the time of the first row the unordered query returns, or -1 for an empty table.
	 */
	public int getFirstTime( )
	{
		int result = -1;
		SQLiteDatabase db = getReadableDatabase( );
		String projection[] = { "time" };
        Cursor cursor = db.query( "loglines", projection, null, null, null, null, null );
        
        if( cursor != null ) {
        	if( cursor.moveToFirst( ) )
        		result = cursor.getInt( 0 );
        	
         	cursor.close();
        }
        
     	return result;
		
	}
	private long countRows( ) {
		SQLiteDatabase db = getReadableDatabase( );

		// queryNumEntries counts the table's rows with SELECT COUNT(*).
		return DatabaseUtils.queryNumEntries( db, "loglines" );
	}
}
