/*
 * Runs APMFormAuthenticator and AMAuthenticatorRealm in an embedded Tomcat against a newly created
 * PostgreSQL database and a local SMTP server. Logins are driven over HTTP by java.net.http
 * clients that keep cookies and follow redirects. Every page the authenticator forwards to is a
 * servlet from page(), which prints its name, the query string, fixed request attributes and, once
 * logged in, the principal's flags. Each test checks the flow by the body it ends on. Settings go
 * into AM_GLOBALCONFIG through set, and resetSettings removes every am.% row after each test; the
 * users inserted in start last the whole class.
 */
package com.calvodex.appmanager.tomcat.authenticator;

import static org.junit.Assert.*;

import com.adventnet.appmanager.util.TFAOTPInfo;
import com.adventnet.appmanager.util.UserSessionHandler;
import com.calvodex.appmanager.Fixtures;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;
import com.calvodex.appmanager.tomcatagent.ver5.realm.AMAuthenticatorRealm;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.commons.codec.binary.Base32;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;
import org.subethamail.wiser.Wiser;

/**
 * The form authenticator in an embedded Tomcat 9 with AMAuthenticatorRealm behind it, on the
 * users of a PostgreSQL database of its own (amtest_formauth). The pages it forwards to are servlets
 * that print what they were handed.
 */
public class APMFormAuthenticatorTest {

	/**
	 * Shared by all tests; port is read once after start and used to build every URL.
	 */
	static Tomcat tomcat;
	static int port;
	/**
	 * The connection Fixtures.createDB returns; sql and the assertions on AM_INCORRECTLOGINDETAILS
	 * use it directly.
	 */
	static Connection db;
	/**
	 * The SMTP server that catches the OTP mails of mailOTPLogin.
	 */
	static Wiser wiser;

