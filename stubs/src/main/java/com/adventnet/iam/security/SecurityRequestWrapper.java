// Stand-in for com.adventnet.iam.security.SecurityRequestWrapper of the security filter library:
// the request wrapper that keeps the body the filter read.
package com.adventnet.iam.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private String streamContent;

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public synchronized String getFilteredStreamContent() throws IOException {
		if (streamContent == null) {
			streamContent = new String(getRequest().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		return streamContent;
	}
}
