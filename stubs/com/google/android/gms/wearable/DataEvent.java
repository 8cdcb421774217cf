// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

public final class DataEvent {
	public static final int TYPE_CHANGED = 1;

	private final DataItem item;

	DataEvent(DataItem item) {
		this.item = item;
	}

	public int getType() {
		return TYPE_CHANGED;
	}

	public DataItem getDataItem() {
		return item;
	}
}
