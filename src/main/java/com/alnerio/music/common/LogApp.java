/*
 * Initializes Log at process start and chains a crash handler that logs each uncaught exception,
 * then hands it to the handler installed before.
 */
package com.alnerio.music.common;

import android.app.Application;

public class LogApp extends Application {
	
	Thread.UncaughtExceptionHandler		defaultHandler;
	
	@Override
	public void onCreate() {
		super.onCreate( );
		
		android.util.Log.d( "MUSICCONTROL", "App started" );
		
		// Runs before the handler is set, so crash logging can reach the database.
		Log.initialize( getApplicationContext( ) );

		defaultHandler = Thread.getDefaultUncaughtExceptionHandler( );
		
		Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler( ) {
			
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{ handleUncaught( t, e ); }
		} );
	}
	
	private void handleUncaught( Thread t, Throwable e ) {
		Log.logUncaught( t, e );
		
		// Chaining keeps whatever the earlier handler does with the crash.
		if( defaultHandler != null )
			defaultHandler.uncaughtException( t, e );
	}
}
