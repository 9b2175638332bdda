<%@ page import="java.util.Hashtable" %><%--
 Loaded at start (web.xml): the web client's table of its users' privilege flags ("userPrivileges"),
 which AdventNetHostValve clears for a domain user (domainid\user) who logs in. --%><%!
	public void jspInit() {
		getServletContext().setAttribute("userPrivileges", new Hashtable<String, Boolean>());
	}
%>
