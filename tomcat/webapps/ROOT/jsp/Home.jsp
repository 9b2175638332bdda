<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Arrays,com.calvodex.appmanager.tomcat.principal.APMUserPrincipal" %><%--
 The protected page of the FORM login: the logged in user with the roles and user id the realm gave. --%><%
	APMUserPrincipal user = (APMUserPrincipal) request.getUserPrincipal();
	out.println("user=" + user.getName() + " roles=" + Arrays.toString(user.getRoles()) + " userId=" + user.getUserId() + " adAuth=" + user.isADAuth() + " internalUser=" + user.isInternalUser()
		+ " passwordUpdateRequired=" + user.isPasswordUpdateRequired() + " tfaLogin=" + user.isTFALogin() + " samlLogin=" + user.isSAMLLogin());
	// the web client records the logged in session (single user session)
	com.adventnet.appmanager.util.UserSessionHandler.getInstance().addUserSession(user.getName(), user.getUserId(), session, request.getRemoteAddr());
%>
