<%@ page contentType="text/html; charset=UTF-8" %><%--
 First login with two factor authentication by TOTP: the key of the authenticator app to add (QR image,
 secret, label), then its first code. --%>
<html><head><title>Applications Manager - Two factor authentication</title></head><body>
<% if (request.getAttribute("tfa_challenge_failure") != null) { %><p class="error">Incorrect one time password.</p><% } %>
<% if (request.getAttribute("tfa_locktime_remaining_seconds") != null) { %><p class="error">Too many attempts: try again in ${tfa_locktime_remaining_seconds} seconds.</p><% } %>
<p>Add this key to your authenticator app (scan the image or type the secret), then enter the code it shows.</p>
<img src="${CONFIG_QR}" alt="QR code">
<p>Label: <span id="label">${TOTP_LABEL}</span><br>Secret: <span id="secret">${TOTP_SECRET}</span></p>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<input name="two_factor_password" autocomplete="off"> <label><input type="checkbox" name="trustBrowser"> Trust this browser for ${tfa_browser_trust_validity} days</label> <input type="submit" value="Verify">
</form>
<form method="post" action="<%= request.getContextPath() %>/j_security_check"><input type="hidden" name="action" value="signinAgain"><input type="submit" value="Sign in again"></form>
</body></html>
