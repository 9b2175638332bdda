/*
 * Serves the two factor login: settings read from the global configuration with defaults, a
 * per-user TOTP secret created on first use, trusted browser tokens stored with an expiry time,
 * and mail OTPs sent over SMTP. The static userOTPInfo table, keyed by user id, is the shared
 * state: getUserTFAOTPInfo fills it for TOTP, and generateAndSendEmailOTPinMail fills it for mail.
 * An entry whose type differs from the one wanted is dropped or replaced. The database helpers
 * catch their errors and answer null, false or a status key instead of throwing.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Two factor authentication: settings (AM_GLOBALCONFIG), the users' TOTP secrets
 * (AM_USER_TFA_DETAILS), trusted browsers (AM_TFA_TRUSTED_BROWSERS) and the mail OTP.
 */
public class APMMultiFactorAuthUtil {

	/**
	 * getTFAType upper-cases the setting, so "email" maps to EMAIL; any other unknown value makes
	 * valueOf throw IllegalArgumentException.
	 */
	public enum TFA_TYPE {
		TOTP, EMAIL
	}

	/**
	 * Each single get, put or remove on this Hashtable is synchronized.
	 */
	private static Hashtable<Long, TFAOTPInfo> userOTPInfo = new Hashtable<Long, TFAOTPInfo>();

	public static boolean isTFAPermitted(boolean tfaDisabledInProps) {
		// A missing setting counts as false, because getGlobalConfigValueasBoolean defaults to
		// "false" and needs "true" in any case.
		return !tfaDisabledInProps && DBUtil.getGlobalConfigValueasBoolean("am.twofactor.enabled"); //No I18N
	}

	public static TFA_TYPE getTFAType() {
		return TFA_TYPE.valueOf(DBUtil.getGlobalConfigValue("am.twofactor.type", "TOTP").toUpperCase()); //No I18N
	}

	/** @return milliseconds a password login waits for its second factor */
	public static long getFirstFactorTimeout() {
		// Seconds become milliseconds: the default 180 gives 180000. A non-numeric setting throws
		// NumberFormatException.
		return Long.parseLong(DBUtil.getGlobalConfigValue("am.twofactor.firstfactor.timeout", "180")) * 1000L; //No I18N
	}

	/** @return days a browser stays trusted, 0: trusting is off */
	public static int getTFABrowserCookieValidity() {
		return Integer.parseInt(DBUtil.getGlobalConfigValue("am.twofactor.browser.trustdays", "30")); //No I18N
	}

	public static int getTFABrowserCookieValidityInSeconds() {
		// Days become seconds: the default 30 gives 30*86400 = 2592000.
		return getTFABrowserCookieValidity() * 24 * 60 * 60;
	}

	public static TFAOTPInfo getUserTFAOTPInfo(Long userId) {
		TFA_TYPE type = getTFAType();
		TFAOTPInfo info = userOTPInfo.get(userId);
		// A cached entry is reused only while its type matches the configured type, so switching
		// the type discards the old entry.
		if (info != null && type.equals(info.getUserTFAType())) {
			return info;
		}
		userOTPInfo.remove(userId);
		// Mail OTP state is created only by generateAndSendEmailOTPinMail, so under EMAIL with no
		// matching entry this returns null.
		if (!TFA_TYPE.TOTP.equals(type)) {
			return null;
		}
		// Ensures the row exists before the select, so a first-time user gets a secret here.
		handleNewUserTOTP(userId);
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT SECRET,APPCONFIGURED FROM AM_USER_TFA_DETAILS WHERE USERID=?"); //No I18N
			ps.setLong(1, userId);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				// Only APPCONFIGURED 1 counts as configured.
				info = new TFAOTPInfo(TFA_TYPE.TOTP, rs.getString("SECRET"), rs.getInt("APPCONFIGURED") == 1, null);
				userOTPInfo.put(userId, info);
				return info;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		// Reached when no row exists or the query failed. Nothing is cached then, so the next call
		// tries again.
		return null;
	}

	public static void removeUserTFAOTPInfo(Long userId) {
		userOTPInfo.remove(userId);
	}

