// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

/** A data item to put: its path and a copy of its values. */
public final class PutDataRequest {
	final String path;
	final DataMap dataMap = new DataMap();

	PutDataRequest(String path, DataMap values) {
		this.path = path;
		dataMap.values.putAll(values.values);
	}
}
