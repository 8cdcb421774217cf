// Stand-in for Google Play services' ConnectionResult: Play services and a paired device can't be had
// here (see README, "Stand-ins").
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}

	@Override
	public String toString() {
		return "ConnectionResult{" + errorCode + "}";
	}
}