	/** Gives a user without one a new TOTP secret, its authenticator app not yet configured. */
	public static void handleNewUserTOTP(Long userId) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID FROM AM_USER_TFA_DETAILS WHERE USERID=?"); //No I18N
			ps.setLong(1, userId);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				// An existing secret is kept; nothing is inserted.
				return;
			}
			// Releases the select's resources before ps is reused for the insert. rs is set to
			// null so the finally block does not close it a second time.
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			rs = null;
			ps = AMConnectionPool.getPreparedStatement("INSERT INTO AM_USER_TFA_DETAILS (USERID,SECRET,APPCONFIGURED) VALUES (?,?,0)"); //No I18N
			ps.setLong(1, userId);
			ps.setString(2, TFAOTPInfo.generateSecret());
			ps.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}

	static void updateTOTPAppConfigured(Long userId, boolean appConfigured) {
		executeUpdate("UPDATE AM_USER_TFA_DETAILS SET APPCONFIGURED=? WHERE USERID=?", appConfigured ? 1 : 0, userId); //No I18N
	}

	/**
	 * Binds the values in order to parameters 1..n and reports failure as false instead of
	 * throwing.
	 */
	private static boolean executeUpdate(String query, Object... values) {
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(query);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(null, ps);
		}
	}

	/** @return the token of a newly trusted browser, null if it could not be stored */
	public static String addTwoFactorToken(Long userId) {
		String token = AMSecurityUtil.getRandomHexString(32);
		// With the default 30 days the expiry lies 2592000 s × 1000 = 2592000000 ms ahead. A
		// setting of 0 sets it to now, and the strict check in isValidTFATrustToken then never
		// accepts the token.
		long expiry = System.currentTimeMillis() + getTFABrowserCookieValidityInSeconds() * 1000L;
		return executeUpdate("INSERT INTO AM_TFA_TRUSTED_BROWSERS (USERID,TOKEN,EXPIRYTIME) VALUES (?,?,?)", userId, token, expiry) ? token : null; //No I18N
	}

	public static boolean isValidTFATrustToken(Long userId, String token) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT EXPIRYTIME FROM AM_TFA_TRUSTED_BROWSERS WHERE USERID=? AND TOKEN=?"); //No I18N
			ps.setLong(1, userId);
			ps.setString(2, token);
			rs = AMConnectionPool.executeQuery(ps);
			// The token is valid only if its row exists and its expiry is strictly after now.
			// Expired rows are not deleted here.
			return rs.next() && rs.getLong(1) > System.currentTimeMillis();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return false;
	}

	/** Sends a new OTP to the user's mail address through the SMTP server of the settings. @return the status key */
	public static String generateAndSendEmailOTPinMail(Long userId, String userName) {
		// Reuses a cached EMAIL entry, so resend attempts keep counting across calls. Otherwise a
		// fresh EMAIL entry replaces whatever was cached, including a TOTP one.
		TFAOTPInfo info = userOTPInfo.get(userId);
		if (info == null || !TFA_TYPE.EMAIL.equals(info.getUserTFAType())) {
			info = new TFAOTPInfo(TFA_TYPE.EMAIL, null, true, null);
			userOTPInfo.put(userId, info);
		}
		// Short-circuit: recordResendAttempt runs only when not locked. A false from it also
		// refuses, and nothing is sent.
		if (info.isResendMailOTPAttemptLocked() > 0 || !info.recordResendAttempt()) {
			return "am.webclient.tfa.mailotp.resend.locked"; //No I18N
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		String mailId = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT EMAILID FROM AM_UserPasswordTable WHERE USERID=?"); //No I18N
			ps.setLong(1, userId);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				mailId = rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		// A missing row, a null address or an invalid address all give nomailid, after the resend
		// attempt has already been recorded.
		if (mailId == null || !UserUtil.isValidEmail(mailId)) {
			return "am.webclient.twofactor.mail.status.nomailid"; //No I18N
		}
		try {
			Properties props = new Properties();
			// Defaults to localhost, port 25, when the settings are absent.
			props.put("mail.smtp.host", DBUtil.getGlobalConfigValue("am.mailserver.host", "localhost")); //No I18N
			props.put("mail.smtp.port", DBUtil.getGlobalConfigValue("am.mailserver.port", "25")); //No I18N
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(DBUtil.getGlobalConfigValue("am.mailserver.from", "appmanager@localhost"))); //No I18N
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(mailId));
			message.setSubject("Applications Manager - One time password"); //No I18N
			message.setSentDate(new Date());
			// The minutes use integer division, e.g. a validity of 300000 ms prints 5.
			message.setText("Hi " + userName + ",\n\nYour one time password to log in to Applications Manager is " + info.generateMailOTP(mailId) + "\nIt is valid for " + (TFAOTPInfo.MAIL_OTP_VALIDITY_MILLIS / 60000L) + " minutes.\n"); //No I18N
			Transport.send(message);
			return "am.webclient.twofactor.mail.status.success"; //No I18N
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while building or sending the mail gives the failure key.
			return "am.webclient.twofactor.mail.status.failure"; //No I18N
		}
	}
}
