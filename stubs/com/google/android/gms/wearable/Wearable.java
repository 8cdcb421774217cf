// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
	public static final Api API = new Api("Wearable.API");
	public static final DataApi DataApi = new DataApi();
	public static final MessageApi MessageApi = new MessageApi();
	public static final NodeApi NodeApi = new NodeApi();
	public static final CapabilityApi CapabilityApi = new CapabilityApi();

	private Wearable() {
	}
}
