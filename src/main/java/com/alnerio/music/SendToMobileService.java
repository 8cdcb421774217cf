/*
 * Relays watch commands to the phone over the Wearable message API. Callers use the static
 * sendToMobile helpers, which start this IntentService with an action and optional byte data;
 * intents are handled one at a time on its worker thread. onCreate builds and connects a
 * GoogleApiClient whose callbacks flip mIsConnected, and onHandleIntent waits briefly for that
 * flag, turns the action into a message path and payload, and sends it to each reachable node
 * advertising the music_mobile capability. Rating and delete actions that reach a node also show a
 * success animation, and onDestroy disconnects the client.
 */
package com.alnerio.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.activity.ConfirmationActivity;

import com.alnerio.music.common.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SendToMobileService extends IntentService implements GoogleApiClient.OnConnectionFailedListener,
                                                                  GoogleApiClient.ConnectionCallbacks
{
    /**
     * Written by the connection callbacks and read by the polling loop on the worker thread;
     * volatile makes each write visible there.
     */
    volatile boolean mIsConnected = false;

    public SendToMobileService()
    {
        super("SendToMobileService");
    }

    GoogleApiClient mGoogleApiClient = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The client is connected once per service instance, so intents queued back to back share
        // it until the service stops.
        setupPlayService();
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    //------------------------------------

    /**
     * Sends the intent's action and data to the phone for processing
     * @param intent the Intent to be addressed
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean isConfirm = false;
        byte[] data = null;
        String action = null;

        // get action
        if (intent != null && intent.getAction() != null)
            action = intent.getAction();

        // check if data could be included as well
        if(intent != null && intent.hasExtra("data"))
            data = intent.getByteArrayExtra("data");

        // clear cancel notification and don't do anything
        if (action != null && action.equals("CLOSE"))
        {
            // CLOSE never reaches the phone: it only clears the watch notifications, before any
            // waiting on the connection.
            WearMainActivity.clearNotifications(this);
            return;
        }

        // wait for connection
        for(int i = 0; i < 10; i++)
        {
            // give it another tick to connect
            if(!mIsConnected)
            {
                // Polls up to 10 times at 100 ms, so a send waits about one second for
                // onConnected; if the flag never turns true the loop ends at the error log below.
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                continue;
            }

            // send message
            String stateMessage = "";
            // The command extra supplies the payload text when no byte data came with the intent.
            if (intent.hasExtra("command"))
                stateMessage = intent.getStringExtra("command");

            // if action was 'update', then replace the command with full state info
            if (action.equals("UPDATE"))
                stateMessage = getStateMessage(this);

            // prepare action and data
            String messagePath;
            // get_logs goes to /music/get_logs with the log database as payload, replacing any
            // intent data; every other action becomes /music/control/ plus the action, e.g. NEXT
            // gives /music/control/NEXT, and UPDATE swaps the command text for the JSON from
            // getStateMessage.
            if (action.equals("get_logs"))
            {
                data = Log.getDatabaseBytes();
                messagePath = "/music/" + action;
            }
            else
                messagePath = "/music/control/" + action;

            // if we didn't get data from intent, we're sending state instead
            if (data == null)
                data = stateMessage.getBytes();

            // send message to mobile
            if (sendMessageToMobile(messagePath, data))
            {
                // check if any actions need confirmation
                if (messagePath.endsWith("THUMBS_UP") || messagePath.endsWith("THUMBS_DOWN") || messagePath.endsWith("DELETE"))
                    isConfirm = true;
            }

            // confirm success
            if (isConfirm)
            {
                // Reached only when at least one node accepted the message and the path ends with
                // THUMBS_UP, THUMBS_DOWN or DELETE; NEW_TASK is needed because a service starts
                // the activity outside any activity task.
                Intent confirmIntent = new Intent(this, ConfirmationActivity.class);
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle extras = new Bundle();
                extras.putInt(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                confirmIntent.putExtras(extras);
                startActivity(confirmIntent);
            }

            // Returns after the first connected pass, so each intent is sent once at most; with no
            // data and no command, e.g. sendToMobile(ctx, "NEXT"), the payload is an empty byte
            // array.
            return;
        }

        // Reached only when all ten polls found no connection; the intent is dropped without
        // sending.
        Log.e("MUSICCONTROL", "Not connected to mGoogleApiClient");
    }

    //------------------------------------
    // send full metadata change
    private String getStateMessage(Context context)
    {
        // Builds the state JSON from default shared preferences, using -1, an empty string or
        // false for keys never stored, plus the watch's SDK level; on a JSON error the fields
        // added so far are still returned.
        JSONObject jsonObject = new JSONObject();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        try
        {
            jsonObject.put("SS_SYNC_VERSION_WATCH", sharedPrefs.getInt("SS_SYNC_VERSION_WATCH", -1));
            jsonObject.put("SYNC_VERSION_WATCH", sharedPrefs.getInt("SYNC_VERSION_WATCH", -1));
            jsonObject.put("SS_WEAR_SDK", Build.VERSION.SDK_INT);
            jsonObject.put("PLAY_STATE", sharedPrefs.getInt("PLAY_STATE", -1));
            jsonObject.put("ARTIST", sharedPrefs.getString("ARTIST", ""));
            jsonObject.put("SONG", sharedPrefs.getString("SONG", ""));
            jsonObject.put("IMAGE_OK", sharedPrefs.getBoolean("IMAGE_OK", false));
        }
        catch (JSONException e)
        {
            Log.e("MUSICCONTROL", "JSON failure: " + e.toString());
        }

        return jsonObject.toString();
    }

    @Override
    public void onDestroy()
    {
        closePlayService();
        super.onDestroy();
    }

    //------------------------------------
    // action + byte[] data
    public static void sendToMobile(Context context, String action, byte[] data)
    {
        // The bytes travel as the data extra and become the payload unless the action is get_logs.
        Intent messageIntent = new Intent(context, SendToMobileService.class);
        messageIntent.setAction(action);
        messageIntent.putExtra("data", data);
        context.startService(messageIntent);
    }

    //------------------------------------
    // action only
    public static void sendToMobile(Context context, String action)
    {
        // No data or command extra is set here, so the payload becomes the state JSON for UPDATE
        // and is empty for other actions.
        Intent messageIntent = new Intent(context, SendToMobileService.class);
        messageIntent.setAction(action);
        context.startService(messageIntent);
    }

    //------------------------------------
    // Google Play Service

    //------------------------------------
    private void closePlayService()
    {
        // Disconnects and detaches this service's callbacks so the client stops calling back into
        // a destroyed service; the flag is reset whether or not a client existed.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        if (mGoogleApiClient != null)
            mGoogleApiClient.unregisterConnectionCallbacks(this);
        if (mGoogleApiClient != null)
            mGoogleApiClient.unregisterConnectionFailedListener(this);

        mIsConnected = false;
    }

    //------------------------------------
    private void setupPlayService()
    {
        // Wearable.API is the only API added; connect() is called by onCreate, not here.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
    }

    //------------------------------------
    @Override  // ConnectionCallbacks
    public void onConnected(Bundle connectionHint)
    {
        // Lets the polling loop in onHandleIntent proceed to send.
        mIsConnected = true;
    }

    //------------------------------------
    @Override  // ConnectionCallbacks
    public void onConnectionSuspended(int cause)
    {
        Log.d("MUSICCONTROL", "onConnectionSuspended: " + cause);
        mIsConnected = false;
    }

    //------------------------------------
    @Override  // OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result)
    {
        Log.d("MUSICCONTROL", "onConnectionFailed: " + result);
        mIsConnected = false;
    }

    //------------------------------------
    // Send message to phone
    private boolean sendMessageToMobile(String messagePath, byte[] data)
    {
        boolean dataWasSent = false;
        if (mGoogleApiClient == null)
            Log.e("MUSICCONTROL", "error!! mGoogleApiClient is null");
        else
        {
            // Asks for nodes advertising music_mobile that are reachable now, blocking up to one
            // second; this and the send awaits below run on the IntentService worker thread.
            CapabilityApi.GetCapabilityResult capabilityResult = Wearable.CapabilityApi
                    .getCapability(mGoogleApiClient, "music_mobile", CapabilityApi.FILTER_REACHABLE).await(1, TimeUnit.SECONDS);
            MessageApi.SendMessageResult messageResult;

            if (capabilityResult == null)
                Log.e("MUSICCONTROL", "capabilityResult is null");
            else if (capabilityResult.getCapability() == null)
                Log.e("MUSICCONTROL", "capability is null");
            else if (capabilityResult.getCapability().getNodes().size() == 0)
                Log.e("MUSICCONTROL", "capability node size is 0");
            else
            {
                // Every node gets the message, each send waiting up to five seconds; the result is
                // true if any single send succeeded, e.g. two nodes with one failure still return
                // true.
                for (Node node : capabilityResult.getCapability().getNodes())
                {
                    messageResult = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), messagePath, data).await(5, TimeUnit.SECONDS);

                    if (!messageResult.getStatus().isSuccess())
                    {
                        Log.e("MUSICCONTROL", "Error: " + messagePath + " sent to: " + node.getDisplayName());
                    }
                    else
                    {
                        Log.i("MUSICCONTROL", "Success: " + messagePath + " sent to: " + node.getDisplayName());
                        dataWasSent = true;
                    }
                }
            }
        }

        return dataWasSent;
    }
}
