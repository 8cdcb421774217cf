/*
 * A notification listener service that runs its client on a background thread with its own Looper.
 * onCreate starts that thread. The thread registers a receiver for UPDATE_META broadcasts on that
 * looper, creates a WearSendHelper, calls the subclass's startClient and then loops. onDestroy
 * ends the loop, waits briefly for the thread to release the helper and call stopClient, then
 * unregisters the receiver. Binding with the BIND_RC_CONTROL_SERVICE action returns a local binder
 * that hands out this instance. Subclasses supply the watch, rating and track updates and the
 * client start and stop.
 */
package com.alnerio.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.support.v4.media.RatingCompat;

import com.alnerio.music.common.Log;

public abstract class AbstractNotificationListener extends NotificationListenerService implements IClientControl {
    /**
     * Static, so every instance of the class shares it; it stays null until the helper thread is
     * about to loop.
     */
    private static Looper looper = null;
    private IBinder binder = new RCBinder();
    WearSendHelper wearSendHelper = null;
    /**
     * Volatile because onDestroy writes it on the main thread while the helper thread reads it.
     */
    volatile boolean destroyed = false;
    public abstract void updateWatch();

    public abstract void updateRating(RatingCompat rating);

    public abstract void updateTrack(String packageName, long track);

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder1;
        // Any other action, including the system's own listener bind, goes to the superclass, so
        // notification delivery keeps its normal binder.
        if (intent.getAction().equals("com.alnerio.music.NotificationListener.BIND_RC_CONTROL_SERVICE")) {
            Log.debug("MUSICCONTROL", "AbstractNotificationListener on Bind");
            binder1 = binder;
        } else {
            binder1 = super.onBind(intent);
        }
        return binder1;
    }

    class MetaReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matches any action containing UPDATE_META, though the registered filter admits
                // only one action.
                if( intent.getAction().contains("UPDATE_META") )
                {
                    Log.debug( "MUSICCONTROL", "About to updateWatch with meta and state");
                    AbstractNotificationListener.this.updateWatch();
                }
            }
        }
    MetaReceiver metaReceiver;

Thread thread;
    // Runs the client on its own looper thread until onDestroy quits the looper
    Runnable helperRunnable = new Runnable() {
        public void run() {
            // Skips all setup when onDestroy ran before this thread got scheduled.
            if( destroyed )
            {
                Log.debug( "MUSICCONTROL", "Finished early 1");
                return;
            }
            Looper.prepare();
            // The Handler is created after Looper.prepare, so it belongs to this thread and
            // onReceive runs here, not on the main thread.
            registerMetaReceiver(new Handler());
            wearSendHelper = new WearSendHelper(getApplicationContext());
            startClient();

            // Covers onDestroy arriving during startClient: the looper is not published yet, so
            // quit could not reach it and cleanup happens here instead.
            if(destroyed)
            {
                wearSendHelper.release();
                wearSendHelper = null;
                stopClient();
                Log.debug( "MUSICCONTROL", "Finished early 2");
                return;
            }

            Log.debug( "MUSICCONTROL", "about to wait");
            AbstractNotificationListener.looper = Looper.myLooper();
            Looper.loop();
            Log.debug("MUSICCONTROL", "closing thread");
            // Reached only after onDestroy quits the looper; the helper is released and the client
            // stopped on the same thread that created them.
            wearSendHelper.release();
            wearSendHelper = null;
            stopClient();
            Log.debug("MUSICCONTROL", "Wear Send Helper Runnable exiting");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug("MUSICCONTROL", "NotificationListener onCreate()");
        thread = new Thread(helperRunnable);
        thread.start();
    }

    @Override
    public void onDestroy() {
        Log.debug("MUSICCONTROL", "NotificationListener onDestroy()");
        // The flag comes first, so a thread still starting the client stops before it loops.
        // Quitting lets loop return. The join then waits at most 2000 ms for the thread's cleanup.
        destroyed = true;
        if (AbstractNotificationListener.looper != null) AbstractNotificationListener.looper.quit();
        if (thread != null) {
                try {
                    thread.join(2000);
                }
                catch (InterruptedException e){}
        }
        // Still null if the helper thread never reached registerMetaReceiver.
        if( metaReceiver != null )
            unregisterReceiver(metaReceiver);
        metaReceiver = null;

        super.onDestroy();
        Log.debug("MUSICCONTROL", "NotificationListener onDestroy() complete");

    }


    protected  void registerMetaReceiver( Handler handler )
    {
        if( metaReceiver == null )
            metaReceiver = new MetaReceiver();

        if( metaReceiver != null ) {
            IntentFilter filter = new IntentFilter("com.alnerio.music.AbstractNotificationListener.UPDATE_META");
            registerReceiver(metaReceiver, filter, null, handler);
        }
    }

    public class RCBinder extends Binder {
        public AbstractNotificationListener getService() {
            return AbstractNotificationListener.this;
        }
    }

    protected String getAppName(String packageName) {
        String appName = null;
        PackageManager packageManager = getApplicationContext().getPackageManager();
        if (packageName != null) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            appName = null;
            Log.warn("MUSICCONTROL", "App not found: " + packageName);
        }
        }
        if( appName == null) {
            Log.warn("MUSICCONTROL", "No ap name for package: " + packageName);
        }
        return appName;
    }

    /**
     * Called on the helper thread before the loop; stopClient runs after the loop ends or on the
     * second early exit.
     */
    abstract protected void startClient();
    abstract protected void stopClient();

}
