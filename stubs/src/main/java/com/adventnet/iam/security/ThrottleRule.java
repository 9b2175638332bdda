// Stand-in for com.adventnet.iam.security.ThrottleRule of the security filter library: a throttle limit of a URL.
package com.adventnet.iam.security;

public class ThrottleRule {
}
