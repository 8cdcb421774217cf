/*
 * Contract for a player client: support check, package name, play, metadata enrichment, and
 * Context attach and detach.
 */
package com.alnerio.music.client;

import android.content.Context;

import com.alnerio.music.Meta;

public interface IMusicControlClient {
	public boolean isSupported();
	
	public String getPackageName();
	
	public void play();
	
	public void updateMeta( Meta meta );
	
	public void attachContext( Context context );
	
	public void detach();
}
