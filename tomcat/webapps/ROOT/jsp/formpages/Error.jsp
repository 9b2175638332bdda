<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Error</title></head>
<body><h3><%= "false".equals(request.getParameter("cas")) ? "Single sign-on (CAS) is not available with this Java version." : "An error occurred." %></h3></body></html>
