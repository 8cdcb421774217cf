// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

/** A message between the two devices: its path, its bytes and the node that sent it. */
public final class MessageEvent {
	private final String path;
	private final byte[] data;
	private final String sourceNodeId;

	MessageEvent(String path, byte[] data, String sourceNodeId) {
		this.path = path;
		this.data = data;
		this.sourceNodeId = sourceNodeId;
	}

	public String getPath() {
		return path;
	}

	public byte[] getData() {
		return data;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}
}
