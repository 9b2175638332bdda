<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Access restricted</title></head>
<body><h3>You are not allowed to access this page.</h3></body></html>
