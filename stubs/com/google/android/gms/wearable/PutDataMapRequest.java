// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
	private final String path;
	private final DataMap dataMap = new DataMap();

	private PutDataMapRequest(String path) {
		this.path = path;
	}

	public static PutDataMapRequest create(String path) {
		return new PutDataMapRequest(path);
	}

	public DataMap getDataMap() {
		return dataMap;
	}

	/** Items go at once here, urgent or not. */
	public PutDataMapRequest setUrgent() {
		return this;
	}

	public PutDataRequest asPutDataRequest() {
		return new PutDataRequest(path, dataMap);
	}
}
