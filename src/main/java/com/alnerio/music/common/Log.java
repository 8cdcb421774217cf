/*
 * Process-wide logger that sends each line to logcat and, once initialize has supplied a
 * LogDatabaseHelper, also to a SQLite log table. The level methods and their one-letter aliases
 * all lead into logToDatabase. That method always ends by printing to logcat, and adds a database
 * row only when a helper exists and the insert works. The print methods bypass the database, so
 * the helper and the failure paths can log without re-entering it. getDatabaseBytes hands out the
 * whole database file, and logUncaught records a crash's thread and stack trace.
 */
package com.alnerio.music.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

public class Log {
	/**
	 * Null until initialize runs, and every database path checks it and falls back to logcat.
	 */
	LogDatabaseHelper dbHelper = null;
	
	private static Log instance = null;
	
	private Log() {
		
	}
	
	/**
	 * Created lazily on first use, and all static methods share this one instance.
	 */
	public static Log getInstance() {
		if( instance == null ) {
			instance = new Log();
		}
		
		return instance;
	}
	
	/**
	 * Calling this again replaces the helper with a new one for the same file name.
	 */
	public static void initialize( Context context ) {
		// Only creates the helper; the DB itself is created by the DB helper
		getInstance().dbHelper = new LogDatabaseHelper( context, "log.db" );
	}
	
	public static void debug( String tag, String message )
	{
		logToDatabase( android.util.Log.DEBUG, tag, message );
	}
	
	public static void error( String tag, String message )
	{
		logToDatabase( android.util.Log.ERROR, tag, message );
	}
	
	public static void info( String tag, String message )
	{
		logToDatabase( android.util.Log.INFO, tag, message );
	}
	
	public static void warn( String tag, String message )
	{
		logToDatabase( android.util.Log.WARN, tag, message );
	}
	
	/**
	 * The watch files' names for the same four levels.
	 */
	public static void d( String tag, String message )
	{
		debug( tag, message );
	}
	
	public static void e( String tag, String message )
	{
		error( tag, message );
	}
	
	public static void i( String tag, String message )
	{
		info( tag, message );
	}
	
	public static void w( String tag, String message )
	{
		warn( tag, message );
	}
	
	/**
	 * The log database file itself, so that the phone can open it with LogDatabaseHelper. Null
	 * before initialize or when the file can't be read.
	 */
	public static byte[] getDatabaseBytes( )
	{
		Log instance = getInstance( );
		
		if( instance.dbHelper == null )
			return null;
		
		try {
			// getReadableDatabase opens the database, creating it if needed, so its file exists
			// before the bytes are read.
			return Files.readAllBytes( new File( instance.dbHelper.getReadableDatabase( ).getPath( ) ).toPath( ) );
		} catch ( IOException e ) {
			printError( "MUSICCONTROL", "Failed to read log DB: " + e.toString( ) );
			return null;
		}
	}
	
	public static void printDebug( String tag, String message )
	{
		android.util.Log.d( tag, message );
	}
	
	public static void printError( String tag, String message )
	{
		android.util.Log.e( tag, message );
	}
	
	public static void printInfo( String tag, String message )
	{
		android.util.Log.i( tag, message );
	}
	
	public static void printWarn( String tag, String message )
	{
		android.util.Log.w( tag, message );
	}
	
	/**
	 * Every branch ends in dispatchToLogcat, so logcat gets the line whatever happens to the
	 * database. Failures are noted with printError, which can't loop back here, and exceptions
	 * from the database are caught so logging never throws to the caller.
	 */
	private static void logToDatabase( int severity, String tag, String message ) {
		Log instance = getInstance( );
		
		if( instance.dbHelper == null ) {
			printError( tag, "Failed to find DB helper" );
			dispatchToLogcat( severity, tag, message );
		} else {
			try {
				if( instance.dbHelper.insertLine( severity, tag, message ) == false) {
					printError( tag, "Failed to store line in DB" );
					dispatchToLogcat( severity, tag, message );
				} else {
					dispatchToLogcat( severity, tag, message );
				}
			} catch ( Exception e ) {
				printError( tag, "Failed to store line in DB: " + e.toString( ) );
				dispatchToLogcat( severity, tag, message );
			}
		}
	}
	
	private static void dispatchToLogcat( int severity, String tag, String message ) {
		// Levels other than these four, such as android.util.Log.VERBOSE, print as info followed
		// by an error marker.
		switch( severity ) {
		case android.util.Log.DEBUG:
			printDebug( tag, message );
			break;
		case android.util.Log.ERROR:
			printError( tag, message );
			break;
		case android.util.Log.INFO:
			printInfo( tag, message );
			break;
		case android.util.Log.WARN:
			printWarn( tag, message );
			break;
		default:
			printInfo( tag, message );
			printError( tag, "Unknown level!!!!!!!!!!" );
			break;
		}	
	}
	
	/**
	 * The thread and the full trace go through error and so reach the database, while the
	 * exception's one-line summary goes to logcat only.
	 */
	public static void logUncaught( Thread t, Throwable e ) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        
		error( "EXCEPTION", t.toString( ) );
		printError( "MUSICCONTROL", e.toString( ) );
		error( "EXCEPTION", sw.toString( ) );
	}
}
