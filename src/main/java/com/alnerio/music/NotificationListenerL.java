/*
 * Keeps one wrapper for each active media session of other apps and tracks which package is the
 * current player. It forwards that player's play state, queue, queue position and metadata to
 * wearSendHelper. It also routes media keys, track selections and forced refreshes back into the
 * sessions. The wrapper list, activePackage and lastActivePackage are shared by the outer class,
 * by each wrapper's callback and by the dispatch methods. startClient must run first: it fills the
 * list and registers for session changes, and stopClient releases every wrapper and unregisters.
 */
package com.alnerio.music;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.MusicPlayState;
import com.alnerio.music.common.PlayQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * MediaSession APIs need API 21; the annotation only tells lint so and adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationListenerL extends AbstractNotificationListener {
	
	/**
	 * One wrapper per tracked session; updateControllers rebuilds it and stopClient empties it.
	 */
	ArrayList<ControllerWrapper> controllers=new ArrayList<ControllerWrapper>();  
	MediaSessionManager sessionManager;
	/**
	 * The empty string means no active player; every forwarding check compares this with equals.
	 */
	String activePackage = "";
	/**
	 * Set when the active player is cleared, so a key press with no playing or active session can
	 * still reach the previous player.
	 */
	String lastActivePackage = "";
	
	/* (non-Javadoc)
	 * @see com.alnerio.music.AbstractNotificationListener#onNotificationPosted(android.service.notification.StatusBarNotification)
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
	}
	
	/* (non-Javadoc)
	 * @see com.alnerio.music.AbstractNotificationListener#onNotificationRemoved(android.service.notification.StatusBarNotification)
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
	
	/**
	 * Runs at the end of startClient, so the stored value overwrites anything clearActivePlayer
	 * set while the first controllers were being wrapped.
	 */
	private void loadLastActivePackage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lastActivePackage = prefs.getString("last_active", "");
	}

	
	/*
	 * Setup Media Session manager
	 */
	@Override
	protected void startClient() {
		// Nothing is set up without notification access; getActiveSessions only succeeds for the
		// component of an enabled notification listener.
		if (SettingsActivity.checkNotificationPermission(this)) {
			sessionManager = (MediaSessionManager)getSystemService(Context.MEDIA_SESSION_SERVICE);
	        
	        if(sessionManager!=null){
	        	// The component must name this listener class for the session manager to hand out
	        	// other apps' sessions.
	        	ComponentName cn=new ComponentName(getPackageName(),"com.alnerio.music.NotificationListenerL");
	        	
	        	// Sessions already active are wrapped now; later changes arrive through
	        	// sessionsChangedListener.
	        	List<MediaController> mediaControllers=sessionManager.getActiveSessions(cn);
	        	updateControllers(mediaControllers);
	
	        	sessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener,cn);
	        }
	        
	        loadLastActivePackage();
		}
	}
	 
	
	
	/**
	 * Each call passes the full current list of sessions, not a delta, so updateControllers can
	 * both add and prune.
	 */
	MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener= new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
        	Log.debug("MUSICCONTROL", "onActiveSessionsChanged: " + (controllers==null ? "null" : String.valueOf(controllers.size())));
           updateControllers(controllers);
        }
    };
 
 	/*
 	 * Add Media Sessions for communication and remove stale ones
 	 */
    void updateControllers(List<MediaController> mediaControllers) {

    	// map controllers
    	Map<String, String> controllerMap = new TreeMap<String, String>();
    	// Only the first controller of each package in the list is mapped, keyed by package, with
    	// its token string from index 35 as the value; later sessions of the same package stay out
    	// of the map.
    	for(MediaController controller: mediaControllers) {
    		String packageName = controller.getPackageName();
    		if (!controllerMap.containsKey(packageName)) {
    			String token = controller.getSessionToken().toString().substring(35);
    			controllerMap.put(packageName, token);
    		}
    	}
    	
    	// Add the new one
    	for(MediaController controller:mediaControllers){
    		Log.debug("MUSICCONTROL", "AddNewControllers - checking: " + controller.getPackageName() + " - " + 
    				(controller.getSessionToken() == null ? "null" : controller.getSessionToken().toString().substring(35)) + " - " +
    				(controller.getPlaybackState() == null ? "null" : controller.getPlaybackState().getState()));
            // A wrapper with the same package and session token is kept as is, so an unchanged
            // session keeps its callback and its lastState.
            boolean blnAdd=true;
    		
            // Check if already present
    		for(ControllerWrapper wrapper:controllers){
    			if ((wrapper.getPackage().equals(controller.getPackageName())) &&
    					(wrapper.controller.getSessionToken().equals(controller.getSessionToken()))) {
    				blnAdd=false; 
    				break;
    			}
    		}
    		if (blnAdd) {
    			// A new controller is wrapped only if its package is mapped and its token suffix
    			// is among the mapped values; for example, if a package lists sessions A then B, A
    			// is mapped and B is logged as a duplicate.
    			if ((controllerMap.containsKey(controller.getPackageName())) && 
    				(controllerMap.containsValue(controller.getSessionToken().toString().substring(35)))) {
	    			Log.debug("MUSICCONTROL", "Adding session media controller: " + controller.getPackageName());
			        // Wrapping registers the callback and may at once make the package active if
			        // its session is already playing.
			        ControllerWrapper wrapper = new ControllerWrapper(controller);
			        controllers.add(wrapper);
    			} else {
    				Log.debug("MUSICCONTROL", "Ignoring duplicate controller: " + controller.getPackageName());
    			}
    		}
    	}
    	
    	//Remove any stale ones
    	for(Iterator<ControllerWrapper> iterator=controllers.iterator();iterator.hasNext();) {
    		ControllerWrapper wrapper = iterator.next();
    		// The same package-and-suffix test marks a wrapper stale, so it survives only while
    		// its session is still mapped.
    		boolean blnRemove = (!(controllerMap.containsKey(wrapper.getPackage()) && (controllerMap.containsValue(wrapper.controller.getSessionToken().toString().substring(35)))));
    		if (blnRemove) {
    			Log.debug("MUSICCONTROL", "Removing session media controller: " + wrapper.getPackage());
    			// STATE_NONE maps to STOPPED in updatePlayState, so the helper is told the player
    			// stopped, with -1 as position and update time.
    			if (activePackage.equals(wrapper.getPackage())) {
    				Log.debug("MUSICCONTROL", "Clearing active player");
    				updatePlayState(PlaybackState.STATE_NONE, -1, -1, 1f, false);
    			}
    			// release clears activePackage if it belongs to this wrapper and unregisters the
    			// callback; removing through the iterator avoids a ConcurrentModificationException
    			// inside the loop.
    			wrapper.release();
    			iterator.remove();
	    	}
	    }
	}
 /*
  * Release all controllers and stop listening for session changes
  */
 @Override
 protected void stopClient(){
    	
	 // Teardown is skipped when startClient never got a session manager; each wrapper is released
	 // before the list is emptied so every callback is unregistered.
	 if(sessionManager!=null){
		 for(ControllerWrapper wrapper:controllers){
			 wrapper.release();
		 }
		 controllers.clear();
	     sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
	 }
 }
 
 /**
  * Binds one MediaController to a callback and remembers the last playback state it reported, so
  * only the move into PLAYING makes its package active.
  */
 class ControllerWrapper {
	 public MediaController controller; 
	 /**
	  * Starting at STATE_NONE makes the first PLAYING state seen count as a transition.
	  */
	 public int lastState=PlaybackState.STATE_NONE;
	 
	 public ControllerWrapper(MediaController newController){
		 setController(newController);
	 }
	 
	 public void setController(MediaController newController) {
		 // The callback field initializer runs before the constructor body, so callback is already
		 // non-null when the constructor calls this method.
		 if ((controller!=null) && (callback!=null))
			controller.unregisterCallback(callback);
		 
		 controller=newController;
		 controller.registerCallback(callback);
		 
		 // A session already playing when wrapped takes over activePackage; with lastState still
		 // STATE_NONE, handlePlaybackState then also sends its queue and metadata.
		 if (newController.getPlaybackState()!=null) {
			 if (newController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
				 if ((activePackage == null) || (!(newController.getPackageName().equals(activePackage)))) {
					 activePackage = newController.getPackageName(); 
					 if (wearSendHelper != null)
						 wearSendHelper.setSourceApp(activePackage);
				 }
				 handlePlaybackState(newController.getPlaybackState());
			 }
		 }
	 }

     /**
      * The methods read the wrapper's current controller field, so after setController they report
      * for the new session.
      */
     MediaController.Callback callback= new MediaController.Callback() {
         @Override
         public void onSessionDestroyed() {
             super.onSessionDestroyed();
             Log.debug("MUSICCONTROL", "onSessionDestroyed: " + controller.getPackageName());
         }

         @Override
         public void onPlaybackStateChanged(PlaybackState state) {
             Log.debug("MUSICCONTROL", "onPlaybackStateChanged: " + controller.getPackageName() + " = " + (state==null ? "null" : state.getState()) + " - " + (state==null ? "null" : state.getActiveQueueItemId()));
             Log.debug("MUSICCONTROL", "onPlaybackStateChanged 2: " + (state==null ? "null" : state.getLastPositionUpdateTime()) + " - " + (state==null ? "null" : state.getPosition()) + " - " + (state==null ? "null" : state.getPlaybackSpeed()));
             
             // A null state drops the active role without sending any play state to the helper.
             if (state == null) {
            	 lastState = PlaybackState.STATE_NONE;
            	 clearActivePlayer();
            	 
             } else {
            	 handlePlaybackState(state);
            	 super.onPlaybackStateChanged(state);
             }
         }

         @Override
         public void onMetadataChanged(MediaMetadata metadata) {
        	 Log.debug("MUSICCONTROL", "onMetadataChanged: " + controller.getPackageName() + ", active: " + activePackage);
             // Metadata from sessions other than the active one is dropped; the active one's is
             // sent unforced.
             if (activePackage.equals(controller.getPackageName())) {
	        	 updateMetadata(controller, metadata, false);
             }
        	 super.onMetadataChanged(metadata);
         }

         @Override
         public void onQueueTitleChanged(CharSequence title) {
             super.onQueueTitleChanged(title);
             if(title!=null)
             	Log.debug("MUSICCONTROL", "onQueueTitleChanged: " + title);
         }

         @Override
         public void onQueueChanged(List<MediaSession.QueueItem> queue) {
             super.onQueueChanged(queue);
             Log.debug("MUSICCONTROL", "onQueueChanged: " + controller.getPackageName() + ": " + (queue == null ? "null" : String.valueOf(queue.size())));
             // Queues are forwarded only for the active package, and a null queue is not
             // forwarded.
             if (queue != null && (activePackage.equals(controller.getPackageName()))) {
            	 updateQueue(controller, queue, false);
             }
         }
     };
     
     /**
      * Only the wrapper whose package is active can clear it; that package becomes
      * lastActivePackage for later key dispatch, and the helper's source app is set to the empty
      * string.
      */
     private void clearActivePlayer() {
    	 if (activePackage.equals(controller.getPackageName())) {
    		 lastActivePackage = activePackage;
	         activePackage = "";
    		 if (wearSendHelper != null)
	        	 wearSendHelper.setSourceApp(activePackage);
	     }
    	 
     }
     
    private void handlePlaybackState(PlaybackState state) {
		if (state != null) {
			// Only the edge into PLAYING activates; for example, lastState PAUSED then PLAYING
			// activates, while PLAYING then PLAYING (a position update) does not resend queue and
			// metadata.
			boolean blnActivatePlayer =  (lastState != PlaybackState.STATE_PLAYING && state.getState() == PlaybackState.STATE_PLAYING);
			// Set as active and send its queue and metadata
			if (blnActivatePlayer) {
				activePackage = controller.getPackageName();
				if(wearSendHelper != null)
					wearSendHelper.setSourceApp(activePackage);
				// Null arguments make updateQueue and updateMetadata read from the controller;
				// only the metadata is forced.
				updateQueue(controller, null, false);
				updateMetadata(controller, null, true);
			}
			// State and position go out only for the active package, so a background player cannot
			// overwrite what the helper shows.
			if (activePackage.equals(controller.getPackageName())) {
				updatePlayState(state.getState(), state.getLastPositionUpdateTime(), state.getPosition(), state.getPlaybackSpeed(), false);
				updatePosition(state.getActiveQueueItemId(), false);
		    }
			// Clearing comes after the state was sent, so a stopped or error state still reaches
			// the helper while the package is active.
			if ((state.getState() == PlaybackState.STATE_NONE) || (state.getState() == PlaybackState.STATE_STOPPED) || (state.getState() == PlaybackState.STATE_ERROR)) {
				clearActivePlayer();
			}
			// Stored last so the next call compares against this state.
			lastState = state.getState();
    	}
     }
     
     /**
      * Clears the active role if this wrapper holds it, then detaches the callback; the wrapper is
      * not used after this.
      */
     public void release(){
    	 clearActivePlayer();
    	 if((controller!=null) && (callback!=null))
    		 controller.unregisterCallback(callback);
     }
     
     public String getPackage(){
    	 // Null when no controller is set; callers call equals on the result directly.
    	 return (controller != null ? controller.getPackageName(): null);
     }
 }
 
  /*
   * (non-Javadoc)
   * @see com.alnerio.music.AbstractNotificationListener#handleControl(int, java.lang.String)
   */
  @Override
  public boolean handleControl(int keyCode, String targetPackage) {
	  // A null targetPackage lets dispatchMediaKey pick the session itself.
	  return dispatchMediaKey(keyCode, targetPackage);
  }
  
	 /*
	  * Checks for possible targets to send keycode
	  * keyCode: The key code of the event.
	  * targetPackage: The package name to send to - if null then select 
	  */
	  public boolean dispatchMediaKey(int keyCode, String targetPackage) {
		  // Without a target the session is picked in this order: the first one reporting PLAYING,
		  // then the one of activePackage, then the one of lastActivePackage; each pass stops at
		  // its first match.
		  ControllerWrapper c = null;
		  if (targetPackage == null) {
			  // dispatch to active if nothing specified
			  c = null;
			  for (ControllerWrapper wr : controllers) {
				  if (c == null && wr.controller.getPlaybackState() != null && wr.controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
					  	Log.debug("MUSICCONTROL", "Dispatching to one that is playing: " + wr.getPackage());
					  	c = wr; break;
				  }
			  }
			  if (c == null) {
				  for (ControllerWrapper wr : controllers) {
					  // if none playing, but active package available
					  if (c == null && wr.controller.getPackageName().equals(activePackage)) {
						  Log.debug("MUSICCONTROL", "Dispatching to one that is the active player: " + wr.getPackage());
						  c = wr; break;
					  }
				  }
			  }
			  if (c == null) {
				  for (ControllerWrapper wr : controllers) {
					  // if none playing OR no active package
					  if (c == null && wr.controller.getPackageName().equals(lastActivePackage)) {
						  Log.debug("MUSICCONTROL", "Dispatching to one that is the last active player: " + wr.getPackage());
						  c = wr; break;
					  }
				  }
			  }
			  // The result is that of the key-down event, as dispatchKeyEvent returns it.
			  if (c != null) {
				  return dispatchKeyEvent(c.controller, keyCode);
			  }
			  // When no session matches, only PLAY and PLAY_PAUSE try to start the player's app,
			  // preferring activePackage over lastActivePackage.
			  if (c == null && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
				  // if play then start last active and dispatch
				  String targetPlayer = (TextUtils.isEmpty(activePackage) ? lastActivePackage : activePackage);
				  // Start it, and then dispatch
				  if (!TextUtils.isEmpty(targetPlayer)) {
					  Log.debug("MUSICCONTROL", "Going to dispatch key to last active player after starting it: " + targetPlayer);
					  // If launchPackage returns false, the method returns true without sending
					  // any key.
					  if (PlayInActivity.launchPackage(getApplicationContext(), targetPlayer)) {
						  // allow five seconds to start and find another controller
						  int sec = 0;
						  // Polls up to five times, a second apart (sec is 0 to 4 when the test
						  // passes), looking in controllers as updated by sessionsChangedListener;
						  // after five misses, about five seconds, control falls through to return
						  // false. The calling thread blocks for the whole wait.
						  while (sec++ < 5) {
							  for (ControllerWrapper wr : controllers) {
								  if (c == null && wr.controller.getPackageName().equals(targetPlayer)) {
									  Log.debug("MUSICCONTROL", "Dispatching to started last active player: " + wr.getPackage());
									  c = wr; break;
								  }
							  }
							  if ( c == null) {
								  try {
									  Thread.sleep(1000);
								  } catch (InterruptedException e) {
									  e.printStackTrace();
								  }
							  } else {
								  // Wait - to allow player to start playing
								  try {
									  // After the session appears it waits three more seconds,
									  // then sends PLAY instead of the original key, so a
									  // PLAY_PAUSE press cannot toggle the just-started player
									  // into pause.
									  Thread.sleep(3000);
								  } catch (InterruptedException e) {
									  e.printStackTrace();
								  }
								  return dispatchKeyEvent(c.controller, KeyEvent.KEYCODE_MEDIA_PLAY);
							  }	
						  }
					  } else {
						  Log.debug("MUSICCONTROL", "Not required to play afterwards");
						  return true;
					  }
				  }
			  }
		  } else {
			  // With a target, only the first wrapper of that package is used.
			  c = findController(targetPackage);
			  if (c != null) {
				  // only PLAY is dispatched, and only when not already playing
				  if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && (c.controller.getPlaybackState() == null || c.controller.getPlaybackState().getState() != PlaybackState.STATE_PLAYING)) {
					  Log.debug("MUSICCONTROL", "Dispatching to " + c.controller.getPackageName());
					  return dispatchKeyEvent(c.controller, keyCode);
				  } else {
					  Log.debug("MUSICCONTROL", "Not dispatching PLAY because already playing: " + c.controller.getPackageName());
					  return true;
				  }
			  } else {
				  Log.warn("MUSICCONTROL", "No MediaController found with package: " + targetPackage);
				  // When no session exists but the helper reports the package as its active app,
				  // the helper's client is asked to play; the method still returns false
				  // afterwards.
				  if ((wearSendHelper != null) && (wearSendHelper.isActiveApp(targetPackage))) {
					  wearSendHelper.musicClient.play();
				  }
			  }
		  }
		  
		  Log.warn("MUSICCONTROL", "Not dispatching to MediaController");
		  return false;
	  }
	  
	  private boolean dispatchKeyEvent(MediaController controller, int keyCode) {
		  // A media button needs a down and an up event; only the down result is returned, and a
		  // failure of either is logged.
		  boolean first=controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keyCode));
		  boolean second=controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,keyCode));
		  if (!(first && second))
			  Log.warn("MUSICCONTROL", "Failed to dispatchKey on L: " + (first ? "first" : "!first") + ", " + (second ? "second" : "!second"));
		  return first;
	  }
	  
	  /**
	   * Returns the first wrapper whose package equals targetPackage, or null.
	   */
	  private ControllerWrapper findController(String targetPackage) {
		  for (ControllerWrapper wr : controllers) {
			  if (wr.getPackage().equals(targetPackage))
				  return wr;
		  }
		  return null;
	  }
	  
  	void addMetadataKey(MediaMetadata meta, List<String> metaList, String key) {
  		String text = getMetadataText(meta, key);
  		// Empty or null texts and texts already listed are skipped, so call order sets priority;
  		// for example, "Song" under both DISPLAY_TITLE and TITLE is added once.
  		if ((!TextUtils.isEmpty(text)) && (!metaList.contains(text))) {
  			Log.debug("MUSICCONTROL", "Found key: " + key + ": " + text);
  			metaList.add(text);
  		}
  	}
  	
  	/*
  	 * Resolves Metadata into cleaned strings
  	 */
	String getMetadataText(MediaMetadata meta, String key) {
		// Returns the trimmed text, or null when the key is missing or its text is null.
		if (meta.containsKey(key)) {
			CharSequence ch = meta.getText(key);
			if (ch != null) {
				String s = ch.toString();
				if (s != null)
					return s.trim();
			}
		}
		return null;
	}

  	//getLastPositionUpdateTime 	Get the elapsed real time at which position was last updated.
  	//getPosition	Get the position of the item that is currently playing.
  	//getPlaybackSpeed	Get the current speed at which the playback is occurring.
	private void updatePlayState(int state, long lastUpdateTime, long position,float speed, boolean blnForce) {
		MusicPlayState playState = new MusicPlayState(getApplicationContext());
		// MAX means nothing to send: buffering, connecting, seeking and skipping states leave it,
		// so the helper keeps the last stable state.
		playState.state = MusicPlayState.PlayState.MAX;  // ignore
		switch (state) {
			case PlaybackState.STATE_BUFFERING:  //6
				break;
			case PlaybackState.STATE_CONNECTING:  //8
				break;
			case PlaybackState.STATE_ERROR:  //7
			case PlaybackState.STATE_NONE:  //0
				playState.state=MusicPlayState.PlayState.STOPPED;
				break;
			case PlaybackState.STATE_FAST_FORWARDING:  //4
				break;
			case PlaybackState.STATE_PAUSED:  //2
				playState.state=MusicPlayState.PlayState.PAUSED;
				break;
			case PlaybackState.STATE_PLAYING: //3
				playState.state=MusicPlayState.PlayState.PLAYING;
				break;
			case PlaybackState.STATE_REWINDING:  //5
				break;
			case PlaybackState.STATE_SKIPPING_TO_NEXT:  //10
				break;
			case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:  //9
				break;
			case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:  //11
				break;
			case PlaybackState.STATE_STOPPED:  //1
				playState.state=MusicPlayState.PlayState.STOPPED;
				break;
		}
		// The position, in milliseconds, is narrowed to int, so values above Integer.MAX_VALUE
		// wrap.
		playState.position = (int) position;
		playState.speed = speed;
		playState.setStartTime(lastUpdateTime);
		// Only PLAYING, PAUSED and STOPPED (from STOPPED, NONE or ERROR) reach the helper.
		if (!playState.state.equals(MusicPlayState.PlayState.MAX) && wearSendHelper != null) {
			wearSendHelper.updateState(playState, blnForce);
		}
	}
  	
	private void updateQueue(MediaController controller, List<MediaSession.QueueItem> items, boolean blnForce) {
    	// Null items make it read the controller's own queue; a null queue still sends an empty
    	// PlayQueue named after the package.
    	List<MediaSession.QueueItem> queue = (items == null ? controller.getQueue() : items);
    	PlayQueue playQueue = new PlayQueue(controller.getPackageName());
    	
    	if (queue!=null) {
    		for (MediaSession.QueueItem item: queue) {
    			// Items without a description are skipped; the rest keep their queue ids, which
    			// updateTrack later passes back.
    			if (item.getDescription()!=null) {
    				playQueue.addItem(item.getQueueId(), 
    					item.getDescription().getTitle(), 
    					item.getDescription().getSubtitle());
    			}
    		}
    	}
		if (wearSendHelper != null) {
			wearSendHelper.updateQueue(playQueue, blnForce);
		}
    }

  	private void updatePosition(long positionId, boolean blnForce) {
  		// -1, the PlaybackState.UNKNOWN_ID value for no active item, is sent as 0; for example, -1
  		// becomes 0 and 7 stays 7.
  		long queueId = (positionId == -1 ? 0 : positionId);
		if (wearSendHelper != null) {
			wearSendHelper.updateQueueId(queueId, blnForce);
		}
  	}
  	
    private void updateMetadata(MediaController controller, MediaMetadata meta, boolean blnForce) {

    	// fall back to the controller's current metadata
    	if (meta == null) 
    		meta = controller.getMetadata();
    	
    	String  imageUri = null;
    	Bitmap cover = null;
    	long duration = -1;
    	
    	List<String> metaList = new ArrayList<String>(); 
    	// With no metadata from the callback or the controller, the app's name is the only text
    	// sent.
    	if (meta == null) {
    		Log.warn("MUSICCONTROL", "Meta is null for " + controller.getPackageName());
            // last attempt is to add the application name
            metaList.add(getAppName(controller.getPackageName()));
    	} else {
	    	// Fill metaList with options
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
           // The calls run in priority order: display title, title, display subtitle, album
           // artist, artist, author, album, description, composer, writer.
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_TITLE);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_ARTIST);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_AUTHOR);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_ALBUM);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_COMPOSER);
           addMetadataKey(meta, metaList, MediaMetadata.METADATA_KEY_WRITER);
    		
	    	//Get artwork
	    	 imageUri = meta.getString(MediaMetadata.METADATA_KEY_ART_URI);
	    	 // Artwork order: art URI, then album art URI; bitmaps are read only when neither URI
	    	 // exists, trying art, album art, then display icon.
	    	 if (imageUri == null) {
			    imageUri = meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
		     }
	    	 if (imageUri==null) {
	    		 cover = meta.getBitmap(MediaMetadata.METADATA_KEY_ART);
	    		 if (cover==null)
	    			 	cover = meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
	    		 if (cover==null)
	    			 	cover = meta.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
	    	 }
	    	 // MediaMetadata.getLong returns 0 for a missing key, so an unknown duration goes out
	    	 // as 0 rather than the -1 used when metadata is null.
	    	 duration = meta.getLong(MediaMetadata.METADATA_KEY_DURATION);
	    	 Log.debug("MUSICCONTROL", "meta: "+MediaMetadata.METADATA_KEY_DURATION+": "+(duration));
    	} 
    	
		Meta m = new Meta(metaList, imageUri, cover, duration);
		
		//Fill in extended data if required
		if (meta != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FIELD_SS_SHOW_EXTENDED_INFO", true)) {
			m.writer = getMetadataText(meta, MediaMetadata.METADATA_KEY_WRITER);
			m.author = getMetadataText(meta, MediaMetadata.METADATA_KEY_AUTHOR);
			m.composer = getMetadataText(meta, MediaMetadata.METADATA_KEY_COMPOSER);
			m.genre = getMetadataText(meta, MediaMetadata.METADATA_KEY_GENRE);
			// A missing year reads as 0 and is sent as an empty string.
			m.year = meta.getLong(MediaMetadata.METADATA_KEY_YEAR) == 0 ? "" : String.valueOf(meta.getLong(MediaMetadata.METADATA_KEY_YEAR));
			m.album = getMetadataText(meta, MediaMetadata.METADATA_KEY_ALBUM);
			m.trackArtist = getMetadataText(meta, MediaMetadata.METADATA_KEY_ARTIST);
		}
		
		Log.debug("MUSICCONTROL","MetaData update: "+  m.artist + ", " +m.title + ", artUri=" + imageUri + ", coverArt=" + (cover == null ? "null" : "OK") + ", " + m.getImageHash());

		if (wearSendHelper != null)
			wearSendHelper.updateMeta(m, blnForce);

		//Set RCUsed flag
		WearSendService.setBooleanPref(getApplicationContext(), "RCUSED", true);
	}
 
   @Override
   public void updateTrack(String targetPackage, long track) {
	   ControllerWrapper c = null;
	   if (targetPackage != null) {
		   c = findController(targetPackage);
	   }
	   if (c != null) {
		   // The track value is used as a session queue id, as sent in PlayQueue from getQueueId.
		   c.controller.getTransportControls().skipToQueueItem(track);
		   Log.debug("MUSICCONTROL", "Played queue id: " + track);
	   } else {
		   Log.warn("MUSICCONTROL", "Failed to find controller: " + targetPackage);
	   }
   }
   
   @Override
   public void updateRating(RatingCompat rating) {
	   Log.debug("MUSICCONTROL", "Set Rating in L");
	   // When a helper exists, the rating is passed to it.
	   if (wearSendHelper != null) {
		   wearSendHelper.handleRating(rating);
	   } else if (activePackage != null && controllers != null) {
		   for(ControllerWrapper c :controllers) {
			   if (c.getPackage().equals(activePackage)) {
				   break;
			   }
		   }
	   } else {
		   Log.debug("MUSICCONTROL", "No active player");
	   }
   }
   
   @Override
   public void updateWatch() {
	   // Forces a full resend for the first wrapper of the active package: queue and metadata,
	   // then after two seconds the position and play state; with activePackage empty no wrapper
	   // matches and nothing is sent.
	   if(activePackage != null && controllers != null) {
		   for(ControllerWrapper c :controllers) {
			   if (c.getPackage().equals(activePackage)) {
				   updateQueue(c.controller, null, true);
		    	   updateMetadata(c.controller, null, true);
		    	   // Wait before sending position and play state
		    	   try {
	    				// The pause blocks the calling thread for two seconds.
	    				Thread.sleep(2000);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
		    	   
	    		   updatePosition((c.controller.getPlaybackState() == null ? 0 : c.controller.getPlaybackState().getActiveQueueItemId()), true);
	    		   // A null playback state is sent as a forced null state.
	    		   if (c.controller.getPlaybackState() == null) {
	    			   if (wearSendHelper != null) 
	    				   wearSendHelper.updateState(null, true);
	    		   } else {
					    updatePlayState(c.controller.getPlaybackState().getState(), 
					    		c.controller.getPlaybackState().getLastPositionUpdateTime(), 
					    		c.controller.getPlaybackState().getPosition(), 
					    		c.controller.getPlaybackState().getPlaybackSpeed(), 
					    		true);
				    }
				    break;
			   }
		   }
	   } else {
		   Log.debug("MUSICCONTROL", "No active player in updateWatch");
	   }
   }
 }
