// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import android.net.Uri;

/** A data item as the Data Layer keeps it: wear://<the node that put it><path>, and its values. */
public final class DataItem {
	private final Uri uri;
	final DataMap dataMap;

	DataItem(String nodeId, PutDataRequest request) {
		uri = new Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build();
		dataMap = request.dataMap;
	}

	public Uri getUri() {
		return uri;
	}
}
