// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

public final class WearableStatusCodes {
	public static final int SUCCESS = 0;
	public static final int TARGET_NODE_NOT_CONNECTED = 4000;
	public static final int ASSET_UNAVAILABLE = 4005;

	private WearableStatusCodes() {
	}

	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
		case SUCCESS:
			return "SUCCESS";
		case TARGET_NODE_NOT_CONNECTED:
			return "TARGET_NODE_NOT_CONNECTED";
		case ASSET_UNAVAILABLE:
			return "ASSET_UNAVAILABLE";
		default:
			return "unknown status code: " + statusCode;
		}
	}
}
