// Stand-in for Google Play services' GoogleApiClient, the app's connection to the Wearable Data Layer.
// Play services and a paired device can't be had here: this client connects at once (see README,
// "Stand-ins").
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
	// Connecting never fails here, so these are only kept until unregistered
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	/** The context the Data Layer reads asset Uris through. */
	public Context getContext() {
		return context;
	}

	public void connect() {
		for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks))
			callbacks.onConnected(null);
	}

	public ConnectionResult blockingConnect(long time, TimeUnit unit) {
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}

	public void disconnect() {
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		connectionCallbacks.remove(callbacks);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		failedListeners.remove(listener);
	}
}
