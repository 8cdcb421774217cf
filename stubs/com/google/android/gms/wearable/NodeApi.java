// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class NodeApi {
	public static final class GetLocalNodeResult implements Result {
		private final Node node;

		GetLocalNodeResult(Node node) {
			this.node = node;
		}

		public Node getNode() {
			return node;
		}

		@Override
		public Status getStatus() {
			return Status.SUCCESS;
		}
	}

	NodeApi() {
	}

	public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
		return new PendingResult<>(new GetLocalNodeResult(PairedDevice.LOCAL));
	}
}
