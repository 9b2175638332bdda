<%@ page contentType="text/html; charset=UTF-8" %><%
	// a monitor form whose input the security filter refused goes back to the form with the refused parameters (exparam)
	String formURL = (String) request.getAttribute("errorFromNewMonitorpage");
	if (formURL != null) {
		response.sendRedirect(formURL);
		return;
	}
%><html><head><title>Bad request</title></head>
<body><h3>The request has invalid input.</h3></body></html>
