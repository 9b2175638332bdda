/*
 * Extends the servlet container's form login so that a password check can be followed by a second
 * factor (an emailed or TOTP one-time code) before the user is registered. doAuthenticate is the
 * entry point and handles each request in order: account lockout, replay of the saved request,
 * cached login, then either a second-factor round or a first-factor (password or SAML) login.
 * State between requests lives in the container session: notes hold the saved request, the
 * submitted credentials and the half-authenticated principal, and tfa_* attributes carry deadlines
 * and one-shot messages that updateTFARequestAttributes moves into the request for the login page.
 * A first-factor success stores the principal note; the next form post that finds that note is
 * checked as an OTP and, if it is valid, registered.
 */
package com.calvodex.appmanager.tomcat.authenticator;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.server.framework.FreeEditionDetails;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APMMultiFactorAuthUtil;
import com.adventnet.appmanager.util.APMMultiFactorAuthUtil.TFA_TYPE;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.TFAOTPInfo;
import com.adventnet.appmanager.util.UserCreationUtil;
import com.adventnet.appmanager.util.UserSessionHandler;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;
import com.calvodex.metrack.util.TrackerUninstallUtil;
import com.calvodex.metrack.util.TrackerUtil;
import com.me.apm.server.audit.AuditUtil;
import com.me.apm.usermanagement.util.SAMLUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Realm;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.authenticator.SavedRequest;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.coyote.ContinueResponseTiming;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.LoginConfig;

/**
 * The only instance field is a logger, so every piece of login progress is kept in the session
 * rather than on the authenticator, which serves all requests.
 */
public class APMFormAuthenticator extends FormAuthenticator {

	/**
	 * Used for both the debug traces and the info-level trail of the second-factor steps.
	 */
	private final Log tfa_log = LogFactory.getLog(APMFormAuthenticator.class); //NO I18N

	/**
	 * Form field holding the one-time code typed on the second-factor screen; processMFAChallenge
	 * reads it.
	 */
	private static final String TWO_FACTOR_PARAM = "two_factor_password";

	/**
	 * Session note key for the APMUserPrincipal that passed the first factor but not yet the
	 * second; its presence alone is what matchTwoFactorRequest uses to treat a request as a
	 * second-factor request.
	 */
	private static final String APM_PRINCIPAL_NOTE = "APM_PASSWORD_PRINCIPAL";
	/**
	 * Parameter on form-action posts whose values "resendOTP" and "signinAgain" select the
	 * alternative second-factor actions in doAuthenticate.
	 */
	private static final String ACTION_PARAM = "action";
	private static final String TFA_TOTP_APP_CONFIGURE_PAGE = "/jsp/TFA.jsp";
	/**
	 * The tfa_* keys below name session attributes written during the second-factor flow and
	 * cleared together by clearTFASessionAttributes; several are copied onto request attributes
	 * for the login page.
	 */
	private static final String TFA_REQUEST_FAILURE = "tfa_request_failure";
	private static final String TFA_CHALLENGE_SUCCESS = "tfa_challenge_success";
	private static final String TFA_CHALLENGE_FAILURE = "tfa_challenge_failure";
	private static final String TFA_CHALLENGE_SHOWOTP_SCREEN = "tfa_challenge_showotp_screen";
	private static final String TFA_SEND_MAILOTP = "tfa_send_mailotp";
	/**
	 * Lock time shown to the user in seconds, computed by dividing a millisecond value by 1000.
	 */
	private static final String TFA_LOCKTIME_REMAINING = "tfa_locktime_remaining_seconds";
	private static final String TFA_FIRSTFACTOR_EXPIRED = "tfa_challenge_firstfactor_expired";
	private static final String TFA_TOTP_APP_NOTCONFIGURED = "tfa_totp_app_notconfigured";
	private static final String TFA_MAILSTATUS_FAILURE = "tfa_mail_status_failure";
	/**
	 * Holds an absolute deadline in epoch milliseconds, set once in processMFARequest, which
	 * didFirstFactorExpire compares with the current time.
	 */
	private static final String TFA_OTP_TIMEOUT = "tfa_otp_timeout_seconds";
	private static final String TFA_AUTHENTICATOR_TYPE = "tfa_authenticator_type";
	private static final String TFA_BROWSER_TRUSTDAYS = "tfa_browser_trust_validity";// 2FA properties to be updated in request.
	/**
	 * Request attribute telling the login page to render the second-factor or message view instead
	 * of the plain password form.
	 */
	private static final String TFA_SHOW_AMLOGIN_JSP = "tfa_show_amlogin_jsp";
	private static final String TFA_USER_MAILID = "tfa_user_mailid";

