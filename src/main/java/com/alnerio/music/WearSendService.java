/*
 * Runs commands delivered as intent actions on one worker thread. It forwards media keys, ratings
 * and queue picks to a bound notification-listener service, and launches players. It also pushes
 * song details, settings and command messages to watch nodes through the Wearable Data and Message
 * APIs. onCreate starts the GoogleApiClient connection, and the connection callbacks set the
 * connected flag that onHandleIntent polls before any watch work. Settings syncs are driven by
 * counters in the default SharedPreferences: a sync is due whenever the phone counter exceeds the
 * stored watch counter. The listener binding is made lazily, and its callbacks set bound and
 * notificationListener while worker code busy-waits on them.
 */
package com.alnerio.music;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alnerio.music.common.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * IntentService queues intents and handles them one at a time off the main thread. That is why the
 * blocking sleeps and await calls below are allowed here.
 */
public class WearSendService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Created in onCreate and closed in onDestroy; initDatabase and the checkdb branch guard
	 * against it being null.
	 */
	DatabaseHelper databaseHelper;
	/**
	 * Set only by serviceConnection when the bind completes, and cleared on disconnect or in
	 * onDestroy.
	 */
	protected AbstractNotificationListener notificationListener;

	public WearSendService() {
		super("WearSendService");
	}

	GoogleApiClient apiClient = null;
	/**
	 * Written by the three GoogleApiClient callbacks and read by the polling loop in
	 * onHandleIntent.
	 */
	boolean connected = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// connect is asynchronous, so the result arrives later through onConnected or
		// onConnectionFailed rather than here.
		buildApiClient();
		if (apiClient!=null) apiClient.connect();

		databaseHelper = new DatabaseHelper(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs before every command, so the first intent of any kind triggers the one-time
		// database refresh.
		initDatabase();

		String cmd = null;
		if (intent!=null && intent.getAction()!=null)
			cmd = intent.getAction();

		if (cmd == null)
			return;

		// No target package is passed, so sendKeyViaRc uses the no-package failure path: legacy
		// fallback or a toast, with no retries.
		if (cmd.equals("sendkey"))
		{
			if (intent.hasExtra("key"))
			{
				int key = intent.getIntExtra("key", -1);
				Log.debug("MUSICCONTROL", "Sendkey in service: " + key);
				sendKeyViaRc(key, null);
			}
		} else if (cmd.equals("sendrating"))
		{
			if (intent.hasExtra("rating"))
			{
				RatingCompat rating = intent.getParcelableExtra("rating");
				Log.debug("MUSICCONTROL", "Sendrating in service: " + rating.toString());
				sendRating(rating);
			}
		} else if (cmd.equals("play_in"))
		{
			Log.debug("MUSICCONTROL", "PlayIn in service");
			// The default of -1 is only used if the extra exists with a different type.
			if (intent.hasExtra("id"))
				playIn(intent.getLongExtra("id", -1));
		}else if (cmd.equals("play_from_queue"))
		{
			Log.debug("MUSICCONTROL", "Play from queue in service");
			if (intent.hasExtra("ID") && intent.hasExtra("PCK"))
				playFromQueue(intent.getLongExtra("ID", 0), intent.getStringExtra("PCK"));
		}
		else
		{
			// Every action not handled above falls through to the connection wait below. For
			// example, checkdb refreshes entries, waits for the client, resets MUSIC_INTENT,
			// matches no dispatch branch and then still runs the pending settings sync check.
			if (cmd.equals("checkdb"))
			{
				Log.debug("MUSICCONTROL", "Check DB service");
				if (databaseHelper!=null) databaseHelper.refreshEntries();
			}

			// check_version is rewritten into a sync command before the wait, with a full sync
			// taking priority over a simple one. When neither is due, it returns without waiting
			// for the client.
			if (cmd.equals("check_version"))
			{
				if (needsSettingsSync(this, false))
				{
					cmd="syncAllSettings";
					Log.debug("MUSICCONTROL", "Time to sync settings");
				}
				else if (needsSettingsSync(this, true))
				{
					cmd="syncSimpleSettings";
					Log.debug("MUSICCONTROL", "Time to sync simple settings");
				}
				else
				{
					Log.debug("MUSICCONTROL", "Not time to sync settings");
					return;
				}
			}

			// Polls up to 10 times at 100 ms, so it gives up after about one second if onConnected
			// has not fired.
			int count = 0;
			while (!connected && count<10)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}

			if (count<10)
			{
				if (cmd.equals("syncAllSettings"))
					syncSettings();
				else if (cmd.equals("syncSimpleSettings"))
					syncSimpleSettings();
				else
				{
					// MUSIC_INTENT is reset to -1 for every non-sync command before dispatch.
					setMusicIntent(getApplicationContext(), -1);

					// enable and disable update the details data item; START_, STOP_ and get_logs
					// go as messages. Any other action dispatches nothing.
					if (cmd.equals("disable") || cmd.equals("enable"))
						syncMusicDetails(cmd);
					else if (cmd.startsWith("START_") || cmd.startsWith("STOP_") || cmd.equals("get_logs"))
						sendCommandToWatch(cmd);

					// Any pending settings sync is attached to every other command, so the watch
					// catches up without a separate check_version.
					if (needsSettingsSync(this, false))
						syncSettings();
					else if (needsSettingsSync(this, true))
						syncSimpleSettings();
				}
			}
			else
				Log.error("MUSICCONTROL", "Not connected to mGoogleApiClient");
		}
	}

	/**
	 * Resolves the listener through connectRcService and does nothing if the bind did not complete
	 * within its wait.
	 */
	private void playFromQueue(long id, String packageName)
	{
		AbstractNotificationListener service = connectRcService();
		if (service != null)
		{
			service.updateTrack(packageName, id);
		}
	}

	/**
	 * Same binding path as playFromQueue; a null listener means the rating is dropped apart from
	 * the log.
	 */
	private void sendRating(RatingCompat rating)
	{
		AbstractNotificationListener service = connectRcService();
		if (service != null)
		{
			service.updateRating(rating);
		}
	}

	// Version of the defaults; raising it bumps the simple settings sync version once
	private static final int defaultsVersion = 1;

	/**
	 * On fresh preferences, version reads -1, which is below 1. So version is stored as 1 and
	 * SS_SYNC_VERSION_MOB goes from 0 to 1, making a simple sync due. The service is then started
	 * with check_version only if some sync is pending.
	 */
	public static void requestSettingsSync(Context context)
	{
		int version = PreferenceManager.getDefaultSharedPreferences(context).getInt("version", -1);

		if (version<defaultsVersion)
		{
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putInt("version", defaultsVersion)
					.putInt("SS_SYNC_VERSION_MOB",
							PreferenceManager.getDefaultSharedPreferences(context).getInt("SS_SYNC_VERSION_MOB", 0) + 1)
					.commit();
			Log.debug("MUSICCONTROL", "Updating settings sync version");
		}

		if (needsSettingsSync(context, true) || needsSettingsSync(context, false))
		{
			final Intent send_service = new Intent(context.getApplicationContext(), WearSendService.class);
			send_service.setAction("check_version");
			context.startService(send_service);
		}
	}

	/**
	 * Phone counters default to 0 and watch counters to -1, so with nothing stored the result is 0
	 * > -1, which is true. For example, mob 3 and watch 5 resets the stored watch value to -1 and
	 * returns 3 > -1, which is true.
	 */
	public static boolean needsSettingsSync(Context context, boolean simple)
	{
		int localVersion = (simple) ?
				PreferenceManager.getDefaultSharedPreferences(context).getInt("SS_SYNC_VERSION_MOB", 0) :
				PreferenceManager.getDefaultSharedPreferences(context).getInt("SYNC_VERSION_MOB", 0);
		int watchVersion = (simple) ?
				PreferenceManager.getDefaultSharedPreferences(context).getInt("SS_SYNC_VERSION_WATCH", -1) :
				PreferenceManager.getDefaultSharedPreferences(context).getInt("SYNC_VERSION_WATCH", -1);
		Log.debug("MUSICCONTROL", ((simple) ? "simple: " : "normal: ") + "watchVersion: " + watchVersion + ", mobVersion: " + localVersion);
		if (watchVersion > localVersion) // Must've had clear data on phone, reset to -1 and we should be good
		{
			Log.warn("MUSICCONTROL", "Clear data on phone must've occurred - sorting");
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt((simple) ? "SS_SYNC_VERSION_WATCH" : "SYNC_VERSION_WATCH", -1).commit();
			watchVersion = -1;
		}
		return localVersion > watchVersion;
	}

	/**
	 * The initdb flag is committed before refreshEntries runs, so the refresh happens at most once
	 * while that flag stays set.
	 */
	private void initDatabase()
	{
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("initdb", false))
		{
			if (databaseHelper!=null)
			{
				PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putBoolean("initdb", true).commit();
				databaseHelper.refreshEntries();
			}
		}
	}

	private void playIn(long rowId)
	{
		// launchPlayIn returns the launched player's package, or null, in which case no key is
		// sent.
		String packageName = PlayInActivity.launchPlayIn(rowId, this, databaseHelper);

		if (packageName!=null)
		{
			// Give the launched player time to start before sending play, Spotify a bit longer
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (packageName.equals("com.spotify.music"))
			{
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Passing the package selects the retry path in sendKeyViaRc when the RC route is
			// used.
			sendKey(KeyEvent.KEYCODE_MEDIA_PLAY, packageName);
		}
	}

	/**
	 * Unbinds only when bound, since unbinding a connection that was never bound throws.
	 */
	@Override
	public void onDestroy()
	{
		Log.debug("MUSICCONTROL", "onDestroy WearSendService");
		disconnectClient();
		if (bound)
		{
			unbindService(serviceConnection);
			bound=false;
			notificationListener = null;
		}
		databaseHelper.close();
		super.onDestroy();
	}

	/**
	 * The RC route is used only above KitKat with prefLegacyKeys off; otherwise the key goes
	 * through the legacy sender.
	 */
	private void sendKey(int key, String packageToSendTo)
	{
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefLegacyKeys", false)
				&& Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
		{
			sendKeyViaRc(key, packageToSendTo);
		}
		else
		{
			SettingsActivity.sendMediaKeyLegacy(this, key);
		}
	}

	/**
	 * Binds on first use and waits up to 100 × 50 ms, about five seconds. On failure with a target
	 * package, it retries five more times one second apart and toasts if all fail. Without a
	 * package, it falls back to the legacy sender for the KitKat listener class and otherwise
	 * toasts.
	 */
	private void sendKeyViaRc(int key, String packageToSendTo)
	{
		if (!bound)
		{
			Intent rcIntent = new Intent("com.alnerio.music.NotificationListener.BIND_RC_CONTROL_SERVICE");

			if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
			{
				rcIntent.setComponent(new ComponentName(getPackageName(), "com.alnerio.music.NotificationListenerL"));
			}
			else
			{
				rcIntent.setComponent(new ComponentName(getPackageName(), "com.alnerio.music.NotificationListener"));
			}

			bindService(rcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		int count = 0;
		while (!bound && count<100)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}

		// count below 100 only proves bound became true, so the listener is checked separately.
		if (count<100 && notificationListener!=null)
		{
			boolean success = notificationListener.handleControl(key, packageToSendTo);

			if (!success)
			{
				// Up to 5 more attempts when a target package is given
				if (packageToSendTo!=null)
				{
					int number_attempts = 0;
					boolean success2 = false;
					while (!success2 && number_attempts<5)
					{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.error("MUSICCONTROL", "Sending Key: " + e.toString());
						}

						success2 = notificationListener.handleControl(key, packageToSendTo);

						number_attempts++;
					}

					if (!success2)
					{
						showToast(R.string.error_generic);
						Log.error("MUSICCONTROL", "Failed to sendKey using RC");
					}
				}
				else
				{
					Log.error("MUSICCONTROL", "Failed to sendKey using RC of " + ((notificationListener instanceof NotificationListener)?"KK":"L and higher"));

					if (notificationListener instanceof NotificationListener)
					{
						SettingsActivity.sendMediaKeyLegacy(this, key);
					}
					else
					{
						showToast(R.string.error_generic);
					}
				}
			}
			else
				Log.debug("MUSICCONTROL", "Success in sendKeyEvent using RC");
		}

		// On a bind timeout, only calls without a target package get a fallback. instanceof is
		// false for a null listener, so that case shows the toast.
		if (count>=100)
		{
			Log.error("MUSICCONTROL", "Not connected to BIND_RC_CONTROL_SERVICE");

			if (packageToSendTo==null)
			{
				if (notificationListener instanceof NotificationListener)
				{
					SettingsActivity.sendMediaKeyLegacy(this, key);
				}
				else
				{
					showToast(R.string.error_generic);
				}
			}
		}
	}

	/**
	 * The toast is posted to the main looper because this worker thread has no looper of its own
	 * to show it on.
	 */
	private void showToast(final int errorId)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.app_name) + ": "
								+ getString(errorId),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Uses the same bind as sendKeyViaRc but a shorter wait of 20 × 50 ms, about one second. It
	 * returns null either on timeout or when bound is set without a listener.
	 */
	private AbstractNotificationListener connectRcService()
	{
		if (!bound)
		{
			Intent rcIntent = new Intent("com.alnerio.music.NotificationListener.BIND_RC_CONTROL_SERVICE");

			if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT)
			{
				rcIntent.setComponent(new ComponentName(getPackageName(), "com.alnerio.music.NotificationListenerL"));
			}
			else
			{
				rcIntent.setComponent(new ComponentName(getPackageName(), "com.alnerio.music.NotificationListener"));
			}

			bindService(rcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		int count = 0;
		while (!bound && count<20)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}

		if (count<20 && notificationListener!=null)
		{
			return notificationListener;
		}
		else if (count>=20)
		{
			Log.error("MUSICCONTROL", "Not connected to BIND_RC_CONTROL_SERVICE in getR");
			return null;
		}
		else
		{
			Log.error("MUSICCONTROL", "mRCService is Null");
			return null;
		}
	}

	// Disconnect the Google API client
	private void disconnectClient()
	{
		// Clearing connected makes any later wait in onHandleIntent time out until onConnected
		// fires again.
		if (apiClient!=null) apiClient.disconnect();
		if (apiClient!=null) apiClient.unregisterConnectionCallbacks(this);
		if (apiClient!=null) apiClient.unregisterConnectionFailedListener(this);
		connected = false;
	}

	private void buildApiClient()
	{
		// Registers this service for both callback types, which disconnectClient unregisters
		// again.
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Wearable.API)
				.build();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		connected = false;
	}

	@Override
	public void onConnectionSuspended(int i) {
		connected = false;
	}

	@Override
	public void onConnected(Bundle bundle) {
		connected = true;
	}

	/**
	 * Set together with notificationListener in serviceConnection and polled by the bind waits.
	 */
	protected boolean bound = false;

	/**
	 * Callbacks arrive on the main thread while the worker thread polls bound, so these two fields
	 * are the only handoff between the threads.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast assumes the bound component returns the listener's RCBinder; any other
			// binder would throw here.
			AbstractNotificationListener.RCBinder binder = (AbstractNotificationListener.RCBinder) iBinder;

			notificationListener = binder.getService();
			bound = true;
			Log.debug("MUSICCONTROL", "Bound to RC Service");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bound = false;
			notificationListener = null;
			Log.debug("MUSICCONTROL", "Unbound from RC Service");
		}
	};


	/**
	 * A cached thumbnail.png in the cache directory wins over any MediaStore lookup.
	 */
	private Bitmap loadAlbumArt(String artist, String title)
	{
		// Use the cached thumbnail.png if present
		File file = new File(getCacheDir(), "thumbnail.png");

		if (file.exists())
		{
			return BitmapFactory.decodeFile(file.getPath());
		}
		else
		{
			return findAlbumArt(this, artist, title);
		}
	}

	/**
	 * Queries music rows first by artist and then by title, both trimmed. In each pass the row
	 * loop stops at the first matching row whose album art loads. That break only leaves the row
	 * loop, so the title pass still runs, and art it loads replaces art from the artist pass.
	 */
	public static Bitmap findAlbumArt(Context context,
									  String artist,
									  String title)
	{
		Bitmap albumArt = null;
		final ContentResolver cr = context.getApplicationContext().getContentResolver();
		String ALBUM_ART_URI =  "content://media/external/audio/albumart";
		String[] projection = new String[]
				{
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM_ID
				};

		String[] searchStringOrder = new String[]
				{
						"is_music=1 AND artist=?",
						"is_music=1 AND title=?",
				};

		String[] stringsToSearchFor = new String[]
				{
						artist.trim(),
						title.trim(),
				};

		for (int i=0; i<searchStringOrder.length; i++)
		{
			String searchString = searchStringOrder[i];
			String stringToSearch = stringsToSearchFor[i];

			// A pass with zero hits makes moveToFirst false, so it contributes nothing.
			Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					searchString,
					new String[]{stringToSearch},
					null);
			if (cur != null)
			{
				int numberOfSongs = cur.getCount();
				Log.debug("MUSICCONTROL", "Found num of songs: " + numberOfSongs);
				if (cur.moveToFirst())
				{
					do {
						long albumId = cur.getLong(
								cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
						String songArtist = cur.getString(
								cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

						// With several hits, the song's artist has to match
						boolean matches = numberOfSongs<=1;
						// With several hits, a row matches when the requested artist contains the
						// row's artist; for example "A & B" accepts a row by "A".
						if (numberOfSongs>1 && (artist==null || artist.contains(songArtist)))
							matches = true;

						if (matches)
						{
							// Parse albumId URI
							Uri sArtworkUri = Uri
									.parse(ALBUM_ART_URI);
							Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
							try
							{
								albumArt = MediaStore.Images.Media
										.getBitmap(context.getApplicationContext().getContentResolver(), albumArtUri);
							}
							catch (Exception ignored)
							{
							}
							// A failed getBitmap leaves albumArt at its previous value, so art
							// found earlier is kept.
							Log.debug("MUSICCONTROL", i + " Found artist id " + albumId + ", bitmap is " + (albumArt==null?"null":"OK"));
							if (albumArt!=null) break;
						}

					} while (cur.moveToNext());
				}
				cur.close();
			}
		}

		return albumArt;
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect on the bytes.
	 */
	private static Asset toAsset(Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
		return Asset.createFromBytes(byteStream.toByteArray());
	}

	/**
	 * Sends the given data to every node with the music_watch capability
	 *
	 * @return true if at least one node received it
	 */
	private boolean sendCommandToWatch(String dataToSend){
		if(apiClient == null)
		{
			Log.error("MUSICCONTROL", "error!! mGoogleApiClient is null");
			return false;
		}

		// get the list of capable nodes
		CapabilityApi.GetCapabilityResult capabilityResult =
				Wearable.CapabilityApi.getCapability(apiClient, "music_watch", CapabilityApi.FILTER_REACHABLE).await(1, TimeUnit.SECONDS);

		if (capabilityResult==null)
		{
			Log.error("MUSICCONTROL", "capabilityResult is null");
			return false;
		}

		if (capabilityResult.getCapability()==null)
		{
			Log.error("MUSICCONTROL", "capability is null");
			return false;
		}

		Collection<Node> nodes = capabilityResult.getCapability().getNodes();

		if (nodes.size() == 0)
		{
			Log.error("MUSICCONTROL", "capability node size is 0");
			return false;
		}

		boolean success = false;
		for(Node node : nodes) {
			// Every command uses the same message path, with the command string's bytes as the
			// payload; each node send waits up to five seconds.
			MessageApi.SendMessageResult sendResult = Wearable.MessageApi.sendMessage(apiClient, node.getId(), "music/enable", dataToSend.getBytes())
					.await(5L, TimeUnit.SECONDS);
			if (sendResult.getStatus().isSuccess())
			{
				Log.info("MUSICCONTROL", "WearSendService sent: "+dataToSend + " - Node: "+node.getDisplayName());
				success = true;
			}
			else{
				Log.error("MUSICCONTROL", "WearSendService FAILed be sent: " +  dataToSend + " - Node: "+node.getDisplayName());
			}
		}
		return success;
	}

	/**
	 * Writes the /music/details data item. disable sends null song and artist; enable reads the
	 * stored details, art, app label and display flags. OLD_ACTIVE is only recorded after the put
	 * succeeds.
	 */
	private boolean syncMusicDetails(String action)
	{
		boolean success;
		if (apiClient==null)
		{
			Log.error("MUSICCONTROL", "error!! mGoogleApiClient is null");
			success = false;
		}
		else
		{
			PutDataMapRequest putDataReq = PutDataMapRequest.create("/music/details");
			DataMap req = putDataReq.getDataMap();
			req.putString("ENABLE", action);
			putDataReq.setUrgent();

			String song=null;
			String artist=null;
			if (action.equals("disable"))
			{
				req.putString("SONG", song);
				req.putString("ARTIST", artist);
			}
			else // enabled now so update the DataMap item for it
			{
				song = getDetailsIntent(getApplicationContext(), "SONG");
				artist = getDetailsIntent(getApplicationContext(), "ARTIST");
				req.putString("SONG", song);
				req.putString("ARTIST", artist);

				Log.debug("MUSICCONTROL", "About to send " + song + ", " + artist);

				Asset asset=null;
				String art = getDetailsIntent(getApplicationContext(), "ART_URI");
				// getDetailsIntent returns an empty string when unset, so the length check is what
				// skips a missing art URI.
				if (art!=null && art.length()>0)
				{
					asset = Asset.createFromUri(Uri.parse(art));
					if (asset!=null)
						Log.debug("MUSICCONTROL", "Asset from URI worked");
				}

				// This falls back to the cached thumbnail or a MediaStore search when the URI is
				// missing or gives no asset.
				if (asset==null) // try load manually
				{
					Bitmap bitmap = loadAlbumArt(artist, song);

					if (bitmap!=null)
					{
						asset = toAsset(bitmap);
					}
				}

				if (asset!=null)
					req.putAsset("IMAGE", asset);
			}

			PackageManager packageManager = getApplicationContext().getPackageManager();

			String packageName = getDetailsIntent(this, "PACKAGE");
			if (packageName!=null)
			{
				ApplicationInfo applicationInformation;
				try
				{
					applicationInformation = packageManager.getApplicationInfo(packageName, 0);
					// The label is cast to String, which assumes getApplicationLabel returns a
					// String here.
					final String appName = (String) (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : null);

					if (appName!=null)
					{
						req.putString("APP", appName);
					}
				} catch (final PackageManager.NameNotFoundException e1)
				{
					Log.warn("MUSICCONTROL", "App not found: " + packageName);
				}
			}

			// The timestamp makes each put carry different content even when the song details
			// repeat.
			req.putLong("UPDATED", System.currentTimeMillis());
			req.putBoolean("ONGOING",
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefOnGoing", true));
			req.putBoolean("FILTER",
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefFilterDuplicates", true));

			PutDataRequest dataReq = putDataReq.asPutDataRequest();

			DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(apiClient, dataReq).await(5L, TimeUnit.SECONDS);

			if (!dataItemResult.getStatus().isSuccess()) {
				Log.error("MUSICCONTROL", "error when syncing music data");
				success=false;
			}
			else
			{
				Log.info("MUSICCONTROL", "success when syncing music data");
				// enable stores 1; disable stores 0.
				setOldActive(getApplicationContext(), action.equals("enable") ? 1 : 0);
				success = true;
			}
		}

		return success;
	}

	/**
	 * Writes /music/settings with every non-hidden Play In entry and then the simple settings from
	 * putSettings. Icons are keyed by position among visible entries. For example, entries
	 * [hidden, visible, visible] give FIELD_SYNC_ICON_0 and FIELD_SYNC_ICON_1, which line up with
	 * index 0 and 1 of the name and id lists.
	 */
	private boolean syncSettings()
	{
		boolean success;
		if (apiClient==null)
		{
			Log.error("MUSICCONTROL", "error!! mGoogleApiClient is null");
			success = false;
		}
		else
		{
			PutDataMapRequest putDataReq = PutDataMapRequest.create("/music/settings");
			putDataReq.setUrgent();

			int syncVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("SYNC_VERSION_MOB", 0);

			DataMap req = putDataReq.getDataMap();
			req.putInt("SYNC_VERSION_MOB", syncVersion);
			req.putLong("UPDATED", System.currentTimeMillis());

			ArrayList<String> names = new ArrayList<>();
			ArrayList<Integer> ids = new ArrayList<>();
			ArrayList<PlayInEntry> entries = databaseHelper.getAllEntries();
			int i=0;
			for (Iterator<PlayInEntry> iterator = entries.iterator(); iterator.hasNext(); )
			{
				final PlayInEntry entry = iterator.next();

				if (!entry.hidden)
				{
					names.add(entry.title);

					try
					{
						// An icon failure is logged and skipped, while the name and id are still
						// added, so that index simply has no icon asset.
						final Drawable drawable = PlayInAdapter.getEntryIcon(this, entry);

						if (drawable!=null)
						{
							Bitmap bitmap = drawableToBitmap(drawable);

							final Asset asset = toAsset(bitmap);

							if (asset!=null)
								req.putAsset("FIELD_SYNC_ICON_" + i, asset);
						}
					}
					catch (Exception e)
					{
						Log.error("MUSICCONTROL", "Failed to get Play In icon: "+e.toString());
					}

					// rowId is narrowed to int to fit the integer list.
					ids.add((int)entry.rowId);
					Log.debug("MUSICCONTROL", "Syncing id: " + entry.rowId + ", name: " + entry.title);

					i++;
				}
			}

			req.putStringArrayList("FIELD_SYNC_NAME_LIST", names);
			req.putIntegerArrayList("FIELD_SYNC_ID_LIST", ids);

			putSettings(req);

			PutDataRequest dataReq = putDataReq.asPutDataRequest();

			DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(apiClient, dataReq).await(5L, TimeUnit.SECONDS);

			if (!dataItemResult.getStatus().isSuccess()) {
				Log.error("MUSICCONTROL", "error when syncing settings data: " + syncVersion);
				success=false;
			}
			else
			{
				Log.info("MUSICCONTROL", "success when syncing settings data: " + syncVersion);
				success=true;
			}
		}

		return success;
	}

	/**
	 * The migration runs only once, guarded by convertLegacyUI. Each branch also bumps
	 * SS_SYNC_VERSION_MOB so the converted values trigger a simple sync. Returns true only on the
	 * call that converts.
	 */
	public static boolean convertLegacyUi(Context context)
	{
		// Convert the old prefNewUI setting to the new ones if we haven't done it yet...
		boolean changed = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp.contains("prefNewUI") && !sp.contains("convertLegacyUI"))
		{
			if (sp.getBoolean("prefNewUI", false))
			{
				sp.edit().putString("FIELD_SS_NOTIFY_UI", "1")
						.putBoolean("FIELD_SS_FULLSCREEN", false)
						.putString("FIELD_SS_APP_UI", "2")
						.putBoolean("convertLegacyUI", true) // Don't bother doing again
						.putInt("SS_SYNC_VERSION_MOB", sp.getInt("SS_SYNC_VERSION_MOB", 0) + 1) // Update version
						.commit();
			}
			else
			{
				sp.edit().putString("FIELD_SS_NOTIFY_UI", "3")
						.putBoolean("FIELD_SS_FULLSCREEN", false)
						.putBoolean("convertLegacyUI", true) // Don't bother doing again
						.putInt("SS_SYNC_VERSION_MOB", sp.getInt("SS_SYNC_VERSION_MOB", 0) + 1) // Update version
						.commit();
			}

			changed = true;
		}

		return changed;
	}

	/**
	 * Fills the shared simple-settings keys into the given map, for both the full and the simple
	 * sync.
	 */
	private void putSettings(DataMap req)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Conversion runs first so the version read next already includes any bump it made.
		convertLegacyUi(this);

		int syncVersion = sp.getInt("SS_SYNC_VERSION_MOB", 0);

		req.putInt("SS_SYNC_VERSION_MOB", syncVersion);

		try
		{
			// These prefs are stored as strings and parsed here, with -1 when unset.
			req.putInt("FIELD_SS_APP_UI", Integer.parseInt(sp.getString("FIELD_SS_APP_UI", "-1")));
			req.putInt("FIELD_SS_NOTIFY_UI", Integer.parseInt(sp.getString("FIELD_SS_NOTIFY_UI", "-1")));
			req.putInt("FIELD_SS_VOICE_FIRST", Integer.parseInt(sp.getString("FIELD_SS_VOICE_FIRST", "-1")));

			// Clear delay is stored as a string; -1 when always on
			int clearDelay = Integer.parseInt(sp.getString("prefClearDelay", "15"));

			// Always-on overrides any delay and is sent as -1. Otherwise the stored seconds are
			// sent, 15 if unset.
			if (sp.getBoolean("prefAlwaysOn", false)) clearDelay = -1;

			req.putInt("prefClearDelay", clearDelay);
		}
		catch (NumberFormatException e)
		{
			Log.error("MUSICCONTROL", "Failed to read SS values from prefs: "+e.toString());
			// On a parse failure the map keeps any ints already written but gets none of the
			// boolean fields below.
			return;
		}

		req.putBoolean("FIELD_STICKY", sp.getBoolean("FIELD_STICKY", false));
		req.putBoolean("FIELD_SS_SHOW_RATING_ALWAYS", sp.getBoolean("FIELD_SS_SHOW_RATING_ALWAYS", false));
		req.putBoolean("FIELD_SS_SHOW_EXTENDED_INFO", sp.getBoolean("FIELD_SS_SHOW_EXTENDED_INFO", true));
		req.putBoolean("prefOnGoing", sp.getBoolean("prefOnGoing", true));
		req.putBoolean("FIELD_SS_DISABLE_BUTTON_ANIMATIONS", sp.getBoolean("FIELD_SS_DISABLE_BUTTON_ANIMATIONS", false));
		req.putBoolean("FIELD_SS_FULLSCREEN", sp.getBoolean("FIELD_SS_FULLSCREEN", true));
		req.putBoolean("FIELD_SS_RATING_TO_FILE", sp.getBoolean("FIELD_SS_RATING_TO_FILE", false));
	}

	/**
	 * Writes /music/simplesettings with only the putSettings fields and a timestamp, without the
	 * Play In list or SYNC_VERSION_MOB.
	 */
	private boolean syncSimpleSettings()
	{
		boolean success;
		if (apiClient==null)
		{
			Log.error("MUSICCONTROL", "error!! mGoogleApiClient is null");
			success = false;
		}
		else
		{
			PutDataMapRequest putDataReq = PutDataMapRequest.create("/music/simplesettings");
			DataMap req = putDataReq.getDataMap();

			putSettings(req);

			req.putLong("UPDATED", System.currentTimeMillis());

			putDataReq.setUrgent();

			PutDataRequest dataReq = putDataReq.asPutDataRequest();

			DataApi.DataItemResult dataItemResult =
					Wearable.DataApi.putDataItem(apiClient, dataReq).await(5L, TimeUnit.SECONDS);

			if (!dataItemResult.getStatus().isSuccess()) {
				Log.error("MUSICCONTROL", "error when syncing simple settings data");
				success=false;
			}
			else
			{
				Log.info("MUSICCONTROL", "success when syncing simple settings data: " + PreferenceManager.getDefaultSharedPreferences(this).getInt("SS_SYNC_VERSION_MOB", -1));
				success=true;
			}
		}

		return success;
	}

	/**
	 * Bitmap drawables are returned as they are. Others are drawn at their intrinsic size, and
	 * createBitmap throws when that size is not positive, which syncSettings catches.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable)
	{
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		} else
		{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static void setOldActive(Context context, int active)
	{
		// Preference writers in this class use commit, which writes synchronously and is fine on
		// this worker thread.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("OLD_ACTIVE", active).commit();
	}

	public static void setMusicIntent(Context context, int active)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("MUSIC_INTENT", active).commit();
	}

	public static String getDetailsIntent(Context context, String id)
	{
		// Keys are prefixed with DETAILS_INTENT_, and an unset value reads as an empty string, not
		// null.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("DETAILS_INTENT_" + id, "");
	}

	public static void setDetailsIntent(Context context, String id, String string)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DETAILS_INTENT_" + id, string).commit();
	}

	public static void setCount(Context context, int count)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("COUNT", count).commit();
	}

	public static int getCount(Context context)
	{
		// Returns -1 when no count has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("COUNT", -1);
	}

	public static void setNotificationId(Context context, int id)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("NOT_ID", id).commit();
	}

	public static int getNotificationId(Context context)
	{
		// Returns -1 when no notification id has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("NOT_ID", -1);
	}

	public static void setBooleanPref(Context context, String id, boolean bool)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(id, bool).commit();
	}
}
