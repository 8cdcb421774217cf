/*
 * Caches a music track's title, subtitle, playing flag and background art, all fed by broadcasts,
 * and tells a caller-supplied Handler when any of that changes. create stores the context and
 * handler, registers the receiver and loads the bundled icon; destroy unregisters it and drops
 * both references. Broadcasts pass their extras to rxUpdateMeta, which may post MSG_UPDATE_FACE.
 * The handler's owner then reads the values through the getters and getArt.
 */
package com.alnerio.music.face;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.alnerio.music.R;
import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;

import java.io.File;

public class FaceHelper {
	static final public String TAG = "MUSICCONTROL_FACE";

	/**
	 * What the handler receives on a change. Senders remove any queued copy first, so at most one
	 * is pending at a time.
	 */
	public static final int  MSG_UPDATE_FACE  = 100;
	

	 
	Handler mHandler;
	MyReceiver mReceiver;
	Context mContext; 
	
	Bitmap mBackgroundScaledBitmap = null;
	Bitmap mBackgroundBitmap = null;
	String mTitle = "";
	String mSubTitle = "";
	boolean mImageOk = false;


	boolean mIsPlaying = false;

	
	public void create(Context context, Handler handler) {

		mHandler = handler;
		mContext = context;
		
		initReceiver();
		
		// updateArt dereferences mContext, so create must be given a non-null context.
		updateArt();
	}

	public void destroy() {

		// unregister from broadcasts
		if (mReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		mReceiver = null;
	
		// Drops any queued notification so the handler is not told of changes after teardown.
		if (mHandler != null)
			mHandler.removeMessages(MSG_UPDATE_FACE);
		mHandler = null;
		mContext = null;
	}


	void initReceiver() {
		
		if (mReceiver == null)
			mReceiver = new MyReceiver();
		
		if (mReceiver != null && mContext != null) {
			IntentFilter filter = new IntentFilter("com.alnerio.music.MusicMain.UPDATE_META");
			mContext.registerReceiver(mReceiver, filter);
			
		}
	}

	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.alnerio.music.MusicMain.UPDATE_META")) {

				rxUpdateMeta(intent.getExtras());
			}
			else if (intent.getAction().contains("UPDATE_SETTINGS")) {
				rxUpdateSettings();
			}
		} 
	}

	
	private void rxUpdateSettings() {
		
	}

	private void rxUpdateMeta(Bundle extras) {

		String text;
		boolean imageOk;
		boolean update = false;
		
		// Only keys present in the bundle are applied; absent ones keep their old values. Null
		// strings become "" so the equals checks stay valid.
		if (extras.containsKey("TITLE")) {
			text = extras.getString("TITLE", "");
			if (text == null) text = "";

			if (!text.equals(mTitle)) {
				update = true;
				mTitle = text;
			}
		}
		if (extras.containsKey("SUBTITLE")) {
			text = extras.getString("SUBTITLE", "");
			if (text == null) text = "";

			if (!text.equals(mSubTitle)) {
				update = true;
				mSubTitle = text;
			}
		}
		if (extras.containsKey("PLAY_STATE")) {
			int stateOrdinal = extras.getInt("PLAY_STATE", -1);

			MusicPlayState.PlayState playState = MusicPlayState.PlayState.UNKNOWN;
			// Out-of-range ordinals fall back to UNKNOWN. For example, the -1 default or any value
			// at or above MAX's ordinal maps to UNKNOWN, which counts as not playing.
			if (stateOrdinal >= 0 && stateOrdinal < MusicPlayState.PlayState.MAX.ordinal())
				playState = MusicPlayState.PlayState.values()[stateOrdinal];

			boolean nowPlaying = false;
			if (playState.equals(MusicPlayState.PlayState.PLAYING))
				nowPlaying = true;

			if (nowPlaying != mIsPlaying) {
				update = true;
				mIsPlaying = nowPlaying;
			}
		}
		if (extras.containsKey("IMAGE_OK")) {
			imageOk = extras.getBoolean("IMAGE_OK", false);

			if (imageOk != mImageOk) {
				update = true;
				mImageOk = imageOk;
			}
			// The art is reloaded whenever IMAGE_OK is present, even if the flag is unchanged.
			// Clearing the scaled copy makes getArt rescale it. If no art file exists, the bundled
			// icon is used; if decoding fails, the bitmap stays null.
			if (mContext != null) {
				mBackgroundBitmap = null;
				mBackgroundScaledBitmap = null;
				
				File artFile = new File(mContext.getFilesDir(), "art.png");
				if (artFile.exists())
				{
					try {
						mBackgroundBitmap = BitmapFactory.decodeFile(artFile.getPath());
						mBackgroundScaledBitmap = null;
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "Can't decode file for art: " + e.toString());
					} catch (Exception e) {
						Log.e(TAG, "Can't decode file for art: " + e.toString());
					}
				}
				else {
					mBackgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.musicicon);
				}
					
			}
		}



		// The handler is notified only when a title, subtitle, playing or image flag actually
		// changed.
		if (update) {
			Log.d(TAG, "rxUpdateMeta update");

			if (mHandler != null) {
				Log.d(TAG, "rxUpdateMeta update sending message");
				mHandler.removeMessages(MSG_UPDATE_FACE);
				mHandler.sendEmptyMessage(MSG_UPDATE_FACE);
			}
		} else {
			Log.d(TAG, "rxUpdateMeta ignoring update");
		}
	}
	
	
	private void updateArt() {

		mBackgroundScaledBitmap = null;
		mBackgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.musicicon);

	}

	public String getTitle() {
		return mTitle;
	}
	public String getSubTitle() {
		return mSubTitle;
	}
	public boolean isPlaying() {
		return mIsPlaying;
	}
	
	/**
	 * Returns null while no base bitmap is loaded. The scaled copy is cached and shared, and it is
	 * rebuilt only when the size differs. For example, two 100x100 calls scale once, and a later
	 * 200x100 call rescales.
	 */
	public Bitmap getArt( int width, int height) {
		
		Bitmap bitmap = null;
		
		if (mBackgroundBitmap == null)
		{
			bitmap = null;
		}
		else {
			if (mBackgroundScaledBitmap == null || 
					 mBackgroundScaledBitmap.getWidth() != width || 
					 mBackgroundScaledBitmap.getHeight() != height)
			{
				mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
			}

			bitmap = mBackgroundScaledBitmap;
			
		}
		
		return bitmap;
	}
}
