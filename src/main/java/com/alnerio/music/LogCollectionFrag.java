/*
 * Shows a progress dialog while a background task builds a plain-text report and offers it through
 * a send chooser. The report holds device details, the local log database, log databases returned
 * by reachable watch nodes and the default shared preferences. onCreateDialog sets things up in
 * order: it clears the received-node list, registers a broadcast receiver that adds node IDs as
 * their copies arrive, connects a Wearable API client whose callbacks set apiConnected, and starts
 * LogTask. LogTask polls apiConnected and receivedNodeIds from its worker thread. onDestroyView
 * cancels the task, disconnects the client and unregisters the receiver.
 */
package com.alnerio.music;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.alnerio.music.common.Log;
import com.alnerio.music.common.LogDatabaseHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Dialog that collects logs from this device and the connected wear nodes and shares them by email
 */
public class LogCollectionFrag extends DialogFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read by create for new dialogs; it is public and mutable, so changing it affects every later
     * create call.
     */
    public static boolean indeterminateByDefault = true;
    /**
     * Used by onCreateDialog only when the arguments bundle has no "indeterminate" entry, which
     * newInstance always writes.
     */
    public static boolean indeterminateFallback = false;
    /**
     * Passed to setCancelable in newInstance for dialogs made by create.
     */
    public static boolean cancelableByDefault  = true;

    /**
     * Built fresh in each onCreateDialog and left non-null after disconnectApiClient.
     */
    GoogleApiClient apiClient = null;
    /**
     * Written by the connection callbacks on the main thread and polled by LogTask on its worker
     * thread; volatile makes each write visible to that loop.
     */
    volatile boolean apiConnected = false;

    private LogTask logTask;

    // IDs of nodes that have sent their log copies
    List<String> receivedNodeIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Disconnects the client and drops both listener registrations so later callbacks no longer
     * reach this fragment. It also clears apiConnected so a running LogTask stops treating the
     * client as usable.
     */
    private void disconnectApiClient() {
        if(apiClient != null) {
            apiClient.disconnect();
        }
        if(apiClient != null) {
            apiClient.unregisterConnectionCallbacks(this);
        }
        if(apiClient != null) {
            apiClient.unregisterConnectionFailedListener(this);
        }
        apiConnected = false;
    }

    /**
     * Registers this fragment as both listeners, so the three callbacks below keep
     * apiConnected current.
     */
    private void buildApiClient() {
        // Uses getActivity(), so it runs while the fragment is attached; onCreateDialog calls it
        // just before connect().
        apiClient = new GoogleApiClient.Builder(getActivity())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Wearable.API)
            .build();
    }

    @Override
    public void onConnected(final Bundle bundle) {
        apiConnected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiConnected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        apiConnected = false;
    }

    /**
     * Show the log collection dialog
     * @param activity Activity creating this dialog
     */
    public static void showLogCollection(Activity activity) {
        // The tag lets the fragment manager find this dialog again; the indeterminate and
        // cancelable settings come from the static defaults through create.
        LogCollectionFrag
                .create(R.string.log_collection)
                .show(activity.getFragmentManager(), "log_collect");
    }

    /**
     * Create a new log collection dialog instance with the default indeterminate and cancelable settings.
     * @param messageId The message resource id
     * @return The dialog instance
     */
    public static LogCollectionFrag create(int messageId) {
        return newInstance(messageId, indeterminateByDefault, cancelableByDefault);
    }

    /**
     * Create a new progress dialog instance with a simple progress message.
     * @param messageId The message resource id
     * @param indeterminate True to create a dialog with indeterminate progress.
     * @return The dialog instance
     */
    public static LogCollectionFrag newInstance(int messageId, boolean indeterminate, boolean cancelable) {
        // The settings go into the arguments bundle so they are still there if the fragment is
        // recreated; onCreateDialog reads them back under the same keys.
        Bundle args = new Bundle();
        args.putInt("message", messageId);
        args.putBoolean("indeterminate", indeterminate);

        LogCollectionFrag logCollectionFrag = new LogCollectionFrag();
        logCollectionFrag.setArguments(args);
        // Cancelable is set on the fragment itself and is not stored in the bundle.
        logCollectionFrag.setCancelable(cancelable);

        return logCollectionFrag;
    }

    /**
     * Starts the log collection and creates the progress dialog.
     * @param savedInstanceState unused
     * @return The dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String message = getString(args.getInt("message"));

        boolean indeterminate = args.getBoolean("indeterminate", indeterminateFallback);

        // A new task is made for each dialog creation because an AsyncTask instance can execute
        // only once.
        logTask = new LogTask();
        Log.debug("MUSICCONTROL", "Starting log collection task");
        // Cleared so IDs from an earlier run do not count toward this run's completion check.
        receivedNodeIds.clear();

        // Registered before the task starts so replies that arrive while requests are still being
        // sent are not missed.
        registerLogReceiver();
        buildApiClient();
        if(apiClient != null) {
            // connect() returns at once; onConnected later sets apiConnected, and the task waits
            // about half a second for that.
            apiClient.connect();
        }

        // Start log collection.
        logTask.execute();

        // Create message dialog
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);

        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        Log.debug("MUSICCONTROL", "Log Collection onDestroyView");
        // cancel(true) interrupts the worker, so a Thread.sleep in LogTask throws and the task
        // returns 0 without writing or sharing anything.
        if(logTask != null && !logTask.isCancelled()) {
            Log.debug("MUSICCONTROL", "Cancelling Log colleciton task");
            logTask.cancel(true);
        }
        // Clears apiConnected as well, which the task reads.
        disconnectApiClient();
        unregisterLogReceiver();

        logTask = null;
        super.onDestroyView();
    }

    /**
     * Accepts a name only if, as a canonical path, it is a direct child of the cache directory.
     * For example "abc" passes, "a/b" fails because its parent is a subdirectory, and "../abc"
     * fails because its parent is above the cache. Null, empty or unresolvable names give false.
     */
    private static boolean isCacheFileName(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            File base = context.getCacheDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    private String getLocalNodeId() {
        // Blocks on await() until the local node is returned; LogTask calls it from its worker
        // thread.
        return Wearable.NodeApi.getLocalNode(apiClient).await().getNode().getId();
    }

    /**
     * Runs the whole collection on a worker thread and returns a status. It returns 0 for success,
     * interruption or cancellation, 1 when the report file cannot be written, and 2 when the share
     * intent fails.
     */
    private class LogTask extends AsyncTask<Void, Void, Long> {

        /**
         * IDs whose copies have been merged into the report; compared by count with
         * requestedNodeIds to decide when waiting can stop.
         */
        ArrayList<String> processedNodeIds = new ArrayList<>();

        @Override
        protected Long doInBackground(Void... params) {

            // The devices we have requested logs from
            ArrayList<String> requestedNodeIds = new ArrayList<>();

            // Write the heading
            StringBuilder logContents = new StringBuilder();
            logContents.append("Thank you for attaching these logs.  Sample Studio.\n\n");
            logContents.append("Android: ").append(Build.VERSION.RELEASE).append("\n");
            logContents.append("Wear Music Controller: ").append("2.53").append("\n");
            logContents.append("Notification perm: ").append(SettingsActivity.isNotificationListenerEnabled(getActivity()) ? "granted" : "not granted").append("\n");
            // getLocalNodeId blocks here until the Wearable API returns the local node.
            logContents.append("Mobile: ").append(Build.MODEL).append(" - ").append(getLocalNodeId()).append("\n");

            logContents.append("Nodes: ");

            // wait for google api connection
            int waitAttempts = 0;
            // Polls up to 10 times, 50 ms apart, about half a second in all. The first pass that
            // finds apiConnected sends the requests and breaks, leaving waitAttempts below 10.
            for( ; waitAttempts < 10; waitAttempts++) {
                if(!apiConnected) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); return 0L; }
                }
                else {

                    // Connect to Nodes to collect Log files
                    if (apiClient == null) {
                        logContents.append("mGoogleApiClient is null\n");
                    } else {
                        // Only nodes that advertise the music_watch capability and are currently
                        // reachable are asked; the lookup waits at most one second.
                        CapabilityApi.GetCapabilityResult capabilityResult = Wearable.CapabilityApi.getCapability(apiClient, "music_watch", CapabilityApi.FILTER_REACHABLE).await(1L, TimeUnit.SECONDS) ;

                        // Each unusable lookup outcome is written into the report as a line
                        // instead of node entries, so the report shows why no watch was asked.
                        if (capabilityResult == null) {
                            logContents.append("capabilityResult is null\n");
                        } else if (capabilityResult.getCapability() == null) {
                            logContents.append("capability is null\n");
                        }
                        else if (capabilityResult.getCapability().getNodes().size() == 0) {
                            logContents.append("capability node size is 0\n");
                        }
                        else {
                            logContents.append("\n");
                            for (Node node : capabilityResult.getCapability().getNodes()) {
                                logContents.append("Node: ").append(node.getDisplayName()).append(" - ").append(node.getId()).append(node.isNearby() ? " (nearby) - " : " (far) - ");
                                // Each request waits up to 5 seconds, so three watches can add up
                                // to 15 seconds before the wait for replies begins.
                                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node.getId(), "music/enable", "get_logs".getBytes()).await(5, TimeUnit.SECONDS);
                                if (!result.getStatus().isSuccess()) {
                                    Log.error("MUSICCONTROL", "LogCollection FAILed be sent: get_logs - Node: " + node.getDisplayName());
                                    logContents.append("FAIL\n");
                                } else {
                                    Log.info("MUSICCONTROL", "LogCollection sent: get_logs - Node: " + node.getDisplayName());
                                    // Only requests that were sent successfully count as expected
                                    // replies.
                                    requestedNodeIds.add(node.getId());
                                    logContents.append("OK\n");
                                }
                            }
                        }
                    }
                    // Leaves the poll after the first connected pass, whether or not any node was
                    // asked.
                    break;
                }
            }
            // Reached only when all 10 polls saw no connection, since a connected pass breaks out
            // with a smaller count.
            if (waitAttempts >= 10) {
                logContents.append("Not connected to mGoogleApiClient in LogCollection\n");
            }

            // Add local logs
            Log.debug("MUSICCONTROL", "Getting database logs");
            // Opens the local log database by name on the application context and closes it right
            // after the dump.
            LogDatabaseHelper db = new LogDatabaseHelper(getActivity().getApplicationContext(), "log.db");
            logContents.append("\n\nMobile logs:\n").append(db.dumpLogs());
            db.close();

            // Wait for logs from wear devices
            Log.debug("MUSICCONTROL", "Waiting for wear logs");
            waitAttempts = 0;

            // Waits up to 70 polls of 100 ms, about 7 seconds, and stops early on cancellation or
            // once the processed count equals the requested count. With no requested nodes that
            // holds at once (0 == 0), so the loop exits on its first pass.
            while(!isCancelled() && waitAttempts < 70) {
                // Iterating a synchronized list requires holding its lock; otherwise the receiver
                // could add an ID in the middle of the scan.
                synchronized (receivedNodeIds) {
                    // The counts differ only when new IDs arrived since the last pass, so
                    // unchanged passes skip the scan.
                    if(receivedNodeIds.size() != processedNodeIds.size()) {
                        for (String nodeId : receivedNodeIds) {
                            boolean alreadyProcessed = false;
                            for (String processedNodeId : processedNodeIds) {
                                if (nodeId.equals(processedNodeId)) {
                                    alreadyProcessed = true;
                                }
                            }
                            if (!alreadyProcessed) {
                                Log.debug("MUSICCONTROL", "Log collection processing " + nodeId);
                                // The receiver only admits names that resolve directly inside the
                                // cache directory, so this file lies there; it is read as a log
                                // database and then deleted.
                                File logFile = new File(getActivity().getCacheDir(), nodeId);

                                LogDatabaseHelper remoteDb = new LogDatabaseHelper(getActivity().getApplicationContext(), logFile.getPath());

                                logContents.append("\n\n\nWear Logs from: ").append(nodeId).append("\n")
                                        .append(remoteDb.dumpLogs());

                                remoteDb.close();
                                // The copy is deleted once it has been dumped; the log line
                                // records whether deletion worked.
                                Log.debug("MUSICCONTROL", "File deletion: " + (logFile.delete() ? "OK" : "FAIL"));
                                processedNodeIds.add(nodeId);
                            }
                        }
                    }

                    // Compares counts only, so an ID received from a node that was not asked still
                    // counts toward the total.
                    if(processedNodeIds.size() == requestedNodeIds.size()) {
                        break;
                    }
                }
                // waitAttempts advances only after a full sleep; an interrupt from cancel(true)
                // returns 0 here.
                try { Thread.sleep(100); waitAttempts++; } catch (InterruptedException e) {
                    Log.debug("MUSICCONTROL", "Log collection sleep interrupted");
                    return 0L; // Silently fail
                }
            }
            // Cancelled while not asleep: nothing is written or shared either.
            if (isCancelled())
                return 0L;

            // Dump current prefs
            Log.debug("MUSICCONTROL", "Adding prefs to log");
            // User preferences
            logContents.append("\n\nPrefs:\n");
            // Every default-preference entry is dumped except the two keys filtered below.
            Map<String,?> prefValues = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();
            if(prefValues == null) {
                logContents.append("null");
            }
            else {
                for(Map.Entry<String, ?> pref : prefValues.entrySet()) {
                    if(!pref.getKey().equals("timeSinceInstall") && !pref.getKey().equals("greaterThan") ) {
                        logContents.append(pref.getKey()).append(": ").append(pref.getValue().toString()).append("\n");
                    }
                }
            }

            Log.debug("MUSICCONTROL", "Storing temporary attachment");



            // Write the log file to storage
            File outputFolder = new File(getActivity().getCacheDir(),"logs");
            // The mkdirs result is ignored; if the folder is missing, the write below fails and
            // the task returns 1.
            outputFolder.mkdirs();
            // The name is fixed, so each run overwrites the previous report.
            File outputFile = new File(outputFolder, "debug_logs.txt");

            // try-with-resources closes the stream on success and on failure; getBytes() encodes
            // with the platform default charset.
            try (FileOutputStream stream = new FileOutputStream(outputFile)) {
                stream.write(logContents.toString().getBytes());
            } catch (IOException e) {
                Log.error("MUSICCONTROL", "Failed to write debug file: " + e.toString());
                return 1L;
            }

            // Create a sharing uri out of the file
            Uri data = FileProvider.getUriForFile(getActivity(), "com.alnerio.music.fileprovider", outputFile);

            // Fire off intent
            Log.debug("MUSICCONTROL", "Firing off email intent");
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", getActivity().getPackageName());
                intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", getActivity().getComponentName());
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@apps.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Wear Music Controller feedback (" + Build.VERSION.RELEASE + " - 2.53)");
                // The report is attached as the FileProvider content URI built above, not as a
                // file path.
                intent.putExtra(Intent.EXTRA_STREAM, data);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Start email intent
                getActivity().startActivityForResult(Intent.createChooser(intent, "Email:"), 203);
            } catch (Exception e) {
                Log.error("MUSICCONTROL", "Failed to send email: " + e.toString());
                return 2L;
            }

            Log.debug("MUSICCONTROL", "Complete inbackground task");
            return 0L;
        }

        /**
         * Runs on the main thread after doInBackground returns. AsyncTask skips it when the task
         * was cancelled, so a cancelled run gets no dismissal or toast from here.
         */
        protected void onPostExecute(Long result) {
            // Close the dialog if it is not null
            if (getDialog()!= null) {
                Log.debug("MUSICCONTROL", "onPostExecute: dismissing dialog");
                getDialog().dismiss();
            }

            // Show the error code if anything failed
            if (result != 0) {
                // Shows the numeric status, for example 1 for a failed file write.
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_generic) + ": " + result, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Created on demand by registerLogReceiver and cleared by unregisterLogReceiver, so a
     * registration after an unregistration gets a fresh instance.
     */
    LogReceiver receiver;

    void registerLogReceiver() {

        if(receiver == null)
            receiver = new LogReceiver();

        if(receiver != null) {
            IntentFilter filter = new IntentFilter("com.alnerio.music.ACTION_LOGS_RX");
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * With no receiver registered it only leaves the field null, so a second call does not
     * unregister again.
     */
    void unregisterLogReceiver() {
        if(receiver != null)
            getActivity().unregisterReceiver(receiver);

        receiver = null;
    }

    /**
     * Handles the broadcast announcing that a node's log copy is in place and records the node ID
     * for LogTask to pick up.
     */
    class LogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug("MUSICCONTROL", "Fragment received action broadcast: " + intent.getAction());

            if (intent.getAction().equals("com.alnerio.music.ACTION_LOGS_RX")) {
                String nodeId = intent.getStringExtra("node_id");
                Log.debug("MUSICCONTROL", "Fragment received logs from " + nodeId);
                // Names that do not resolve directly inside the cache directory, including null,
                // are dropped, so LogTask only opens and deletes files directly inside it.
                if (isCacheFileName(context, nodeId)) {
                    receivedNodeIds.add(nodeId);
                }
            }
        }
    };
}
