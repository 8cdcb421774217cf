// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class MessageApi {
	public static final class SendMessageResult implements Result {
		private final Status status;

		SendMessageResult(Status status) {
			this.status = status;
		}

		@Override
		public Status getStatus() {
			return status;
		}
	}

	MessageApi() {
	}

	/** Succeeds when nodeId is the paired device and it is in reach; it then holds the message. */
	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		boolean delivered = PairedDevice.receive(nodeId, new MessageEvent(path, data, PairedDevice.LOCAL.getId()));
		return new PendingResult<>(new SendMessageResult(delivered ? Status.SUCCESS : new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED)));
	}
}
