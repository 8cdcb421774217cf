/*
 * Base activity that listens for the app's three update broadcasts and forwards each one to an
 * abstract handler the subclass supplies. onCreate records whether the queue is currently shown
 * and registers the receiver; onDestroy unregisters it. Queue broadcasts compare that stored
 * visibility flag with the current one to choose between a full redraw and a queue-only refresh.
 */
package com.alnerio.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alnerio.music.common.PlayQueue;

public abstract class ReceiverActivity extends Activity
{
    MyReceiver mReceiver;
    public boolean mOldShowQueue = false;

    public abstract void rxUpdateMeta(Bundle extras);
    public abstract void rxUpdateAll();
    public abstract void rxUpdateQueue();

    /**
     * Creates the receiver once and registers it for the META, ALL and QUEUE update actions;
     * onCreate calls this after reading the queue flag.
     */
    void initReceiver()
    {
        if(mReceiver == null)
            mReceiver = new MyReceiver();

        if(mReceiver != null)
        {
            IntentFilter intentFilter = new IntentFilter("com.alnerio.music.MusicMain.UPDATE_META");
            intentFilter.addAction("com.alnerio.music.MusicMain.UPDATE_ALL");
            intentFilter.addAction("com.alnerio.music.MusicMain.UPDATE_QUEUE");
            registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // default to old value
        mOldShowQueue = PlayQueue.shouldShowQueue(this);

        initReceiver();
    }

    /**
     * Called when activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(mReceiver != null)
            unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    // receive update broadcasts and forward them to the activity
    class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Actions are matched by substring; the three names do not contain one another, so at
            // most one branch runs per broadcast.
            if (intent.getAction().contains("UPDATE_META"))
            {
                rxUpdateMeta(intent.getExtras());
            }
            else if (intent.getAction().contains("UPDATE_ALL"))
            {
                rxUpdateAll();
            }
            else if (intent.getAction().contains("UPDATE_QUEUE"))
            {
                // if queue visibility changed, reconfigure view
                boolean shouldShowQueue = PlayQueue.shouldShowQueue(context);
                // Visibility flipped, e.g. hidden before and shown now: the layout must change, so
                // a full update runs. Unchanged and shown: only the queue data is refreshed.
                // Unchanged and hidden: no handler is called.
                if (shouldShowQueue != mOldShowQueue)
                {
                    mOldShowQueue = shouldShowQueue;
                    rxUpdateAll();
                }
                // else only need to update queue data
                else if (shouldShowQueue)
                {
                    mOldShowQueue = shouldShowQueue;
                    rxUpdateQueue();
                }

                mOldShowQueue = shouldShowQueue;
            }
        }
    }
}
