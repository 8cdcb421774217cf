// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
// This class is the host's part for tests and tries: it is the paired device, which runs the other
// half of the app. It shows what reached it, makes what it sends to this app's listener, can be
// taken out of reach and back, and can have Play services turn this app's data items away.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PairedDevice {
	public static final Node LOCAL = new Node("local-node", "This device");
	public static final Node PAIRED = new Node("paired-node", "Paired device");
	static final List<String> CAPABILITIES = Arrays.asList("music_watch", "music_mobile");

	private static boolean reachable = true;
	private static boolean refusingDataItems = false;
	private static final List<MessageEvent> messages = new ArrayList<>();
	private static final Map<String, DataItem> dataItems = new HashMap<>();

	private PairedDevice() {
	}

	/** Back in reach, with nothing received. */
	public static synchronized void reset() {
		reachable = true;
		refusingDataItems = false;
		messages.clear();
		dataItems.clear();
	}

	public static synchronized void setReachable(boolean inReach) {
		reachable = inReach;
	}

	/** While set, Play services turns every data item of this app away with a SecurityException. */
	public static synchronized void setRefusingDataItems(boolean refusing) {
		refusingDataItems = refusing;
	}

	static synchronized boolean isRefusingDataItems() {
		return refusingDataItems;
	}

	static synchronized boolean isReachable() {
		return reachable;
	}

	static synchronized boolean receive(String nodeId, MessageEvent message) {
		if (!reachable || !PAIRED.getId().equals(nodeId))
			return false;
		messages.add(message);
		return true;
	}

	static synchronized void keep(DataItem item) {
		dataItems.put(item.getUri().getPath(), item);
	}

	/** The messages this device sent to the paired one, in order. */
	public static synchronized List<MessageEvent> messages() {
		return new ArrayList<>(messages);
	}

	/** The values of the data item this device put under the path, or null. */
	public static synchronized DataMap dataItem(String path) {
		DataItem item = dataItems.get(path);
		return item == null ? null : item.dataMap;
	}

	/** A message from the paired device, for this app's listener. */
	public static MessageEvent message(String path, byte[] data) {
		return new MessageEvent(path, data, PAIRED.getId());
	}

	/** Data items the paired device put, for this app's listener. */
	public static DataEventBuffer dataEvents(PutDataMapRequest... requests) {
		List<DataEvent> events = new ArrayList<>();
		for (PutDataMapRequest request : requests)
			events.add(new DataEvent(new DataItem(PAIRED.getId(), request.asPutDataRequest())));
		return new DataEventBuffer(events);
	}
}
