// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/** The data items that changed, as a listener is handed them. */
public final class DataEventBuffer implements Iterable<DataEvent> {
	private final List<DataEvent> events;

	DataEventBuffer(List<DataEvent> events) {
		this.events = events;
	}

	/** Nothing to release here. */
	public void close() {
	}

	@Override
	public Iterator<DataEvent> iterator() {
		return events.iterator();
	}
}