	/**
	 * Authenticate the user making this request, based on the specified login
	 * configuration. Return <code>true</code> if any specified constraint has been
	 * satisfied, or <code>false</code> if we have created a response challenge
	 * already.
	 *
	 * @param request
	 *            Request we are processing
	 * @param response
	 *            Response we are populating
	 *
	 * @exception IOException
	 *                if an input/output error occurs
	 */
	@Override
    protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {
		Session session = null;
		LoginConfig config = context.getLoginConfig();
        String contextPath = request.getContextPath();
        String requestURI = request.getDecodedRequestURI();
		// A login action is a post to the form action under this context; the resend and
		// sign-in-again flags below can only be true on such posts.
		boolean loginAction = requestURI.startsWith(contextPath) && requestURI.endsWith(Constants.FORM_ACTION);
		boolean resendAction = loginAction && "resendOTP".equals(request.getParameter(ACTION_PARAM));
		boolean signinAgainAction = loginAction && "signinAgain".equals(request.getParameter(ACTION_PARAM));
		// The SAML flow is marked by a session attribute "saml" equal to the string "true"; in
		// that flow the username comes from the session instead of the form.
		boolean isSAMLRequest = request.getSession(false) != null && "true".equals(request.getSession(false).getAttribute("saml"));
		try {
			String userName = request.getParameter(Constants.FORM_USERNAME);
			if(isSAMLRequest) {
				userName = (String) request.getSession(false).getAttribute(Constants.FORM_USERNAME);
			}
			// Only a valid username triggers the lockout check; with no username, flow falls
			// through to the normal steps.
			if (SecurityUtil.isValid(userName)) {
				String[] userNameArray = userName.trim().split("\\\\", 2);
				if(userNameArray.length > 1  ){
					userName = userNameArray[1];
				}
				UserSessionHandler ush = UserSessionHandler.getInstance();
				Long userId = Long.valueOf(DBUtil.getUserID(userName));
				Properties lockOutInfo = ush.fetchUserAccountLockoutInfo(userName, userId);
				// A locked account is answered here with an error page and false, so no credential
				// check runs. A positive accountLockTime means a timed lock whose unlock time is
				// passed to the page; otherwise the page reports a plain login restriction.
				if (lockOutInfo != null && lockOutInfo.getProperty("status", "Available").equals("Locked")) {
					Long accountLockTime = Long.parseLong(lockOutInfo.getProperty("accountLockTime"));
					String userErrorPage = "/jsp/UserError.jsp?errType=loginRestricted&username=" + userName;
					if (accountLockTime > 0L) {
						userErrorPage = "/jsp/UserError.jsp?errType=accountlock&uname=" + userName + "&timeOut="
								+ lockOutInfo.getProperty("accountUnLockTime");
					}
					RequestDispatcher disp = context.getServletContext().getRequestDispatcher(userErrorPage);
					disp.forward(request.getRequest(), response);
					return false;
				}
			}
		} catch (Exception ex) {
			// Any failure in the lockout lookup is only printed, and authentication continues as
			// if the account were not locked.
			ex.printStackTrace();
		}

		// Is this the re-submit of the original request URI after successful
		// authentication? If so, forward the *original* request instead.
		if (matchRequest(request)) {
			session = request.getSessionInternal(true);
			// Once the original request is being replayed, the stored username and password notes
			// are no longer needed for a cached login.
			if (cache) {
				session.removeNote(Constants.SESS_USERNAME_NOTE);
				session.removeNote(Constants.SESS_PASSWORD_NOTE);
			}
			if (restoreRequest(request, session)) {
				tfa_log.debug("Proceed to restored request."); //NO I18N
				return true;
			} else {
				tfa_log.debug("Restore of original request failed");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return false;
			}
		}

		try {
			// Records once per SAML session, as a Boolean, whether the first non-login URL reached
			// starts with the SAML server URL.
			if (isSAMLRequest && !loginAction && request.getSession(false).getAttribute("isProperProductURL") == null) {
				String url = request.getRequestURL().toString();
				request.getSession(false).setAttribute("isProperProductURL", url.startsWith(SAMLUtil.getServerURL()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A session that already carries an authenticated principal passes without any further
		// checks.
		if (checkForCachedAuthentication(request, response, true)) {
			return true;
		}

		boolean isTFARequest = matchTwoFactorRequest(request);
		APMUserPrincipal savedPrincipal = null;
		if (isTFARequest) {
			// The session is known to exist here, because matchTwoFactorRequest found the
			// principal note in it.
			session = request.getSessionInternal(false);
			savedPrincipal = (APMUserPrincipal) session.getNote(APM_PRINCIPAL_NOTE);
			// True means preProcessTFARequest has handled the request itself (expiry, resend or
			// sign-in-again), so processing stops here.
			boolean preProcessTFARequest = preProcessTFARequest(session, request, response, savedPrincipal, loginAction, resendAction, signinAgainAction);
			if(preProcessTFARequest){
				return false;
			}
		}

		if (!loginAction) {
			// Any request that is not a login post is saved and answered with the login page;
			// during a second-factor round that page is the OTP or TOTP setup screen.
			saveRequest(request, response, requestURI, session);
			if (!request.getResponse().isSuspended()) { // saveRequest did not redirect or send an error
				forwardToLoginPage(request, response, isTFARequest, savedPrincipal, config);
			}
			return false;
		}
		// Sends an interim 100 Continue to clients that asked for one, before the body with the
		// credentials is read.
		request.getResponse().sendAcknowledgement(ContinueResponseTiming.ALWAYS);

		// session - required for tfa and form auth
		if(isTFARequest) {
			//Two factor Process Start here.
			session = request.getSessionInternal(true);
			HttpSession httpSession = request.getSession();
			boolean tfaLoginFailure = true;
			try{
				// The stored OTP state for the half-authenticated user decides the code type and
				// the lockouts that processMFAChallenge checks.
				TFAOTPInfo totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(savedPrincipal.getUserId());
				tfa_log.info("2FA challenge action started. Authenticator type:"+totpInfo.getUserTFAType().toString()); //No I18N
				boolean isValid2FARequest = processMFAChallenge(request, httpSession, savedPrincipal, totpInfo);
				tfa_log.info("Is 2FA OTP from request valid : "+isValid2FARequest); //No I18N
				if(isValid2FARequest){
					// Marks the principal as having passed two factors before it is registered.
					savedPrincipal.setTFALogin(true);
					clearTFASessionAttributes(httpSession);
					tfa_log.debug("Register principal with session. is principal valid: "+(savedPrincipal != null)); //NO I18N
					// Registers using the credentials stored as notes during the first factor,
					// because the OTP form carries no password.
					register(request, response, savedPrincipal, HttpServletRequest.FORM_AUTH, (String) session.getNote(Constants.SESS_USERNAME_NOTE), (String) session.getNote(Constants.SESS_PASSWORD_NOTE));
					// Dropping the note ends the second-factor round; later requests are no longer
					// matched by matchTwoFactorRequest.
					session.removeNote(APM_PRINCIPAL_NOTE);
					httpSession.setAttribute(TFA_CHALLENGE_SUCCESS, true);
					// Set only after a successful code, and only if the user ticked the trust
					// option.
					setBrowserTrustCookie(request, response, savedPrincipal.getUserId());
					tfaLoginFailure = false;
				} else {
					httpSession.setAttribute(TFA_CHALLENGE_FAILURE, true);
				}
			} catch(Exception e){
				tfa_log.info("Exception in 2FA Challenge : '"+e.getMessage()+"'"); //No I18N
				e.printStackTrace();
				httpSession.setAttribute(TFA_CHALLENGE_FAILURE, true);
			}
			// Failed codes are audited under the principal's name, because the OTP form sends no
			// username parameter and the details would otherwise hold "-".
			if(tfaLoginFailure) {
				Properties loginDetails = getLoginUserDetails(request, isSAMLRequest);
				loginDetails.put("USERNAME", savedPrincipal.getName());
				loginDetails.put("DETAILS", "am.webclient.UM.session.incorrect.otp");
				UserUtil.insertIncorrectLoginDetails(loginDetails);
			}
		} else {
			// Session may still be null when no session existed; the check further down turns that
			// case into a session-expired answer.
			if (session == null) {
				session = request.getSessionInternal(false);
			}
			Realm realm = context.getRealm();
			// The configured encoding must be applied before any parameter is read, or non-ASCII
			// credentials are decoded with the default charset.
			if (characterEncoding != null) {
				request.setCharacterEncoding(characterEncoding);
			}
			String username = request.getParameter(Constants.FORM_USERNAME);
			String password = request.getParameter(Constants.FORM_PASSWORD);
			if(isSAMLRequest) {
					username = (String) request.getSession(false).getAttribute(Constants.FORM_USERNAME);
					password = (String) request.getSession(false).getAttribute(Constants.FORM_USERNAME);
			}
			//initializing the inactive sessiontimeout if server is restrated
			if (!UserSessionHandler.userSessionTimeoutUpdated) {
				SavedRequest saved = session == null ? null : (SavedRequest) session.getNote(Constants.FORM_REQUEST_NOTE);
				int inactiveTimeout = -1;
				if (saved != null && saved.getOriginalMaxInactiveInterval() > 0) {
					inactiveTimeout = saved.getOriginalMaxInactiveInterval();
				} else {
					inactiveTimeout = 1200;
				}
				UserSessionHandler.getInstance().scheduleInActiveSessionRemove(inactiveTimeout);
			}
			// Audit details are gathered before the credential check so that every failure branch
			// below can log them.
			Properties loginDetails = getLoginUserDetails(request, isSAMLRequest);
			if ((username != null) && (password != null)) {
			    // The full name, with any domain prefix, goes to the realm or SAML lookup, while
			    // the stripped actualUserName is used for the database and audit lookups.
			    String actualUserName = username;
			    String[] userNameArray = username.trim().split("\\\\", 2);
			    if(userNameArray.length > 1  ){
			        actualUserName = userNameArray[1];
			    }
				tfa_log.debug("Authenticating username - '" + username + "'");
				TrackerUninstallUtil.updateTrackerUninstallFile("LoginClicked");
				TrackerUtil.insertTimeforMetrack("LastLoginAttemptedTime");

				Principal passwordPrincipal = null;

				// SAML logins build the principal from the user tables without any password; other
				// logins first check whether this user may use anything besides SAML, and if not,
				// audit the attempt and show the error page.
				if(isSAMLRequest) {
					passwordPrincipal = samlAuthenticate(username);
				} else {
					if (!SAMLUtil.isOtherAuthAllowed(username)) {
						loginDetails.put("DETAILS", "am.webclient.usermanagement.saml.disable.other.auth.audit");
						UserUtil.insertIncorrectLoginDetails(loginDetails);
						forwardToErrorPage(request, response, config);
						return false;
					}
					passwordPrincipal = realm.authenticate(username, password);
				}
				//First factor authentication
				if (passwordPrincipal == null || !(passwordPrincipal instanceof APMUserPrincipal)) {
					tfa_log.debug("Password authentication of '" + actualUserName + "' was failure. Forwarding to error page.");
					if (!UserUtil.isUserHasBusinessHours(actualUserName)) {
						if (UserUtil.isUserExist(actualUserName)) {
							loginDetails.put("DETAILS", "am.webclient.UM.session.incorrect.password");
						} else {
							loginDetails.put("DETAILS", "am.webclient.UM.session.incorrect.username");
						}
						UserUtil.insertIncorrectLoginDetails(loginDetails);
					}
					forwardToErrorPage(request, response, config);
					return false;
				}
				APMUserPrincipal principal = (APMUserPrincipal) passwordPrincipal;
				if (session != null) {
					HttpSession mobileSession = request.getSession();
					// A user whose first role is "MANAGER" is refused when the session is flagged
					// as the mobile view; the request attribute lets the error page explain why.
					if (principal.getRoles().length > 0 && "MANAGER".equals(principal.getRoles()[0]) && "true".equals(mobileSession.getAttribute("mobile"))) {
						tfa_log.debug("Manager role login restricted in mobile view");
						request.setAttribute("MANAGER", true);
						forwardToErrorPage(request, response, config);
						return false;
					}
				}

				tfa_log.debug("Password authentication of '" + username + "' was successful");
				try {
					Long userId = Long.valueOf(DBUtil.getUserID(actualUserName));
					UserSessionHandler us = UserSessionHandler.getInstance();
					// True means the single-session check has already redirected to the
					// duplicate-session page.
					boolean restrictLatestLogin = validateSingleUserSession(request, response, us, actualUserName, userId);
					if (restrictLatestLogin) {
						return false;
					}

					boolean isForceChangePasswordEnabled = us.getForceChangePasswordStatus(String.valueOf(userId), actualUserName);
					boolean isPasswordExpired = us.isPasswordExpired(String.valueOf(userId), actualUserName);
					String usertype = FreeEditionDetails.getFreeEditionDetails().getUserType();
					// A trial super admin within seven days of installation skips the password
					// change.
					boolean skipPasswordChangeForTrialUser = "T".equals(usertype) && DBUtil.isSuperAdmin(actualUserName) && !AppManagerUtil.isDaysCrossedFromInstallation(7);
					// Flags are never set for SAML logins. passwordExpired is true only when
					// expiry is the sole reason: force=false with expired=true gives true, while
					// force=true with expired=true gives false.
					if (!isSAMLRequest && (!skipPasswordChangeForTrialUser) && (isForceChangePasswordEnabled || isPasswordExpired)) {
						principal.setPasswordUpdateRequired(true);
						principal.setPasswordExpired(!isForceChangePasswordEnabled && isPasswordExpired);
					}
				} catch (Exception ex) {
					// If any of these lookups fails, the flags stay unset and the login continues.
					tfa_log.info("APMFormAuthenticator :: doAuthenticate() :: Exception occurred while check the force change password for " + actualUserName + " user");
					ex.printStackTrace();
				}
				try {
					// FirstLoginTime is recorded only once, guarded by a global config entry, and
					// is skipped while the system property isDataPrePopulationStart is true.
					if (!DBUtil.hasGlobalConfigValue("FirstLoginTime") && !Boolean.getBoolean("isDataPrePopulationStart")) {
						TrackerUtil.insertTimeforMetrack("FirstLoginTime");
						DBUtil.insertIntoGlobalConfig("FirstLoginTime", "true");
					}
					TrackerUtil.insertTimeforMetrack("LastLoginTime");
					TrackerUninstallUtil.updateTrackerUninstallFile("LoginSuccess");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// With no session, the saved request is gone, so the attempt is audited and sent
				// to a fresh session's landing page, or answered with 408 if none is configured.
				if (session == null) {
					tfa_log.debug("User took so long to log on the session expired");
					loginDetails.put("DETAILS", "am.webclient.UM.session.expired");
					UserUtil.insertIncorrectLoginDetails(loginDetails);
					redirectToLandingPage(request, request.getSessionInternal(true), response, HttpServletResponse.SC_REQUEST_TIMEOUT, "authenticator.sessionExpired");
					return false;
				}

				// Credentials are stored before the challenge decision so that register can read
				// them now, or after the second factor succeeds.
				session.setNote(Constants.SESS_USERNAME_NOTE, username);
				session.setNote(Constants.SESS_PASSWORD_NOTE, password);
				// Passing false drops any stale principal note from an earlier half-finished login
				// before a new challenge starts.
				initiateChallengeAndsetPrincipal(request, response, session, principal, false);
			} else {
				// Reached when either field is missing; only the presence of each is logged, never
				// the values.
				loginDetails.put("DETAILS", "am.webclient.UM.session.invalid.values");
				UserUtil.insertIncorrectLoginDetails(loginDetails);
				tfa_log.info("Invalid values found for either username or password. username - "+(username != null) +", password - "+ (password != null));
			}
		}
		// Every path that reaches this point redirects to the saved URL. After a direct register,
		// that lets matchRequest replay it; after a challenge starts, the GET finds the principal
		// note and renders the OTP screen; after a failed code, it renders the failure.
		redirectToSavedRequestURL(session, request, response);
		return false;
	}

	/**
	 * Returns true only when the request has been answered or must not go on. The expiry check
	 * comes first, so an expired first factor overrides resend and sign-in-again. Outside login
	 * posts, only expiry can apply.
	 */
	private boolean preProcessTFARequest(Session session, Request request, HttpServletResponse response, APMUserPrincipal savedPrincipal, boolean loginAction, boolean resendAction, boolean signinAgainAction) throws IOException {

		tfa_log.info("Recieved 2FA Request : loginAction:"+loginAction+", SendOTPAction:"+resendAction+", signinAgainAction:"+signinAgainAction);
		boolean isFirstFactorExpired =  didFirstFactorExpire(request.getSession());
		if (isFirstFactorExpired || resendAction || signinAgainAction) {

			if(isFirstFactorExpired) {
				// Expiry discards the principal and every tfa_* attribute, leaving a message so
				// that the redirected GET shows the password form again.
				session.removeNote(APM_PRINCIPAL_NOTE);
				clearTFASessionAttributes(request.getSession());
				request.getSession().setAttribute(TFA_FIRSTFACTOR_EXPIRED, "Password login timed out. Please login again.");
				// Go to normal firstfactor login page.
			} else if (resendAction) {
				// Keeps the existing principal note and sends a fresh mail code; the caller then
				// stops processing.
				initiateChallengeAndsetPrincipal(request, response, session, savedPrincipal, true);
				return true;
			} else if (signinAgainAction) {
				// Sign-in-again abandons the second factor without a message, so the next page is
				// the password form.
				session.removeNote(APM_PRINCIPAL_NOTE);
				clearTFASessionAttributes(request.getSession());
			}
			redirectToSavedRequestURL(session, request, response);
			return true;
		}
		return false;
	}

	/**
	 * Without a saved request, the user goes to the landing page or gets a 400; otherwise the
	 * redirect points at the saved URL rebuilt by savedRequestURL.
	 */
	private void redirectToSavedRequestURL(Session session, Request request, HttpServletResponse response) throws IOException {
		String requestURI = savedRequestURL(session);
		tfa_log.debug( "Redirecting to original '" + requestURI + "'");
		if (requestURI == null) {
			redirectToLandingPage(request, session, response, HttpServletResponse.SC_BAD_REQUEST, "authenticator.formlogin");
		} else {
			Response internalResponse = request.getResponse();
			String location = response.encodeRedirectURL(requestURI);
			// HTTP/1.1 clients get 303 so that the login POST is followed by a GET; older
			// protocols get 302.
			if ("HTTP/1.1".equals(request.getProtocol())) {
				internalResponse.sendRedirect(location, HttpServletResponse.SC_SEE_OTHER);
			} else {
				internalResponse.sendRedirect(location, HttpServletResponse.SC_FOUND);
			}
		}
	}

	/**
	 * Registers at once when no second factor is needed. Otherwise it prepares the challenge and
	 * stores the principal note only if preparation succeeded, so a failure leaves the user at the
	 * password form with an error. A resend keeps the existing note even when the resend fails.
	 */
	private void initiateChallengeAndsetPrincipal(Request request, HttpServletResponse response, Session session, APMUserPrincipal principal, boolean sendMailOTPAction) {

		if(!sendMailOTPAction){
			session.removeNote(APM_PRINCIPAL_NOTE);
		}
		boolean isChallengeTwoFactorRequired = isChallengeTwoFactorRequired(request, response, principal);
		if (!isChallengeTwoFactorRequired) {
			register(request, response, principal, HttpServletRequest.FORM_AUTH, (String) session.getNote(Constants.SESS_USERNAME_NOTE), (String) session.getNote(Constants.SESS_PASSWORD_NOTE));
		} else {
			//processMFARequest here.
			tfa_log.info("Initiating two factor request process.");
			boolean isTFAProcessSuccess = processMFARequest(request, principal, sendMailOTPAction);
			tfa_log.info("Is Two factor request process success : "+isTFAProcessSuccess);
			if(isTFAProcessSuccess) {
				session.setNote(APM_PRINCIPAL_NOTE, principal);
			} else {
				request.getSession().setAttribute(TFA_REQUEST_FAILURE, "am.webclient.twofactor.process.failure");
			}
		}
	}

	/**
	 * A request for the bare context root, with an empty servlet path and no path info, is
	 * redirected to the root with a trailing slash instead of being saved: "/app?x=1" becomes
	 * "/app/?x=1".
	 */
	private void saveRequest( Request request, HttpServletResponse response, String requestURI, Session session) throws IOException {
		// Save this request and redirect to the form login page
        // If we're reloading the existing "login form", don't
        // save the request - just reload the login page
        if( (request.getServletPath().length() == 0)
            && request.getPathInfo() == null ) {
            // This is not a subcomponent of J_security_check
            // Construct this command relative to the context path itself
            StringBuilder location = new StringBuilder(requestURI).append('/');
            if (request.getQueryString() != null) {
                location.append('?').append(request.getQueryString());
            }
            response.sendRedirect(response.encodeRedirectURL(location.toString()));
            return;
        }

        // Save this request and redirect to the login page
        session = request.getSessionInternal(true);
        tfa_log.debug("Save request in session.");
        try {
            // Stores the request, including its body, under the form request note so that
            // matchRequest and restoreRequest can replay it after login; an IOException here means
            // the body was too large, which is answered with 403.
            saveRequest(request, session);
        } catch (IOException ioe) {
        	tfa_log.info("Request body too big to save during authentication : "+ioe.getMessage());
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                                sm.getString("authenticator.requestBodyTooBig"));
            return;
        }
	}

	private void forwardToLoginPage(Request request, HttpServletResponse response, boolean isTFARequest, APMUserPrincipal savedPrincipal, LoginConfig config) throws IOException {
		// getSession() creates a session if none exists, so the attribute reads below cannot meet
		// a null session.
		HttpSession httpSession = request.getSession();
		TFAOTPInfo totpInfo = null;
		if(isTFARequest) {
			tfa_log.info("Is TOTP App configuration page required : "+ (httpSession.getAttribute(TFA_TOTP_APP_NOTCONFIGURED) != null));
			totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(savedPrincipal.getUserId());
		}
		// Runs for every login page, so one-shot messages are shown and removed even outside the
		// second-factor flow.
		boolean showErrorMsg = updateTFARequestAttributes(request, httpSession, totpInfo);
		request.setAttribute(TFA_SHOW_AMLOGIN_JSP, isTFARequest || showErrorMsg);
		// processMFARequest stores this flag as the string "true", which is why it is compared as
		// a string. The setup page gets the QR image, the raw secret and the label; any failure
		// while building them is answered with 500.
		if("true".equals(httpSession.getAttribute(TFA_TOTP_APP_NOTCONFIGURED))) {
			try{
				String userName = savedPrincipal.getUserPrincipal().getName();
				request.setAttribute("CONFIG_QR", totpInfo.generateTOTPQRCodeImage(userName));
				request.setAttribute("TOTP_SECRET", totpInfo.getSecret());
				request.setAttribute("TOTP_LABEL", totpInfo.getTOTPLabel(userName));
				tfa_log.info("Successfully set TOTP App configuration attributes in request."); //No I18N
				response.setCharacterEncoding("UTF-8");
				RequestDispatcher disp = context.getServletContext().getRequestDispatcher(TFA_TOTP_APP_CONFIGURE_PAGE);
				disp.forward(request.getRequest(), response);
				tfa_log.info("Forwarding to '"+TFA_TOTP_APP_CONFIGURE_PAGE+"' page."); //No I18N
			} catch(Throwable t) {
				tfa_log.info("Exception in forwarding to '"+TFA_TOTP_APP_CONFIGURE_PAGE+"' - "+ t.getMessage()+"'");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			super.forwardToLoginPage(request, response, config);
		}
	}

	/**
	 * Returns true only when it has already redirected to the duplicate-session page. The check is
	 * skipped when single-session mode is off or the user is "reportadmin". An existing session is
	 * looked up under the key "<userId>_list".
	 */
	private boolean validateSingleUserSession(Request request, HttpServletResponse response, UserSessionHandler ush, String userName, Long userId) {
		HttpSession userSession = null;
		boolean restrictLatestLogin = false;
		String singleUserSessionBehavior = ush.getSingleUserSessionBehavior();
		if (ush.getSingleUserSessionEnabledStatus() && (!"reportadmin".equals(userName))) {
			userSession = ush.checkSessionForUserId(userId + "_list");
			if (userSession != null) {
				try {
					String remotehostaddr = (String) userSession.getAttribute("sessionHost");
					String remotehostname;
					try {
						// Reverse DNS lookup of the stored client address for the error page; on
						// failure, the raw address is shown instead.
						InetAddress ia = InetAddress.getByName(remotehostaddr);
						remotehostname = ia.getHostName();
					} catch (Exception uhe) {
						remotehostname = remotehostaddr;
					}

					// "AllowLatestLogin" ends all earlier sessions and lets this login proceed;
					// any other behaviour refuses the new login.
					if ("AllowLatestLogin".equals(singleUserSessionBehavior)) {
						tfa_log.debug("APMFormAuthenticator :: validateSingleUserSession() :: Terminating all the existing sessions, due to a latest login request ");
						UserSessionHandler.closeAllUserSessions(userName, String.valueOf(userId), "am.webclient.UM.session.logout.duplicateSessions.terminate.msg");
					} else {
						tfa_log.debug("APMFormAuthenticator :: validateSingleUserSession() :: Restricting the latest login, as the user is already logged in ");
						String urr = "/jsp/UserError.jsp?errType=duplicatesession&remotehost=" + remotehostname+"&username="+userName;
						response.sendRedirect(urr);
						restrictLatestLogin = true;
					}
				} catch (IllegalStateException e) {
					// getAttribute on an invalidated HttpSession throws IllegalStateException, so
					// the stale mapping is removed and the login is allowed.
					ush.removeSessionForUser(userName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return restrictLatestLogin;

	}

	/**
	 * Returns false when two-factor is not permitted, when the principal is a plugin or internal
	 * user, or when the browser holds a valid trust cookie. In the trusted case the principal is
	 * marked as a two-factor login without a challenge.
	 */
	private boolean isChallengeTwoFactorRequired(Request request, HttpServletResponse response, APMUserPrincipal principal) {
		boolean tfaDisabledInProps = AMAutomaticPortChanger.isTfauthenticationDisabled();
		boolean isTFAEnabled = APMMultiFactorAuthUtil.isTFAPermitted(tfaDisabledInProps);
		tfa_log.debug("Is challengeTwoFactor required : isTFAEnabled: "+isTFAEnabled);
		if(!isTFAEnabled){
			return false;
		}

		boolean isISC = (principal != null) && (principal.isPlugin() || principal.isInternalUser());
		tfa_log.info("Is challengeTwoFactor required for user: "+ principal.getDetailsToPrint());
		if (isISC) {
			return false;
		} else {
			boolean isBrowserTrusted = isBrowserTFATrusted(request, response, principal.getUserId());
			if(isBrowserTrusted){
				principal.setTFALogin(true);
			}
			tfa_log.info("Is challengeTwoFactor required : isBrowserTrusted: "+isBrowserTrusted);
			return !isBrowserTrusted;
		}
	}

	/**
	 * Moves one-shot session messages into request attributes and deletes them, so each is shown
	 * once. Among mail status, expiry and challenge failure, only the first present is copied; a
	 * request-failure message is copied separately and can be overwritten by the mail status.
	 * Returns whether the page should show a message.
	 */
	private boolean updateTFARequestAttributes(Request request, HttpSession httpSession, TFAOTPInfo totpInfo) {
		boolean showErrorMsg = true;
		if(httpSession.getAttribute(TFA_REQUEST_FAILURE) != null) {
			request.setAttribute("errormessage", httpSession.getAttribute(TFA_REQUEST_FAILURE));
			httpSession.removeAttribute(TFA_REQUEST_FAILURE);
		}

		if(httpSession.getAttribute(TFA_MAILSTATUS_FAILURE) != null) {
			// The resend-locked mail status shows the remaining resend lock time instead of the
			// OTP lock time.
			if(totpInfo != null && (httpSession.getAttribute(TFA_MAILSTATUS_FAILURE)).equals("am.webclient.tfa.mailotp.resend.locked")){
				request.setAttribute(TFA_LOCKTIME_REMAINING, (totpInfo.isResendMailOTPAttemptLocked()/1000L));
			}
			request.setAttribute("errormessage", httpSession.getAttribute(TFA_MAILSTATUS_FAILURE));
			httpSession.removeAttribute(TFA_MAILSTATUS_FAILURE);
		} else if(httpSession.getAttribute(TFA_FIRSTFACTOR_EXPIRED) != null) {
			request.setAttribute("errormessage", httpSession.getAttribute(TFA_FIRSTFACTOR_EXPIRED));
			httpSession.removeAttribute(TFA_FIRSTFACTOR_EXPIRED);
		} else if( httpSession.getAttribute(TFA_CHALLENGE_FAILURE) != null ) {
			request.setAttribute(TFA_CHALLENGE_FAILURE, httpSession.getAttribute(TFA_CHALLENGE_FAILURE));
			httpSession.removeAttribute(TFA_CHALLENGE_FAILURE);
		} else {
			showErrorMsg = false;
		}
		if(httpSession.getAttribute(TFA_SEND_MAILOTP) != null) {
            request.setAttribute(TFA_SEND_MAILOTP, httpSession.getAttribute(TFA_SEND_MAILOTP));
            httpSession.removeAttribute(TFA_SEND_MAILOTP);
		}
		// Lock values are remaining milliseconds: 90000 gives 90 seconds. A mail resend lock alone
		// counts only after more than five resend attempts.
		if(totpInfo != null && totpInfo.isOTPAttemptLocked() > 0){
			showErrorMsg = true;
			request.setAttribute(TFA_LOCKTIME_REMAINING, (totpInfo.isOTPAttemptLocked()/1000L));
		} else if( totpInfo != null && totpInfo.isResendMailOTPAttemptLocked() > 0 && totpInfo.getResendAttemptCount() > 5){
			showErrorMsg = true;
			request.setAttribute(TFA_LOCKTIME_REMAINING, (totpInfo.isResendMailOTPAttemptLocked()/1000L));
		}
		return showErrorMsg;
	}

	/**
	 * Redirects to the landing page (or the main menu) if there is one defined else
	 * issues an error.
	 *
	 * @param request
	 *            Request we are processing
	 * @param session
	 *            Session to store the request details
	 * @param response
	 *            Response we are populating
	 * @param responseErrorCode
	 *            The error code to be sent if there is no landing page defined
	 *
	 */
	private void redirectToLandingPage(Request request, Session session, HttpServletResponse response,
			int responseErrorCode,String errorMessage) throws IOException {
		// landingPage comes from the base authenticator's configuration.
		if (landingPage == null) {
			response.sendError(responseErrorCode, sm.getString(errorMessage));
		} else {
			String uri = request.getContextPath() + landingPage;
			// Saving a GET for the landing page makes the next successful login replay it through
			// matchRequest and restoreRequest.
			SavedRequest saved = new SavedRequest();
			saved.setMethod("GET");
			saved.setRequestURI(uri);
			saved.setDecodedRequestURI(uri);
			session.setNote(Constants.FORM_REQUEST_NOTE, saved);
			response.sendRedirect(response.encodeRedirectURL(uri));
		}
	}

	/**
	 * Without a deadline attribute it never reports expiry. Example: deadline 1000000 and now
	 * 1000500 give -500, so the first factor has expired.
	 */
	private boolean didFirstFactorExpire(HttpSession httpSession) {
		if(httpSession.getAttribute(TFA_OTP_TIMEOUT) != null){
			long firstFactorTimeOut = Long.parseLong(String.valueOf(httpSession.getAttribute(TFA_OTP_TIMEOUT))); // No I18N
			long currentTimeMillis = System.currentTimeMillis();
			tfa_log.info("Validating session integrity : First Factor time : ["+firstFactorTimeOut+"],Current time : ["+currentTimeMillis+"], Remaining: "+(firstFactorTimeOut - currentTimeMillis)+" millisecs." ); // No I18N
			if(firstFactorTimeOut - currentTimeMillis <= 0) {
				tfa_log.info("2FA request is invalid. User took so long to provide 2FA, so first factor expired."); // No I18N
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the session without creating one, so requests without a session are never second-factor
	 * requests.
	 */
	private boolean matchTwoFactorRequest(Request request) {
		Session session = request.getSessionInternal(false);
		if (session != null && session.getNote(APM_PRINCIPAL_NOTE) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Prepares the second factor and returns true if the user can be challenged. The type comes
	 * from a global setting rather than from the user. Any exception gives false, and the caller
	 * then records a failure message.
	 */
	private boolean processMFARequest(Request request, APMUserPrincipal principal, boolean sendMailOTP) {

		boolean isTFARequestSuccess = false;
		try {
			HttpSession session = request.getSession();
			Long userId = principal.getUserId();
			TFA_TYPE user_tfaType = APMMultiFactorAuthUtil.getTFAType();
			tfa_log.info("Prcoessing TFA request for type: "+user_tfaType.toString());
			TFAOTPInfo totpInfo = null;
			long firstFactorTimeout = APMMultiFactorAuthUtil.getFirstFactorTimeout(); //In milliseconds
			// For email, the OTP screen is always shown, but a code is mailed only on a resend
			// action; a fresh login just sets a flag so the page offers to send one. On a
			// successful send, the masked mail address is stored for display.
			if(TFA_TYPE.EMAIL.equals(user_tfaType)) {
				session.setAttribute(TFA_CHALLENGE_SHOWOTP_SCREEN, true);
				if(sendMailOTP) {
					String mailOTPStatus = APMMultiFactorAuthUtil.generateAndSendEmailOTPinMail(userId, principal.getUserPrincipal().getName());
					if("am.webclient.twofactor.mail.status.success".equals(mailOTPStatus)){
						totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(userId);
						session.setAttribute(TFA_USER_MAILID, AMSecurityUtil.maskEmail(totpInfo.getUserMailId()));
						isTFARequestSuccess = true;
					}
					session.setAttribute(TFA_MAILSTATUS_FAILURE, mailOTPStatus);
				} else {
					isTFARequestSuccess = true;
					session.setAttribute(TFA_SEND_MAILOTP, true);
				}
			} else if(TFA_TYPE.TOTP.equals(user_tfaType)){
				totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(userId);
				boolean totpStatus = totpInfo != null;
				if (totpStatus) {
					// A user whose TOTP app is not yet set up gets the setup page and double the
					// timeout to scan the code: a 300000 ms timeout becomes 600000. Missing OTP
					// info fails the request.
					if (!totpInfo.isAppConfigured()) {
						firstFactorTimeout = 2 * firstFactorTimeout;
						session.setAttribute(TFA_TOTP_APP_NOTCONFIGURED, "true");
					} else {
						session.setAttribute(TFA_CHALLENGE_SHOWOTP_SCREEN, true);
					}
				} else {
					tfa_log.info("TOTP Info is not available for user : " + userId + ", userName : " + principal.getName());
				}
				isTFARequestSuccess =  totpStatus;
			}

			if(isTFARequestSuccess){
				// The deadline is set only if absent, so a resend never extends the time allowed
				// since the password check.
				if (session.getAttribute(TFA_OTP_TIMEOUT) == null) {
					session.setAttribute(TFA_OTP_TIMEOUT, System.currentTimeMillis() + firstFactorTimeout);
				}
				session.setAttribute(TFA_AUTHENTICATOR_TYPE, user_tfaType.toString());
				session.setAttribute(TFA_BROWSER_TRUSTDAYS, APMMultiFactorAuthUtil.getTFABrowserCookieValidity());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isTFARequestSuccess;
	}

	/**
	 * Returns true only for a valid code that has not been used before. While an OTP lock or an
	 * email resend lock is active, it returns false without recording an attempt. Success clears
	 * TOTP attempts and marks the app configured on first use, or removes email OTP state so that
	 * code cannot be reused; failure records an attempt, which feeds the lock.
	 */
	private boolean processMFAChallenge(Request request, HttpSession httpSession, APMUserPrincipal principal, TFAOTPInfo user_otp) throws Exception {
		boolean otpChallengeSuccess = false;
		try {
			TFA_TYPE user_tfaType = user_otp.getUserTFAType();
			if(user_otp.isOTPAttemptLocked() > 0 || (TFA_TYPE.EMAIL.equals(user_tfaType) && user_otp.isResendMailOTPAttemptLocked() > 0)){
				tfa_log.info("2FA OTP attempt is locked till OTP attempt : "+(user_otp.isOTPAttemptLocked()/1000L)+" seconds or due to resendOTP attempts : "+user_otp.isResendMailOTPAttemptLocked());
				return false;
			}
			String two_factor_password = request.getParameter(TWO_FACTOR_PARAM);
			Long userId = principal.getUserId();
			boolean isValidOTP = user_otp.isValidOTP(two_factor_password);
			// isCompletedTOTP rejects a code already accepted once, so a valid code cannot be
			// replayed within its window.
			if (isValidOTP && !user_otp.isCompletedTOTP(two_factor_password)) {
				user_otp.addToCompletedTOTPList(two_factor_password);
				if(TFA_TYPE.TOTP.equals(user_tfaType)) {
					if(!user_otp.isAppConfigured()) {
						user_otp.setAppConfigured(true, userId);
					}
					user_otp.clearOTPAttempts();
				} else if(TFA_TYPE.EMAIL.equals(user_tfaType)) {
					APMMultiFactorAuthUtil.removeUserTFAOTPInfo(userId);
				}
				otpChallengeSuccess = true;
			} else {
				user_otp.recordOTPAttempt();
				tfa_log.info("2FA TOTP isValidOTP : " + isValidOTP+" | Completed OTP : "+user_otp.isCompletedTOTP(two_factor_password)+" - recorded attempt - "+user_otp.getTOTPAttemptCount());
			}

		} catch (Exception e) {
			// Exceptions are swallowed here, so the caller sees false rather than reaching its own
			// catch.
			e.printStackTrace();
		}
		return otpChallengeSuccess;
	}

	/**
	 * Any "APM-TFA-" cookie with a valid token for this user makes the browser trusted. The loop
	 * keeps going so that every invalid token cookie is expired in the response, using the same
	 * path it was set with; the browser only deletes a cookie whose path matches.
	 */
	private boolean isBrowserTFATrusted(Request request, HttpServletResponse response, Long userId) {
		boolean isBrowserTFATrusted = false;
		try{
			Cookie[] cookies = request.getCookies();
			for(int i = 0; i < cookies.length; i++) {
				if(cookies[i].getName().startsWith("APM-TFA-")) {
					String token = cookies[i].getValue();
					if(APMMultiFactorAuthUtil.isValidTFATrustToken(userId, token)){
						isBrowserTFATrusted = true;
					} else {
						cookies[i].setValue("");
						cookies[i].setMaxAge(0);
						cookies[i].setPath(Constants.FORM_ACTION);
						cookies[i].setSecure(request.isSecure());
						cookies[i].setHttpOnly(true);
						response.addCookie(cookies[i]);
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return isBrowserTFATrusted;
	}

	/**
	 * Issues a trust cookie only when the "trustBrowser" field is "on" and the configured validity
	 * is positive. A random 16-character name suffix lets several tokens coexist in one browser.
	 * The path limits the cookie to form-action posts; HttpOnly is always set, and Secure follows
	 * the request's scheme.
	 */
	private void setBrowserTrustCookie(HttpServletRequest request, HttpServletResponse response, Long userId){
		try{
			int validitySeconds = APMMultiFactorAuthUtil.getTFABrowserCookieValidityInSeconds();
			if (request.getParameter("trustBrowser") == null || (!request.getParameter("trustBrowser").equals("on")) || validitySeconds <= 0) { //No I18N
				return;
			}
			String cookieTokenValue = APMMultiFactorAuthUtil.addTwoFactorToken(userId);
			if(cookieTokenValue != null) {
				String cookieTokenName = "APM-TFA-" + AMSecurityUtil.getAlphaNumericValue(16);
				Cookie cookie = new Cookie(cookieTokenName, cookieTokenValue);
				cookie.setPath(Constants.FORM_ACTION);
				cookie.setSecure(request.isSecure());
				cookie.setHttpOnly(true);
				cookie.setMaxAge(validitySeconds);
				response.addCookie(cookie);
			}
			tfa_log.info("TFA trust Cookie added status : "+ (cookieTokenValue != null) );
		}
		catch(Exception e){
			tfa_log.info("Exception while adding trust Cookie "+e.getMessage());
		}
	}

	/**
	 * Removes every tfa_* key, so a later login starts without a stale deadline, lock display or
	 * message; removing an absent attribute has no effect.
	 */
	private void clearTFASessionAttributes(HttpSession httpSession) {
		httpSession.removeAttribute(TFA_OTP_TIMEOUT);
		httpSession.removeAttribute(TFA_REQUEST_FAILURE);
		httpSession.removeAttribute(TFA_CHALLENGE_SUCCESS);
		httpSession.removeAttribute(TFA_CHALLENGE_FAILURE);
		httpSession.removeAttribute(TFA_CHALLENGE_SHOWOTP_SCREEN);
		httpSession.removeAttribute(TFA_FIRSTFACTOR_EXPIRED);
		httpSession.removeAttribute(TFA_TOTP_APP_NOTCONFIGURED);
		httpSession.removeAttribute(TFA_MAILSTATUS_FAILURE);
		httpSession.removeAttribute(TFA_SEND_MAILOTP);
		httpSession.removeAttribute(TFA_AUTHENTICATOR_TYPE);
		httpSession.removeAttribute(TFA_BROWSER_TRUSTDAYS);
		httpSession.removeAttribute(TFA_SHOW_AMLOGIN_JSP);
		httpSession.removeAttribute(TFA_LOCKTIME_REMAINING);
		httpSession.removeAttribute(TFA_USER_MAILID);
		tfa_log.info("Successfully cleared TFA session attributes");
	}

	/**
	 * Builds audit properties from the form or SAML username: "-" when it is missing or empty,
	 * otherwise stripped of a domain prefix, plus the remote host, browser and OS parsed from
	 * User-Agent. Any exception returns whatever has been filled in so far.
	 */
	private Properties getLoginUserDetails(HttpServletRequest request, Boolean isSAMLRequest) {
		Properties loginDetails = new Properties();
		try{
			String username = request.getParameter(Constants.FORM_USERNAME);
			if(isSAMLRequest) {
				username = (String) request.getSession(false).getAttribute(Constants.FORM_USERNAME);
			}
			String userAgent = request.getHeader("User-Agent");
			if (username == null || "".equalsIgnoreCase(username)) {
				username = "-";
			} else {
				String[] userNameArray = username.trim().split("\\\\", 2);
				if (userNameArray.length > 1) {
					username = userNameArray[1];
				}
			}
			loginDetails.put("USERNAME", username);
			loginDetails.put("HOSTNAME", AuditUtil.changeLoopBackAddress(request.getRemoteHost()));
			loginDetails.put("BROWSER", AuditUtil.getBrowserNameFromUserAgent(userAgent));
			loginDetails.put("OS", AuditUtil.getOSFromUserAgent(userAgent));
		}catch(Exception ex){
			tfa_log.info("APMFormAuthenticator :: getLoginUserDetails() :: Exception occured while setting the user details in properties. Error Message: " + ex.getMessage());
		}
		return loginDetails;
	}

	/*
	 * If the SAML has been enabled to check whether the user have access to monitor group and operator group
	 */
	public static Principal samlAuthenticate(String username)  {

		ResultSet rs = null;
		PreparedStatement ps = null;

		try {

			Boolean isDomainUser = UserUtil.isDomainUser(username);
			ArrayList<String> list = new ArrayList<String>();
			String loginUserName = null;
			Long loginUserId = null;
			String loginUserRole = null;
			Integer isDelegatedAdmin = null;
			// Non-domain users keep permission 1, so the admin downgrade below never applies to
			// them.
			Integer loginUserPermission = 1; // Permission 1 means domain enabled


			// The name is matched case-insensitively through UPPER on both sides. Domain users
			// also join the domain tables to read PERMISSION. Only the first row, ordered by
			// GROUPNAME, is used.
			String loginCheckQuery = "SELECT UPT.USERID,UPT.USERNAME,UGT.GROUPNAME,UPT.RESTRICTEDADMIN FROM AM_UserPasswordTable UPT,AM_UserGroupTable UGT WHERE UPT.USERNAME=UGT.USERNAME AND UPPER(UPT.USERNAME) = ? ORDER BY GROUPNAME";
			if(isDomainUser) {
				loginCheckQuery = "SELECT UPT.USERID,UPT.USERNAME,UGT.GROUPNAME,UPT.RESTRICTEDADMIN,DC.PERMISSION FROM AM_UserPasswordTable UPT ,AM_UserGroupTable UGT ,AM_DOMAINCONTROLLERS DC,AM_DOMAINUSER_MAPPER DUM WHERE UPT.USERNAME=UGT.USERNAME AND DC.ID=DUM.DOMAINID AND DUM.USERID=UPT.USERID AND UPPER(UPT.USERNAME) = ? ORDER BY GROUPNAME";
			}
			ps = AMConnectionPool.getPreparedStatement(loginCheckQuery);
			ps.setString(1, username.toUpperCase());

			rs = AMConnectionPool.executeQuery(ps);
			if(rs.next()) {
				loginUserId = rs.getLong("USERID");
				loginUserName = rs.getString("USERNAME");
				loginUserRole = rs.getString("GROUPNAME");
				isDelegatedAdmin = rs.getInt("RESTRICTEDADMIN");
				if (isDomainUser) {
					loginUserPermission = rs.getInt("PERMISSION");
				}

				// An admin or enterprise admin whose domain has permission 0 is downgraded:
				// RESTRICTEDADMIN 0 gives [OPERATOR], anything else gives [USERS]. Otherwise the
				// group is kept, and admins also get USERS, so ADMIN with permission 1 gives
				// [ADMIN, USERS].
				if ((UserCreationUtil.ROLES.ADMIN.toString().equalsIgnoreCase(loginUserRole) || UserCreationUtil.ROLES.ENTERPRISEADMIN.toString().equalsIgnoreCase(loginUserRole)) && loginUserPermission == 0) {
					if (isDelegatedAdmin == 0) {
						list.add(UserCreationUtil.ROLES.OPERATOR.toString());
					} else {
						list.add(UserCreationUtil.ROLES.USERS.toString());
					}
				} else {
					list.add(loginUserRole);
					if (UserCreationUtil.ROLES.ADMIN.toString().equalsIgnoreCase(loginUserRole) || UserCreationUtil.ROLES.ENTERPRISEADMIN.toString().equalsIgnoreCase(loginUserRole)) {
						list.add(UserCreationUtil.ROLES.USERS.toString());
					}
				}

			} else {
				return null;
			}

			Boolean isValidateBusinessHours = UserUtil.validateBusinessHours(username);
			if(!isValidateBusinessHours) {
				return null;
			}

			// The principal has no password and is flagged as a SAML login; doAuthenticate skips
			// the password-change flags for such logins.
			APMUserPrincipal customUserPrincipal = new APMUserPrincipal(loginUserName, null, list, loginUserId);

			customUserPrincipal.setSAMLLogin(true);
			return customUserPrincipal;
		} catch(Exception ex) {
			AMLog.debug("APMFormAuthenticator :: samlAuthenticate() :: Exception while getting the generating user principal during SAML User Login User Monitor Group Mapping. Error Message: "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			// The result set and statement are closed on every path, including the early returns.
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}

	/**
	 * Rebuilds the saved URI with its query string. A missing saved request yields null, which the
	 * callers turn into the landing page or an error.
	 */
	@Override
	protected  String savedRequestURL(Session session) {
		SavedRequest saved = (SavedRequest) session.getNote(Constants.FORM_REQUEST_NOTE);
		if (saved == null) {
			return (null);
		}
		StringBuilder sb = new StringBuilder(saved.getRequestURI());
		if (saved.getQueryString() != null) {
			sb.append('?');
			sb.append(saved.getQueryString());
		}

		// Some user agents interpret the Location header with two leading
		// slashes as a protocol-relative URI resulting in a URL like
		// https://redirectedhost//path/to/resource
		// Since the first segement is normally treated as the host, we can just
		// reduce the leading double slash to a single slash without altering
		// the interpreted URI.
		// If there are more than two leading slashes, reduce them to a single
		// slash
		// as the same logic applies.
		while (sb.length() > 1 && sb.charAt(1) == '/') {
			sb.deleteCharAt(0);
		}
		return sb.toString();
	}
}
