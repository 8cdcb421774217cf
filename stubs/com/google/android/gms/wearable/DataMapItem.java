// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

public final class DataMapItem {
	private final DataMap dataMap;

	private DataMapItem(DataMap dataMap) {
		this.dataMap = dataMap;
	}

	public static DataMapItem fromDataItem(DataItem item) {
		return new DataMapItem(item.dataMap);
	}

	public DataMap getDataMap() {
		return dataMap;
	}
}
