// Stand-in for Google Play services' Api token that a GoogleApiClient is built with (see README,
// "Stand-ins").
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