	@SuppressWarnings("serial")
	static HttpServlet page(final String name) {
		return new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				StringBuilder sb = new StringBuilder(name).append(' ').append(req.getQueryString());
				// An attribute that was not set prints as null, which tests use to tell a page
				// with an error from one without.
				for (String a : new String[] { "errormessage", "tfa_send_mailotp", "tfa_challenge_failure", "tfa_locktime_remaining_seconds", "TOTP_SECRET", "TOTP_LABEL" }) {
					sb.append(' ').append(a).append('=').append(req.getAttribute(a));
				}
				APMUserPrincipal p = (APMUserPrincipal) req.getUserPrincipal();
				if (p != null) { // the landing page records the logged in session, as the web client does
					UserSessionHandler.getInstance().addUserSession(p.getName(), p.getUserId(), req.getSession(), req.getRemoteAddr());
					sb.append(" user=" + p.getName() + " pwupdate=" + p.isPasswordUpdateRequired() + " tfa=" + p.isTFALogin() + " saml=" + p.isSAMLLogin());
				}
				// qr is true only when CONFIG_QR is a PNG data URL; a missing attribute becomes
				// the text "null" and gives false.
				resp.getWriter().print(sb.append(" qr=").append(String.valueOf(req.getAttribute("CONFIG_QR")).startsWith("data:image/png;base64,")));
			}
		};
	}

	@BeforeClass
	public static void start() throws Exception {
		db = Fixtures.createDB(Files.createTempDirectory("formauthhome").toFile(), "amtest_formauth");
		// The admin gets USERID 1, with a bcrypt hash of cost 4.
		sql("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM,EMAILID) VALUES (1,'admin','" + BCrypt.hashpw("pw", BCrypt.gensalt(4)) + "','bcrypt','admin@localhost')");
		String[] users = { "form", "lock", "single", "force", "totp", "mail", "trust", "saml", "timeout" };
		for (int i = 0; i < users.length; i++) {
			// User ids follow array order from 2, so form is 2, lock 3, single 4 and force 5;
			// forcePasswordChangeButNotForTheTrialSuperAdmin relies on USERID 5 being force. Every
			// user is in group OPERATOR, the role the constraint asks for.
			sql("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,PASSWORD,ALGORITHM,EMAILID) VALUES (" + (i + 2) + ",'" + users[i] + "','" + BCrypt.hashpw("pw", BCrypt.gensalt(4)) + "','bcrypt','" + users[i] + "@example.com')");
			sql("INSERT INTO AM_UserGroupTable VALUES ('" + users[i] + "','OPERATOR')");
		}
		sql("INSERT INTO AM_UserGroupTable VALUES ('admin','OPERATOR')");
		// Port 0 picks a free port; mailOTPLogin reads it back with getPortAllocated.
		wiser = Wiser.port(0);
		wiser.start();

		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("formauth").toString());
		tomcat.setPort(0);
		Context ctx = tomcat.addContext("", new File(".").getAbsolutePath());
		ctx.setLoginConfig(new LoginConfig("FORM", null, "/login", "/error"));
		SecurityConstraint sc = new SecurityConstraint();
		sc.addAuthRole("OPERATOR");
		SecurityCollection coll = new SecurityCollection();
		coll.addPatternDecoded("/secure/*");
		sc.addCollection(coll);
		ctx.addConstraint(sc);
		ctx.addSecurityRole("OPERATOR");
		String[][] pages = { { "PAGE", "/secure/page" }, { "LOGIN", "/login" }, { "ERROR", "/error" }, { "USERERROR", "/jsp/UserError.jsp" }, { "TFA", "/jsp/TFA.jsp" } };
		for (String[] p : pages) {
			Tomcat.addServlet(ctx, p[0], page(p[0]));
			ctx.addServletMappingDecoded(p[1], p[0]);
		}
		Tomcat.addServlet(ctx, "SAMLACS", new HttpServlet() { // stands in for the SAML assertion consumer
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				// The session attributes saml and j_username are what the empty post in
				// samlLoginAndPasswordLoginRefused logs in from.
				req.getSession().setAttribute("saml", "true");
				req.getSession().setAttribute("j_username", req.getParameter("user"));
			}
		});
		ctx.addServletMappingDecoded("/saml", "SAMLACS");
		ctx.getPipeline().addValve(new ValveBase() { // the host valve (AdventNetHostValve) gives every request a session (No-Session: not)
			public void invoke(Request request, Response response) throws java.io.IOException, javax.servlet.ServletException {
				// A request with the No-Session header reaches the authenticator without any
				// session.
				if (request.getHeader("No-Session") == null) {
					request.getSession();
				}
				getNext().invoke(request, response);
			}
		});
		// The authenticator is added after the session valve, so each request without No-Session
		// has a session when the authenticator runs.
		ctx.getPipeline().addValve(new APMFormAuthenticator());
		ctx.setRealm(new AMAuthenticatorRealm());
		tomcat.getConnector();
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		wiser.stop();
	}

	@After
	public void resetSettings() throws Exception {
		// Runs after each test, so lockout, single session, two factor and SAML settings never
		// carry over to the next test.
		sql("DELETE FROM AM_GLOBALCONFIG WHERE NAME LIKE 'am.%'");
	}

	static void sql(String query) throws Exception {
		try (Statement st = db.createStatement()) {
			st.execute(query);
		}
	}

	static void set(String name, String value) throws Exception {
		sql("INSERT INTO AM_GLOBALCONFIG (NAME,VALUE) VALUES ('" + name + "','" + value + "')");
	}

	static HttpClient client() {
		// Each client has its own cookie store, so a new client is a new browser with a new
		// session; redirects are followed, so a body is the page a flow ends on.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	static HttpResponse<String> get(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(HttpClient c, String form) throws Exception {
		// Every login post goes to /j_security_check with a fixed User-Agent, which
		// formLoginAndIncorrectLoginRow checks against the BROWSER and OS columns of the
		// failed-login row.
		return c.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/128.0").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Asks for the protected page, then posts the password: the body of the page it ends on (redirects followed). */
	static String login(HttpClient c, String user, String password) throws Exception {
		// The protected page must be asked for first, so the authenticator holds a request to
		// return to after the password is posted.
		assertTrue(get(c, "/secure/page").body().startsWith("LOGIN"));
		return post(c, "j_username=" + user + "&j_password=" + password).body();
	}

	static String totp(String secret, long offsetSteps) throws Exception {
		// A time step is 30 seconds, and offsetSteps moves the code along; for example, 5 gives
		// the code for about 150 seconds ahead, beyond the one step either side that isValidTOTP
		// accepts.
		return TFAOTPInfo.generateTOTP(new Base32().decode(secret), System.currentTimeMillis() / 30000 + offsetSteps); // checked against RFC 6238 in totpWindowAndReuse
	}

	static String field(String body, String name) {
		// The value runs up to the next whitespace, which is how page() separates its fields.
		Matcher m = Pattern.compile(name + "=(\\S+)").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	@Test
	public void formLoginAndIncorrectLoginRow() throws Exception {
		HttpClient c = client();
		// A wrong password ends on the error page and leaves one failed-login row for the user.
		assertTrue(login(c, "form", "wrong").startsWith("ERROR"));
		try (ResultSet rs = db.createStatement().executeQuery("SELECT HOSTNAME,BROWSER,OS,DETAILS FROM AM_INCORRECTLOGINDETAILS WHERE USERNAME='form'")) {
			assertTrue(rs.next());
			assertFalse("127.0.0.1".equals(rs.getString(1)));
			assertEquals("Firefox", rs.getString(2));
			assertEquals("Linux", rs.getString(3));
			assertEquals("am.webclient.UM.session.incorrect.password", rs.getString(4));
		}
		// After a good password the saved request is replayed, so the protected page shows with no
		// query string.
		assertTrue(login(c, "form", "pw").startsWith("PAGE null"));
		assertTrue(get(c, "/secure/page").body().contains("user=form pwupdate=false tfa=false"));
	}

	@Test
	public void firstRequestWithoutSessionGetsLoginPage() throws Exception {
		// Without a session the authenticator still answers with the login page.
		HttpResponse<String> res = client().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/secure/page")).header("No-Session", "1").build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(res.body(), res.body().startsWith("LOGIN"));
	}

	@Test
	public void lockoutAfterIncorrectLogins() throws Exception {
		set("am.account.lockout.enabled", "true");
		set("am.account.lockout.attempts", "2");
		HttpClient c = client();
		// With two allowed attempts, two wrong passwords lock the account, so the correct password
		// then gets the account lock error with the remaining time.
		login(c, "lock", "wrong");
		login(c, "lock", "wrong");
		String body = login(c, "lock", "pw");
		assertTrue(body, body.startsWith("USERERROR errType=accountlock&uname=lock&timeOut="));
	}

	@Test
	public void lockoutTiming() throws Exception {
		set("am.account.lockout.enabled", "true");
		set("am.account.lockout.attempts", "3");
		set("am.account.lockout.duration", "10");
		long now = System.currentTimeMillis(), min = 60000L;
		// Failed logins 11, 8 and 5 minutes old: with a 10 minute window only two count, fewer
		// than the 3 attempts, so the account stays Available.
		for (long age : new long[] { 11 * min, 8 * min, 5 * min }) {
			sql("INSERT INTO AM_INCORRECTLOGINDETAILS (USERNAME,DETAILS,LOGINTIME) VALUES ('timing','am.webclient.UM.session.incorrect.password'," + (now - age) + ")");
		}
		UserSessionHandler ush = UserSessionHandler.getInstance();
		assertEquals("Available", ush.fetchUserAccountLockoutInfo("timing", 99L).getProperty("status")); // one of three is older than 10 minutes
		sql("INSERT INTO AM_INCORRECTLOGINDETAILS (USERNAME,DETAILS,LOGINTIME) VALUES ('timing','am.webclient.UM.session.incorrect.otp'," + now + ")");
		// One more failure now makes three within the window (8 and 5 minutes ago, and now), so
		// the account is Locked.
		Properties info = ush.fetchUserAccountLockoutInfo("timing", 99L);
		assertEquals("Locked", info.getProperty("status"));
		// The unlock time is when the 8-minute-old failure turns 10 minutes old: now minus 8
		// minutes plus 10, so two minutes from now.
		assertEquals(now - 8 * min + 10 * min, Long.parseLong(info.getProperty("accountUnLockTime"))); // when the third latest one gets 10 minutes old
		sql("UPDATE AM_GLOBALCONFIG SET VALUE='0' WHERE NAME='am.account.lockout.duration'");
		assertEquals("0", ush.fetchUserAccountLockoutInfo("timing", 99L).getProperty("accountLockTime")); // locked until an administrator clears it
	}

	@Test
	public void singleUserSession() throws Exception {
		set("am.singleusersession.enabled", "true");
		HttpClient first = client(), second = client();
		login(first, "single", "pw");
		assertTrue(get(first, "/secure/page").body().contains("user=single"));
		// While the first session is live, a second login by the same user is refused with the
		// duplicate session error.
		HttpResponse<String> refused = post(second, "j_username=single&j_password=pw");
		assertTrue(refused.body(), refused.body().startsWith("USERERROR errType=duplicatesession&remotehost="));
		set("am.singleusersession.behavior", "AllowLatestLogin");
		login(second, "single", "pw");
		assertTrue(get(second, "/secure/page").body().contains("user=single"));
		assertTrue(get(first, "/secure/page").body().startsWith("LOGIN")); // the older session ended
	}

	@Test
	public void forcePasswordChangeButNotForTheTrialSuperAdmin() throws Exception {
		// USERID 5 is force and USERID 1 is admin; both are marked to change their password, with
		// a last change time of 0.
		sql("INSERT INTO AM_USERPASSWORDPOLICY (USERID,FORCECHANGE,LASTCHANGEDTIME) VALUES (5,1,0),(1,1,0)");
		HttpClient c = client();
		login(c, "force", "pw");
		assertTrue(get(c, "/secure/page").body().contains("pwupdate=true"));
		c = client();
		login(c, "admin", "pw"); // a trial in its first 7 days spares the super admin
		assertTrue(get(c, "/secure/page").body().contains("user=admin pwupdate=false"));
	}

	@Test
	public void totpLoginWithReuseAndAttemptLock() throws Exception {
		set("am.twofactor.enabled", "true");
		HttpClient c = client();
		String tfaPage = login(c, "totp", "pw"); // app not yet configured: secret, label and QR image
		assertTrue(tfaPage, tfaPage.startsWith("TFA") && tfaPage.contains("TOTP_LABEL=ApplicationsManager:totp") && tfaPage.endsWith("qr=true"));
		String secret = field(tfaPage, "TOTP_SECRET");
		// A code five steps ahead is outside the window and is refused on the TFA page.
		assertTrue(post(c, "two_factor_password=" + totp(secret, 5)).body().contains("tfa_challenge_failure=true"));
		String code = totp(secret, 0);
		post(c, "two_factor_password=" + code);
		assertTrue(get(c, "/secure/page").body().contains("user=totp pwupdate=false tfa=true"));

		HttpClient other = client();
		login(other, "totp", "pw");
		assertTrue(post(other, "two_factor_password=" + code).body().contains("tfa_challenge_failure=true")); // used once already
		// Four more wrong codes follow the reused one, so the next attempt is refused even with a
		// valid code, landing on the login page with a lock time set.
		for (int i = 0; i < 4; i++) {
			post(other, "two_factor_password=000000x");
		}
		String locked = post(other, "two_factor_password=" + totp(secret, 1)).body();
		assertTrue(locked, locked.startsWith("LOGIN") && !locked.contains("tfa_locktime_remaining_seconds=null"));
	}

	@Test
	public void totpWindowAndReuse() throws Exception {
		TFAOTPInfo info = new TFAOTPInfo(null, new Base32().encodeToString("12345678901234567890".getBytes()), true, null);
		// 59 / 30 is step 1, whose six-digit code is 287082.
		assertEquals("287082", TFAOTPInfo.generateTOTP("12345678901234567890".getBytes(), 59 / 30)); // RFC 6238 test vector, 6 digits
		// 1111111109 seconds, in milliseconds.
		long t = 1111111109000L;
		assertTrue(info.isValidTOTP("081804", t)); // RFC 6238: 07081804 at 1111111109
		// A code is accepted one step (30 s) either side of its own step, but not two steps (60 s)
		// away.
		assertTrue(info.isValidTOTP("081804", t + 30000) && info.isValidTOTP("081804", t - 30000));
		assertFalse(info.isValidTOTP("081804", t + 60000) || info.isValidTOTP("081804", t - 60000));
		// A code marked as completed is recognised afterwards, and one that was never added is
		// not.
		info.addToCompletedTOTPList("123456");
		assertTrue(info.isCompletedTOTP("123456"));
		assertFalse(info.isCompletedTOTP("654321"));
	}

	@Test
	public void mailOTPLogin() throws Exception {
		set("am.twofactor.enabled", "true");
		set("am.twofactor.type", "EMAIL");
		set("am.mailserver.host", "localhost");
		set("am.mailserver.port", String.valueOf(wiser.getServer().getPortAllocated()));
		HttpClient c = client();
		// With mail as the second factor, the TFA page asks for a mail OTP. resendOTP sends
		// another, and the last caught message holds the six digits.
		assertTrue(login(c, "mail", "pw").contains("tfa_send_mailotp=true"));
		post(c, "action=resendOTP");
		String mail = new String(wiser.getMessages().get(wiser.getMessages().size() - 1).getData());
		assertTrue(mail.contains("mail@example.com"));
		Matcher otp = Pattern.compile("password to log in to Applications Manager is (\\d{6})").matcher(mail);
		assertTrue(mail, otp.find());
		post(c, "two_factor_password=" + otp.group(1));
		assertTrue(get(c, "/secure/page").body().contains("user=mail pwupdate=false tfa=true"));
	}

	@Test
	public void trustedBrowserSkipsSecondFactor() throws Exception {
		set("am.twofactor.enabled", "true");
		HttpClient c = client();
		String secret = field(login(c, "trust", "pw"), "TOTP_SECRET");
		post(c, "two_factor_password=" + totp(secret, 0) + "&trustBrowser=on");
		// A correct code with trustBrowser set leaves a cookie whose name starts with APM-TFA-,
		// scoped to the login check path.
		java.net.HttpCookie trust = ((CookieManager) c.cookieHandler().get()).getCookieStore().getCookies().stream().filter(k -> k.getName().startsWith("APM-TFA-")).findFirst().get();
		assertEquals("/j_security_check", trust.getPath());
		HttpClient again = client(); // the same browser, a new session
		((CookieManager) again.cookieHandler().get()).getCookieStore().add(URI.create("http://localhost:" + port + "/j_security_check"), trust);
		assertTrue(login(again, "trust", "pw").contains("user=trust pwupdate=false tfa=true"));
	}

	@Test
	public void firstFactorTimesOut() throws Exception {
		set("am.twofactor.enabled", "true");
		set("am.twofactor.firstfactor.timeout", "1");
		HttpClient c = client();
		String secret = field(login(c, "timeout", "pw"), "TOTP_SECRET");
		Thread.sleep(2100); // twice the timeout while the app is not configured
		String body = post(c, "two_factor_password=" + totp(secret, 0)).body();
		assertTrue(body, body.contains("errormessage=Password login timed out"));
	}

	@Test
	public void samlLoginAndPasswordLoginRefused() throws Exception {
		HttpClient c = client();
		get(c, "/saml?user=saml");
		// The SAML attributes alone don't log in; the protected page still asks for login until
		// the empty post below.
		assertTrue(get(c, "/secure/page").body().startsWith("LOGIN"));
		post(c, "");
		assertTrue(get(c, "/secure/page").body().contains("user=saml pwupdate=false tfa=false saml=true"));
		set("am.saml.enabled", "true");
		set("am.saml.allowotherauth", "false");
		// With SAML on and other authentication disallowed, a correct password ends on the error
		// page.
		assertTrue(login(client(), "saml", "pw").startsWith("ERROR"));
	}
}
