<%@ page contentType="text/html; charset=UTF-8" import="org.apache.tomcat.util.security.Escape" %><%--
 Why a login was refused before its password was checked: errType accountlock, loginRestricted or duplicatesession. --%>
<html><head><title>Applications Manager - Login refused</title></head><body>
<% // read from the query string: the authenticator forwards here with it, and TaintFilterValve's request keeps the parameters it saw first
	java.util.Map<String, String> param = new java.util.HashMap<String, String>();
	for (String pair : String.valueOf(request.getQueryString()).split("&")) {
		param.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
	}
	String errType = param.get("errType"); %>
<% if ("accountlock".equals(errType)) { %>
<p class="error">The account <%= Escape.htmlElementContent(param.get("uname")) %> is locked after too many incorrect logins until <%= new java.util.Date(Long.parseLong(param.get("timeOut"))) %>.</p>
<% } else if ("loginRestricted".equals(errType)) { %>
<p class="error">The account <%= Escape.htmlElementContent(param.get("username")) %> is locked after too many incorrect logins. Ask an administrator to unlock it.</p>
<% } else if ("duplicatesession".equals(errType)) { %>
<p class="error">The user <%= Escape.htmlElementContent(param.get("username")) %> is already logged in from <%= Escape.htmlElementContent(param.get("remotehost")) %>.</p>
<% } %>
<p><a href="<%= request.getContextPath() %>/">Log in</a></p>
</body></html>
