package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * The logged in users' sessions (for the single user session setting), account lockout after
 * incorrect logins and the password change rules. Settings are rows of AM_GLOBALCONFIG.
 */
public class UserSessionHandler {

	/**
	 * Set to true once the cleanup timer is scheduled. The authenticator schedules it at the first
	 * login after a start.
	 */
	public static boolean userSessionTimeoutUpdated = false;

	private static UserSessionHandler handler = new UserSessionHandler();

	/** "<userid>_list" -> the sessions of that user, userName -> "<userid>_list" */
	private Hashtable<String, Vector<HttpSession>> userSessions = new Hashtable<String, Vector<HttpSession>>();
	/**
	 * userName -> "<userid>_list". Names that differ in case are separate keys.
	 */
	private Hashtable<String, String> userKeys = new Hashtable<String, String>();
	private Timer sessionTimer;

	public static UserSessionHandler getInstance() {
		return handler;
	}

	/** Records a logged in session of the user; the webclient calls it once the login is done. */
	public void addUserSession(String userName, Long userId, HttpSession session, String remoteHost) {
		// The client host is kept on the session so a later duplicate login can name it.
		session.setAttribute("sessionHost", remoteHost);
		// For example, user id 42 gives the key "42_list".
		String key = userId + "_list";
		userKeys.put(userName, key);
		Vector<HttpSession> sessions = userSessions.get(key);
		if (sessions == null) {
			sessions = new Vector<HttpSession>();
			userSessions.put(key, sessions);
		}
		// The same session recorded twice is kept once.
		if (!sessions.contains(session)) {
			sessions.add(session);
		}
	}

	/**
	 * Returns the first recorded session of the key. A missing or empty list gives null.
	 */
	public HttpSession checkSessionForUserId(String key) {
		Vector<HttpSession> sessions = userSessions.get(key);
		return (sessions == null || sessions.isEmpty()) ? null : sessions.firstElement();
	}

	/**
	 * Drops the records only; the sessions themselves are not invalidated.
	 */
	public void removeSessionForUser(String userName) {
		String key = userKeys.remove(userName);
		if (key != null) {
			userSessions.remove(key);
		}
	}

	public static void closeAllUserSessions(String userName, String userId, String reason) {
		// userId must be the same id as in addUserSession: "42" builds the same key "42_list". The
		// records are removed before the sessions are invalidated.
		Vector<HttpSession> sessions = handler.userSessions.remove(userId + "_list");
		handler.userKeys.remove(userName);
		if (sessions == null) {
			return;
		}
		for (HttpSession session : sessions) {
			try {
				// A session already invalidated throws IllegalStateException and is skipped.
				session.invalidate();
			} catch (IllegalStateException alreadyInvalid) {
			}
		}
		AMLog.debug("UserSessionHandler : closed " + sessions.size() + " session(s) of " + userName + " : " + reason); //No I18N
	}

	/** Drops, every minute, the sessions that ended or were idle longer than the timeout. */
	public synchronized void scheduleInActiveSessionRemove(final int inactiveTimeoutSeconds) {
		// Rescheduling cancels the earlier timer, so one cleanup task runs. The timer thread is a
		// daemon.
		if (sessionTimer != null) {
			sessionTimer.cancel();
		}
		sessionTimer = new Timer("UserSessionRemover", true); //No I18N
		sessionTimer.schedule(new TimerTask() {
			public void run() {
				long now = System.currentTimeMillis();
				for (Enumeration<String> keys = userSessions.keys(); keys.hasMoreElements();) {
					Vector<HttpSession> sessions = userSessions.get(keys.nextElement());
					if (sessions == null) { // closed by closeAllUserSessions meanwhile
						continue;
					}
					// Iterates over a copy so that removing from sessions does not disturb the
					// loop. Removed sessions are only forgotten, not invalidated.
					for (HttpSession session : new Vector<HttpSession>(sessions)) {
						try {
							// inactiveTimeoutSeconds is multiplied as a long: 1200 gives 1,200,000
							// ms. An ended session throws IllegalStateException and is removed.
							if (now - session.getLastAccessedTime() > inactiveTimeoutSeconds * 1000L) {
								sessions.remove(session);
							}
						} catch (IllegalStateException ended) {
							sessions.remove(session);
						}
					}
				}
			}
		}, 60000L, 60000L);
		userSessionTimeoutUpdated = true;
	}

