<%@ page contentType="text/plain; charset=UTF-8" import="java.util.*" %><%
	for (Map.Entry<String, String[]> param : new TreeMap<String, String[]>(request.getParameterMap()).entrySet()) {
		out.println(param.getKey() + "=" + String.join(",", param.getValue()));
	}
	out.println("csrfStatus=" + request.getAttribute("csrfStatus"));
%>
