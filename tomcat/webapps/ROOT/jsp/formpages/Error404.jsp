<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Page not found</title></head>
<body><h3>The page you requested was not found.</h3></body></html>
