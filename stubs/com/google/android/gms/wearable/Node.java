// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

/** A device of the Data Layer: this one or the paired one (see PairedDevice). */
public final class Node {
	private final String id;
	private final String displayName;

	Node(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isNearby() {
		return true;
	}
}
