package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as TaintFilterValve hands it on: its parameters come from a map the valve can change
 * (also while it iterates over the names, as it does when it encodes a name).
 */
public class AMFilterableRequest extends HttpServletRequestWrapper {

	private Map<String, String[]> params;

	public AMFilterableRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Copied once, on first use, and synchronized so all callers share that copy. The arrays are
	 * cloned, so edits leave the wrapped request unchanged. ConcurrentHashMap allows changes
	 * during iteration but refuses null keys or values.
	 */
	public synchronized Map<String, String[]> getModifiableParameterMap() {
		if (params == null) {
			params = new ConcurrentHashMap<String, String[]>();
			for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
				params.put(entry.getKey(), entry.getValue().clone());
			}
		}
		return params;
	}

	@Override
	public String getParameter(String name) {
		String[] values = getModifiableParameterMap().get(name);
		return (values == null || values.length == 0) ? null : values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A read-only view that still shows later changes.
		return Collections.unmodifiableMap(getModifiableParameterMap());
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getModifiableParameterMap().keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		// Returns the stored array itself, so writing to it changes the parameter.
		return getModifiableParameterMap().get(name);
	}
}
