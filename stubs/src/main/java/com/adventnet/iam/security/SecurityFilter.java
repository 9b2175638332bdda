// Stand-in for the servlet filter of the security filter library (com.adventnet.iam.security):
// checks a request's parameters against the parameter rules of its URL rule in WEB-INF/security.xml;
// on errors it stores an IAMSecurityException under the request attribute named by that class and
// answers 400, else it passes the request on wrapped in a SecurityRequestWrapper.
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		SecurityFilterProperties props = SecurityFilterProperties.getInstance(request.getServletContext().getRealPath(""));
		URLRule urlRule = props.getURLRule(request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo()));
		ActionRule actionRule = null;
		if (urlRule != null) {
			String operationParam = urlRule.getActionParamName();
			actionRule = urlRule.getActionRule(request.getMethod(), operationParam == null ? null : request.getParameter(operationParam));
		}
		if (actionRule != null) {
			IAMSecurityException ex = validate(request, actionRule);
			if (!ex.getErrorsList().isEmpty()) {
				request.setAttribute(IAMSecurityException.class.getName(), ex);
				((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}
		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
		request.setAttribute(SecurityRequestWrapper.class.getName(), wrapper);
		chain.doFilter(wrapper, res);
	}

	static IAMSecurityException validate(HttpServletRequest request, ActionRule actionRule) {
		IAMSecurityException ex = new IAMSecurityException(request.getHeader("Referer"));
		String referrer = ex.getReferrer();
		Map<String, String[]> params = request.getParameterMap();
		for (String name : params.keySet()) {
			if (actionRule.getParameterRule(name) == null && !name.equals(actionRule.getOperationParam())) {
				ex.addError(new IAMSecurityException.ErrorInfo("EXTRA_PARAM_FOUND", name, null, 0, referrer));
			}
		}
		for (ParameterRule rule : actionRule.getParameterRules().values()) {
			String name = rule.getParamName();
			String[] values = params.get(name);
			int count = values == null ? 0 : values.length;
			if (count < rule.getMinOccurrences()) {
				ex.addError(new IAMSecurityException.ErrorInfo("LESS_THAN_MIN_OCCURANCE", name, rule, count, referrer));
			} else if (count > rule.getMaxOccurrences()) {
				ex.addError(new IAMSecurityException.ErrorInfo("MORE_THAN_MAX_OCCURANCE", name, rule, count, referrer));
			}
			for (int i = 0; i < count; i++) {
				String error = null;
				if (values[i].length() < rule.getMinLength()) {
					error = "LESS_THAN_MIN_LENGTH";
				} else if (values[i].length() > rule.getMaxLength()) {
					error = "MORE_THAN_MAX_LENGTH";
				} else if (!isOfType(values[i], rule.getDataType())) {
					error = "DATATYPE_NOT_MATCHED";
				} else if (rule.getAllowedValuePattern() != null && !rule.getAllowedValuePattern().matcher(values[i]).matches()) {
					error = "PATTERN_NOT_MATCHED";
				}
				if (error != null) {
					ex.addError(new IAMSecurityException.ErrorInfo(error, name, rule, count, referrer));
				}
			}
		}
		return ex;
	}

	private static boolean isOfType(String value, String type) {
		try {
			if ("int".equals(type)) {
				Integer.parseInt(value);
			} else if ("long".equals(type)) {
				Long.parseLong(value);
			} else if ("boolean".equals(type)) {
				return "true".equals(value) || "false".equals(value);
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
