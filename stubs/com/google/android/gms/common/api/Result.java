// Stand-in for Google Play services' Result: what a PendingResult yields (see README, "Stand-ins").
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
