<%@ page contentType="text/html; charset=UTF-8" %><%--
 Login page of the FORM login (APMFormAuthenticator): the password form or, once the password
 passed and two factor authentication is on, the one time password form. --%>
<html><head><title>Applications Manager - Login</title></head><body>
<% String action = request.getContextPath() + "/j_security_check"; %>
<% if (request.getAttribute("errormessage") != null) { %><p class="error"><%= com.adventnet.appmanager.util.FormatUtil.getString(String.valueOf(request.getAttribute("errormessage"))) %></p><% } %>
<% if (request.getAttribute("tfa_challenge_failure") != null) { %><p class="error">Incorrect one time password.</p><% } %>
<% if (request.getAttribute("tfa_locktime_remaining_seconds") != null) { %><p class="error">Too many attempts: try again in ${tfa_locktime_remaining_seconds} seconds.</p><% } %>
<% if (session.getAttribute("tfa_authenticator_type") == null) { %>
<form method="post" action="<%= action %>">
User name <input name="j_username"> Password <input type="password" name="j_password"> <input type="submit" value="Login">
</form>
<% } else { %>
<% if (request.getAttribute("tfa_send_mailotp") != null) { %><p>Your password is right: get a one time password by mail to finish the login.</p><% } else { %>
<p>Enter the one time password <%= !"EMAIL".equals(session.getAttribute("tfa_authenticator_type")) ? "of your authenticator app" : "sent to " + (session.getAttribute("tfa_user_mailid") != null ? session.getAttribute("tfa_user_mailid") : "your mail address") %>.</p>
<form method="post" action="<%= action %>">
<input name="two_factor_password" autocomplete="off"> <label><input type="checkbox" name="trustBrowser"> Trust this browser for ${tfa_browser_trust_validity} days</label> <input type="submit" value="Verify">
</form>
<% } %>
<% if ("EMAIL".equals(session.getAttribute("tfa_authenticator_type"))) { %>
<form method="post" action="<%= action %>"><input type="hidden" name="action" value="resendOTP"><input type="submit" value="Send the one time password by mail"></form>
<% } %>
<form method="post" action="<%= action %>"><input type="hidden" name="action" value="signinAgain"><input type="submit" value="Sign in again"></form>
<% } %>
</body></html>
