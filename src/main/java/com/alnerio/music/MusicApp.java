/*
 * Keeps the application context in a static field and tracks whether the default display is on,
 * through a DisplayListener registered when the app is created. onDisplayChanged sets mScreenOn to
 * false on STATE_OFF or STATE_DOZE_SUSPEND and, on the first change back to STATE_ON, calls
 * MobileListener.checkStickyStart. This static state is shared by all code in the process.
 */
package com.alnerio.music;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.LogApp;

public class MusicApp extends LogApp {
    /**
     * Null until onCreate runs, which is why the listener checks it.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        MusicApp.context = getApplicationContext();
        // The context is stored before the listener is registered, so display callbacks can reach
        // it.
        initDisplayListener();
    }

    public static Context getAppContext() {
        return MusicApp.context;
    }


    // screen on/off status
    static boolean mDisplayListenerRegistered = false;
    /**
     * Starts true, so a STATE_ON report before any off state does not call checkStickyStart.
     */
    static boolean mScreenOn = true;

    static DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (MusicApp.getAppContext() == null)
                Log.w("MUSICCONTROL", "MusicApp context is null");
            else {
                DisplayManager dm = (DisplayManager) MusicApp.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) {
                    if (displayId == Display.DEFAULT_DISPLAY) {
                        Display display = dm.getDisplay(displayId);
                        if (display != null) {
                            switch (display.getState()) {
                                case Display.STATE_OFF:
                                case Display.STATE_DOZE_SUSPEND:
                                    MusicApp.mScreenOn = false;
                                    break;
                                case Display.STATE_ON:
                                    // Acts only on the change from off to on; repeated ON reports
                                    // do nothing, and other states such as plain doze leave the
                                    // flag unchanged.
                                    if (!mScreenOn) {
                                        mScreenOn = true;
                                        MobileListener.checkStickyStart();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    };

    private void initDisplayListener() {
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            // With a null handler the callbacks run on the calling thread's looper, here the main
            // thread that runs onCreate.
            dm.registerDisplayListener(mDisplayListener, null);
        }
    }

}
