// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Set;

public final class CapabilityApi {
	public static final int FILTER_ALL = 0;
	public static final int FILTER_REACHABLE = 1;

	/** The nodes that have a capability. */
	public static final class CapabilityInfo {
		private final Set<Node> nodes;

		CapabilityInfo(Set<Node> nodes) {
			this.nodes = nodes;
		}

		public Set<Node> getNodes() {
			return nodes;
		}
	}

	public static final class GetCapabilityResult implements Result {
		private final CapabilityInfo capability;

		GetCapabilityResult(CapabilityInfo capability) {
			this.capability = capability;
		}

		public CapabilityInfo getCapability() {
			return capability;
		}

		@Override
		public Status getStatus() {
			return Status.SUCCESS;
		}
	}

	CapabilityApi() {
	}

	/** The paired device runs the other half of the app, so it has both halves' capabilities. */
	public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int filter) {
		boolean paired = PairedDevice.CAPABILITIES.contains(capability) && (filter == FILTER_ALL || PairedDevice.isReachable());
		Set<Node> nodes = paired ? Collections.singleton(PairedDevice.PAIRED) : Collections.<Node>emptySet();
		return new PendingResult<>(new GetCapabilityResult(new CapabilityInfo(nodes)));
	}
}
