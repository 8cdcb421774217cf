// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import android.net.Uri;

/** A blob that goes with a data item: bytes, or what a Uri names, read when the item is put. */
public final class Asset {
	final byte[] data;
	final Uri uri;

	private Asset(byte[] data, Uri uri) {
		this.data = data;
		this.uri = uri;
	}

	public static Asset createFromBytes(byte[] data) {
		return new Asset(data, null);
	}

	public static Asset createFromUri(Uri uri) {
		return new Asset(null, uri);
	}
}
