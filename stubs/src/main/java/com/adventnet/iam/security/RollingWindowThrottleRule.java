// Stand-in for com.adventnet.iam.security.RollingWindowThrottleRule of the security filter library.
package com.adventnet.iam.security;

public class RollingWindowThrottleRule extends ThrottleRule {

	private long lockPeriod;

	public RollingWindowThrottleRule(long lockPeriod) {
		this.lockPeriod = lockPeriod;
	}

	public long getLockPeriod() {
		return lockPeriod;
	}
}
