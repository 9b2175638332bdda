<%@ page contentType="text/html; charset=UTF-8" %><%-- Error page of the FORM login --%>
<html><head><title>Applications Manager - Login failed</title></head><body>
<p class="error"><%= request.getAttribute("MANAGER") != null ? "The Manager role cannot log in from the mobile view." : "Invalid user name or password." %></p>
<p><a href="<%= request.getContextPath() %>/">Log in again</a></p>
</body></html>
