// Stand-in for com.adventnet.iam.security.AccessInfoLock of the security filter library: the lock set when a throttle is violated.
package com.adventnet.iam.security;

public class AccessInfoLock {

	private long violatedTime;
	private ThrottleRule violatedThrottle;

	public AccessInfoLock(ThrottleRule violatedThrottle, long violatedTime) {
		this.violatedThrottle = violatedThrottle;
		this.violatedTime = violatedTime;
	}

	public long getViolatedTimeInMillis() {
		return violatedTime;
	}

	public ThrottleRule getViolatedThrottle() {
		return violatedThrottle;
	}
}
