/*
 * LogEntry gives the log table its _ID column name through BaseColumns.
 */
package com.alnerio.music.common;

import android.provider.BaseColumns;

public final class LogContract {
	public LogContract( ) { }
	
	public static abstract class LogEntry implements BaseColumns {
	}
}
