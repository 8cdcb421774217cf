// Stand-in for Google Play services' PendingResult. The stand-in Data Layer does its work at once,
// so the result is ready when the call returns (see README, "Stand-ins").
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public R await(long time, TimeUnit unit) {
		return result;
	}
}