	public boolean getSingleUserSessionEnabledStatus() {
		return DBUtil.getGlobalConfigValueasBoolean("am.singleusersession.enabled"); //No I18N
	}

	/** @return AllowLatestLogin (the older sessions end) or RestrictLatestLogin */
	public String getSingleUserSessionBehavior() {
		// When unset, the setting defaults to RestrictLatestLogin.
		return DBUtil.getGlobalConfigValue("am.singleusersession.behavior", "RestrictLatestLogin"); //No I18N
	}

	/**
	 * An account is locked once it has am.account.lockout.attempts incorrect logins (password or OTP)
	 * within am.account.lockout.duration minutes, until the oldest of them is that old.
	 * A duration of 0 keeps it locked (loginRestricted) until an administrator clears the rows.
	 */
	public Properties fetchUserAccountLockoutInfo(String userName, Long userId) {
		Properties info = new Properties();
		info.setProperty("status", "Available"); //No I18N
		if (!DBUtil.getGlobalConfigValueasBoolean("am.account.lockout.enabled")) { //No I18N
			return info;
		}
		// A non-numeric setting throws here, before the try.
		int attempts = Integer.parseInt(DBUtil.getGlobalConfigValue("am.account.lockout.attempts", "5")); //No I18N
		long lockMinutes = Long.parseLong(DBUtil.getGlobalConfigValue("am.account.lockout.duration", "30")); //No I18N
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT LOGINTIME FROM AM_INCORRECTLOGINDETAILS WHERE UPPER(USERNAME)=? AND DETAILS IN ('am.webclient.UM.session.incorrect.password','am.webclient.UM.session.incorrect.otp') ORDER BY LOGINTIME DESC"); //No I18N
			ps.setString(1, userName.toUpperCase());
			rs = AMConnectionPool.executeQuery(ps);
			int count = 0;
			// Reads at most `attempts` rows, newest first, so the cursor stops on the attempts-th
			// newest incorrect login. With attempts 0 or less the cursor never moves, getLong
			// below throws, and the status stays Available.
			while (count < attempts && rs.next()) {
				count++;
			}
			if (count < attempts) {
				return info;
			}
			// For example, if the 5th newest incorrect login was at 10:00 and the duration is 30,
			// the account unlocks at 10:30.
			long unlockTime = rs.getLong(1) + lockMinutes * 60000L;
			// A duration of 0 always locks.
			if (lockMinutes == 0L || unlockTime > System.currentTimeMillis()) {
				info.setProperty("status", "Locked"); //No I18N
				info.setProperty("accountLockTime", String.valueOf(lockMinutes));
				info.setProperty("accountUnLockTime", String.valueOf(unlockTime));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return info;
	}

	/**
	 * Returns {FORCECHANGE, LASTCHANGEDTIME in ms}. It is null when there is no row or on any
	 * error, including a userId that is not numeric.
	 */
	private long[] getPasswordDetails(String userId) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT FORCECHANGE,LASTCHANGEDTIME FROM AM_USERPASSWORDPOLICY WHERE USERID=?"); //No I18N
			ps.setLong(1, Long.parseLong(userId));
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return new long[] { rs.getInt(1), rs.getLong(2) };
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}

	public boolean getForceChangePasswordStatus(String userId, String userName) {
		long[] details = getPasswordDetails(userId);
		// Only FORCECHANGE exactly 1 counts.
		return details != null && details[0] == 1;
	}

	/** A password is expired am.password.expiry.days (0: never) after it was last changed. */
	public boolean isPasswordExpired(String userId, String userName) {
		long days = Long.parseLong(DBUtil.getGlobalConfigValue("am.password.expiry.days", "0")); //No I18N
		long[] details = getPasswordDetails(userId);
		// For example, 90 days adds 7,776,000,000 ms to the last change time.
		return days > 0 && details != null && details[1] + days * 24 * 60 * 60 * 1000L < System.currentTimeMillis();
	}
}
