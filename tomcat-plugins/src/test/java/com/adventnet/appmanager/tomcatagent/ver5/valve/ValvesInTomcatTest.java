/*
 * Starts one embedded Tomcat for the whole class and drives it over HTTP through call, checking
 * status, Location, body and headers. The host carries the error report valve, the access log
 * valve and the host valve; the root context carries the security filter, the taint valve and a
 * basic authenticator. Three servlets end the chain and print what reached them: the parameters
 * and csrfStatus, a chosen status code with a role check, or a page URI with
 * errorFromNewMonitorpage. All tests share this one server, its session store and its access log,
 * so start must run before any of them.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.iam.security.SecurityFilter;

/**
 * The four valves of tomcat-plugins on an embedded Tomcat host wired as tomcat/conf/server.xml and the ROOT
 * webapp's META-INF/context.xml wire them, with the security filter and the rules file of tomcat/webapps/ROOT.
 */
public class ValvesInTomcatTest {

	/**
	 * Shared by every test and by call, which reads the connector's actual port on each request.
	 */
	private static Tomcat tomcat;
	/**
	 * Temporary directory that serves as Tomcat's base, as the parent of the root docBase, as the
	 * access log directory and as the docBase of the /agent context; stop deletes it.
	 */
	private static File base;

	@BeforeClass
	public static void start() throws Exception {
		base = Files.createTempDirectory("valves").toFile();
		File docBase = new File(base, "ROOT");
		new File(docBase, "WEB-INF").mkdirs();
		// The source path is relative to the working directory, so the tests only find the rules
		// file when run from the module directory.
		Files.copy(new File("../tomcat/webapps/ROOT/WEB-INF/security.xml").toPath(), new File(docBase, "WEB-INF/security.xml").toPath());
		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		// Port 0 lets the system pick a free port, and call reads the real one back with
		// getLocalPort.
		tomcat.setPort(0);
		// Creates the default connector before start, so the server has something to listen on.
		tomcat.getConnector();
		tomcat.addUser("user", "pass");
		tomcat.addRole("user", "USERS");
		StandardHost host = (StandardHost) tomcat.getHost();
		// The host makes its error report valve from this class name, so errorReports sees this
		// valve's pages rather than the stock report.
		host.setErrorReportValveClass(CustomErrorReportValve.class.getName());
		APMAccessLogValve accessLog = new APMAccessLogValve();
		accessLog.setDirectory(base.getPath());
		accessLog.setPrefix("access");
		accessLog.setSuffix(".txt");
		// Without rotation the file name is just prefix plus suffix, so access.txt. Without
		// buffering, each line reaches disk soon enough for the polling loop to read it.
		accessLog.setRotatable(false);
		accessLog.setBuffered(false);
		// %r %s logs the request line and the status, for example "GET /echo?view=1 HTTP/1.1 200",
		// which is the form the masking test matches.
		accessLog.setPattern("%r %s");
		// The access log valve is added before the host valve, so it comes first in the host
		// pipeline.
		host.getPipeline().addValve(accessLog);
		host.getPipeline().addValve(new AdventNetHostValve());

		Context ctx = tomcat.addContext("", docBase.getAbsolutePath());
		FilterDef filter = new FilterDef();
		filter.setFilterName("SecurityFilter");
		// The filter covers every path of the root context, and the rules it applies come from the
		// WEB-INF/security.xml copied above.
		filter.setFilter(new SecurityFilter());
		ctx.addFilterDef(filter);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("SecurityFilter");
		filterMap.addURLPattern("/*");
		ctx.addFilterMap(filterMap);
		// Echo answers for the paths the taint, CSRF and error tests send parameters to, so each
		// test can see what survived the filter and valves.
		map(ctx, new EchoServlet(), "/echo", "/MyPage.do", "/showresource.do", "/updateScript.do", "/AppManager/xml/*", "/api/v3/monitors");
		// StatusServlet also sits at /j_security_check and under /api/v3 so the tests can show
		// that the host valve leaves those 404s alone, and at /secure/roles behind the constraint.
		map(ctx, new StatusServlet(), "/status", "/api/v3/status", "/j_security_check", "/secure/roles");
		// Serves the pages the valves redirect or forward to, so a forwarded error shows up as
		// "page <uri> <attribute>".
		map(ctx, new PageServlet(), "/jsp/formpages/*");

		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("USERS");
		SecurityCollection collection = new SecurityCollection();
		collection.addPatternDecoded("/secure/*");
		constraint.addCollection(collection);
		ctx.addConstraint(constraint);
		ctx.addSecurityRole("USERS");
		ctx.setLoginConfig(new LoginConfig("BASIC", null, null, null));
		// The taint valve goes into the context pipeline ahead of the basic authenticator.
		ctx.getPipeline().addValve(new TaintFilterValve());
		ctx.getPipeline().addValve(new BasicAuthenticator());
		// A second context with just an echo servlet. The request to it after start is the first
		// the server sees, before any request to the root context.
		map(tomcat.addContext("/agent", base.getAbsolutePath()), new EchoServlet(), "/echo");
		tomcat.start();
		// another context is asked first: the web client must still get the rules of its own security.xml
		call("GET", "/agent/echo", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		// Reverse order visits files before their directories, so each directory is already empty
		// when it is deleted.
		Files.walk(base.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
	}

	/**
	 * Registers the servlet under its simple class name and maps each pattern to it. Names only
	 * need to be unique within one context, so EchoServlet can be mapped in both contexts.
	 */
	private static void map(Context ctx, HttpServlet servlet, String... patterns) {
		String name = servlet.getClass().getSimpleName();
		Tomcat.addServlet(ctx, name, servlet);
		for (String pattern : patterns) {
			ctx.addServletMappingDecoded(pattern, name);
		}
	}

	/** Answers status, Location and body of a request; headers are given as name, value pairs. */
	static String[] call(String method, String path, String body, String... headers) throws IOException {
		// Redirects are not followed, so a 302 and its Location header stay visible to location().
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		// Headers come as name, value pairs; an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		// A null body sends none. An empty string still opens the output and posts zero bytes as a
		// form, which the CSRF cases need to reach the POST checks.
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		// Codes of 400 and up are read from the error stream, which can be null; in that case the
		// body is "".
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Index 0 is the status, 1 Location, 2 body, 3 X-Frame-Options and 4 Set-Cookie; a header
		// that is absent is null.
		return new String[] { String.valueOf(status), con.getHeaderField("Location"), text, con.getHeaderField("X-Frame-Options"), con.getHeaderField("Set-Cookie") };
	}

	@Test
	public void accessLogMasksApiKeysAndTokens() throws Exception {
		call("GET", "/echo?apikey=0123456789abcdef0123456789abcdef&reset_password_token=ABCDEFGHabcdefgh0123456789abcdef&view=1", null);
		String log = "";
		// Polls at most 50 times, 100 ms apart, so it gives up after about 5 seconds.
		for (int i = 0; i < 50 && !log.contains("/echo?apikey"); i++) { // the line is written once the response is sent
			Thread.sleep(100);
			log = new String(Files.readAllBytes(new File(base, "access.txt").toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(log, log.contains("GET /echo?apikey=****&reset_password_token=****&view=1 HTTP/1.1 200"));
		// Neither secret value may appear anywhere in the log, not just on the masked line.
		assertFalse(log, log.contains("0123456789abcdef"));
	}

	@Test
	public void hostValveRedirectsAndUpdatesPrincipal() throws Exception {
		// A path containing _privateKey_ is redirected even though /echo would otherwise answer
		// it.
		assertEquals("/jsp/formpages/AccessRestricted.jsp", location(call("GET", "/echo/_privateKey_.txt", null)));
		// StatusServlet only sets the status here, and the host valve turns 404, 403 and 400 into
		// redirects to their form pages.
		assertEquals("/jsp/formpages/Error404.jsp", location(call("GET", "/status?code=404", null)));
		assertEquals("/jsp/formpages/AccessRestricted.jsp", location(call("GET", "/status?code=403", null)));
		assertEquals("/jsp/formpages/resolve400Error.jsp", location(call("GET", "/status?code=400", null)));
		// The login check path and the v3 API keep their raw 404 instead of being redirected.
		assertEquals("404", call("GET", "/j_security_check?code=404", null)[0]);
		assertEquals("404", call("GET", "/api/v3/status?code=404", null)[0]);
		// No servlet is mapped at /cas, and contextSplit shows getcontext gives "cas" for this
		// path.
		assertEquals("/jsp/formpages/Error.jsp?cas=false", location(call("GET", "/cas/login", null)));

		String auth = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8));
		// Cuts the Set-Cookie value at the first ';', keeping only the name=id pair to send back
		// as Cookie.
		String cookie = call("GET", "/secure/roles?code=200", null, "Authorization", auth)[4].split(";")[0];
		// The request that stores roles_update still answers with the old roles, so OPERATOR is
		// false here.
		assertTrue(call("GET", "/secure/roles?code=200&update=OPERATOR", null, "Authorization", auth, "Cookie", cookie)[2].contains("OPERATOR=false"));
		// the session now carries roles_update: the valve puts a principal with the new roles in the session
		assertTrue(call("GET", "/secure/roles?code=200", null, "Cookie", cookie)[2].contains("OPERATOR=true"));
		// the plugin view keeps a logged in session for ever, not a session opened by a request without login
		org.apache.catalina.Manager sessions = ((Context) tomcat.getHost().findChild("")).getManager();
		// Splitting "name=id; Path=/" on '=' and ';' puts the session id at index 1.
		String anonymous = call("GET", "/echo?plugin_view=true&PRINTER_FRIENDLY=true", null)[4].split("[=;]")[1];
		// 1800 seconds is 30 minutes, the timeout a session keeps when it was opened without a
		// login.
		assertEquals(1800, sessions.findSession(anonymous).getMaxInactiveInterval());
		call("GET", "/echo?plugin_view=true&PRINTER_FRIENDLY=true", null, "Cookie", cookie);
		// -1 means the logged in session never times out.
		assertEquals(-1, sessions.findSession(cookie.split("=")[1]).getMaxInactiveInterval());
	}

	@Test
	public void taintFilterEncodesCsrfAndDeniesOperation() throws Exception {
		// The decoded value of name carries tags and both quote kinds, j_password carries a tag,
		// and the parameter name n`a holds a backtick.
		String[] res = call("GET", "/echo?name=%3Cb%3E%22x%27%3C/b%3E&j_password=%3Cb%3E&n%60a=1", null);
		assertTrue(res[2], res[2].contains("name=&lt;b&gt;&quot;x&#39;&lt;/b&gt;\n"));
		// j_password reaches the servlet unencoded.
		assertTrue(res[2], res[2].contains("j_password=<b>\n"));
		assertTrue(res[2], res[2].contains("n&#96;a=1\n"));
		assertEquals("SAMEORIGIN", res[3]);
		// On /MyPage.do the same value is not encoded.
		assertTrue(call("GET", "/MyPage.do?name=%3Cb%3E", null)[2].contains("name=<b>\n"));
		assertTrue(call("GET", "/showresource.do?type=Agent&name=%3Cb%3E", null)[2].contains("name=&lt;b&gt;\n")); // Agent: an excluded page's name

		// csrfParam in the form body equals the csrfToken cookie, which gives CSRFvalid. The cases
		// below each break one part: a different value, no cookie, the param in the query, no
		// param or header, and the header form.
		assertTrue(call("POST", "/echo", "csrfParam=abc", "Cookie", "csrfToken=abc")[2].contains("csrfStatus=CSRFvalid"));
		assertTrue(call("POST", "/echo", "csrfParam=abd", "Cookie", "csrfToken=abc")[2].contains("csrfStatus=CSRFMismatch"));
		assertTrue(call("POST", "/echo", "csrfParam=abc")[2].contains("csrfStatus=CSRFCookieNotExists"));
		assertTrue(call("POST", "/echo?csrfParam=abc", "", "Cookie", "csrfToken=abc")[2].contains("csrfStatus=CSRFInQuery"));
		assertTrue(call("POST", "/echo", "", "Cookie", "csrfToken=abc")[2].contains("csrfStatus=CSRFParamOrHeaderNotExists"));
		// The x-zcsrf-token header carries the "csrfParam=value" pair in place of a form field; a
		// value without "name=" is invalid, and "name=" with nothing after it counts as empty.
		assertTrue(call("POST", "/echo", "", "Cookie", "csrfToken=abc", "x-zcsrf-token", "csrfParam=abc")[2].contains("csrfStatus=CSRFvalid"));
		assertTrue(call("POST", "/echo", "", "Cookie", "csrfToken=abc", "x-zcsrf-token", "abc")[2].contains("csrfStatus=CSRFHeaderInvalid"));
		assertTrue(call("POST", "/echo", "", "Cookie", "csrfToken=abc", "x-zcsrf-token", "csrfParam=")[2].contains("csrfStatus=CSRFHeaderValueEmpty"));
		// The GET sends no csrfStatus attribute to the servlet, so the servlet prints null.
		assertTrue(call("GET", "/echo", null, "Cookie", "csrfToken=abc")[2].contains("csrfStatus=null"));

		// Even on the redirect of a refused operation the response still carries X-Frame-Options
		// SAMEORIGIN.
		res = call("POST", "/showresource.do?method=deleteMonitor", "");
		assertEquals("/jsp/formpages/AccessRestricted.jsp", location(res));
		assertEquals("SAMEORIGIN", res[3]);
		assertEquals("/jsp/formpages/AccessRestricted.jsp", location(call("POST", "/AppManager/xml/DeleteMonitor", "resourceid=1")));
	}

	@Test
	public void errorReports() throws Exception {
		// An unmapped path keeps status 404 while the body comes from PageServlet at Error404.jsp,
		// so the error page is forwarded to rather than redirected to.
		String[] res = call("GET", "/nothing", null);
		assertEquals("404", res[0]);
		assertEquals("page /jsp/formpages/Error404.jsp null", res[2]);

		// A resourceid that is not a number gets the XML error with response code 4008.
		res = call("GET", "/AppManager/xml/ListMonitor?resourceid=abc", null);
		assertEquals("400", res[0]);
		assertTrue(res[2], res[2].contains("<response response-code=\"4008\">\n<message>The value of the parameter resourceid is not of type long.</message>"));

		// The v3 API reports the sort parameter it does not allow as a JSON error.
		res = call("GET", "/api/v3/monitors?limit=x&sort=1", null);
		assertEquals("400", res[0]);
		assertTrue(res[2], res[2].contains("{\"errors\":[{\"code\":\"EXTRA_PARAM_FOUND\",\"type\":\"ERROR\",\"message\":\"The parameter sort is not allowed.\"}"));

		// The Referer plus "&exparam=" and the display names of the two rejected fields become
		// errorFromNewMonitorpage on the forwarded 400 page.
		String ref = "http://localhost/updateScript.do?method=createscript";
		res = call("POST", "/updateScript.do", "method=createscript&displayname=a%2Fb&pollinterval=x", "Referer", ref);
		assertEquals("page /jsp/formpages/resolve400Error.jsp " + ref + "&exparam=Display Name,pollinterval", res[2]);
		// With send, sendError 403 and 400 forward to their pages with no errorFromNewMonitorpage
		// attribute, so it prints null.
		assertEquals("page /jsp/formpages/AccessRestricted.jsp null", call("GET", "/status?code=403&send=1", null)[2]);
		assertEquals("page /jsp/formpages/resolve400Error.jsp null", call("GET", "/status?code=400&send=1", null)[2]);
		// other codes fall back to Tomcat's own error report
		res = call("GET", "/status?code=500&send=1", null);
		assertEquals("500", res[0]);
		assertTrue(res[2], res[2].contains("HTTP Status 500"));
	}

	@Test
	public void contextSplit() {
		// getcontext answers the first path segment when a slash follows it, and "/" otherwise:
		// "/cas/" gives "cas", while "/a" and "/index.jsp" give "/".
		assertEquals("cas", AdventNetHostValve.getcontext("/cas/login"));
		assertEquals("cas", AdventNetHostValve.getcontext("/cas/"));
		assertEquals("/", AdventNetHostValve.getcontext("/"));
		assertEquals("/", AdventNetHostValve.getcontext("/a"));
		assertEquals("/", AdventNetHostValve.getcontext("/index.jsp"));
		assertEquals("ver4agent", AdventNetHostValve.getcontext("/ver4agent/DataServlet"));
	}

	private static String location(String[] res) {
		// The body is the failure message, so a wrong status shows what the server answered.
		assertEquals(res[2], "302", res[0]);
		// Strips scheme, host and the random port, leaving a path that can be compared.
		return res[1].replaceFirst("^http://localhost:\\d+", "");
	}

	/** Prints the parameters (sorted) and the CSRF status it receives. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			StringBuilder sb = new StringBuilder();
			// The TreeMap sorts parameter names, so the output order is the same on every run;
			// several values of one name are joined with commas.
			for (String name : new TreeMap<>(req.getParameterMap()).keySet()) {
				sb.append(name).append('=').append(String.join(",", req.getParameterValues(name))).append('\n');
			}
			// csrfStatus comes last and has no trailing newline.
			res.getWriter().print(sb.append("csrfStatus=").append(req.getAttribute("csrfStatus")));
		}
	}

	/** Answers the status of parameter code, by setStatus or (send) by sendError; update: roles_update of the session. */
	public static class StatusServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
			// A missing or non-numeric code throws NumberFormatException before any status is set.
			int code = Integer.parseInt(req.getParameter("code"));
			if (req.getParameter("update") != null) {
				// Stores the role list USERS plus the given role, which the host valve reads on
				// the next request of the same session.
				req.getSession().setAttribute("roles_update", new ArrayList<String>(Arrays.asList("USERS", req.getParameter("update"))));
			}
			// Code 500 is thrown, not set, so Tomcat's own error report handles it.
			if (code == 500) {
				throw new ServletException("failed");
			}
			if (req.getParameter("send") != null) {
				res.sendError(code);
				return;
			}
			res.setStatus(code);
			// Only reached by setStatus; the role check reflects the principal this request was
			// given.
			res.getWriter().print("OPERATOR=" + req.isUserInRole("OPERATOR"));
		}
	}

	/** The pages of jsp/formpages: names itself and the monitor form the 400 page would redirect to. */
	public static class PageServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// Prints null when no valve set errorFromNewMonitorpage.
			res.getWriter().print("page " + req.getRequestURI() + " " + req.getAttribute("errorFromNewMonitorpage"));
		}
	}
}
