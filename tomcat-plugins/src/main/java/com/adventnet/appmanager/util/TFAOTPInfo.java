/*
 * Holds one user's second-factor state and checks submitted codes against it. TOTP codes are
 * recomputed from the Base32 secret for the current 30-second step and its neighbours. Mail codes
 * are compared with the last generated code until it expires. A table of recently accepted TOTP
 * codes lets a reuse be detected, and attempt counters with lock deadlines throttle guesses and
 * resends. Every method that changes the counters, locks, mail code or used-code table is
 * synchronized on the instance.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.util.APMMultiFactorAuthUtil.TFA_TYPE;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;

/**
 * One user's second factor: the TOTP secret (RFC 6238) or the OTP sent in a mail,
 * with the attempts made against it.
 */
public class TFAOTPInfo {

	/**
	 * A time in milliseconds divided by this gives the TOTP counter, e.g. 95000 / 30000 = 3.
	 */
	public static final long TOTP_STEP_MILLIS = 30000L;
	/**
	 * Steps tried on each side of the current one: with 1, counters c-1, c and c+1 are checked.
	 */
	public static final int TOTP_WINDOW = 1;
	public static final int MAX_OTP_ATTEMPTS = 5;
	public static final int MAX_RESEND_ATTEMPTS = 5;
	/**
	 * 5 minutes, used by both the OTP lock and the resend lock.
	 */
	public static final long ATTEMPT_LOCK_MILLIS = 5 * 60 * 1000L;
	public static final long MAIL_OTP_VALIDITY_MILLIS = 5 * 60 * 1000L;
	private static final String ISSUER = "ApplicationsManager"; //No I18N

	private TFA_TYPE tfaType;
	private String secret;
	private boolean appConfigured;
	private String userMailId;
	private String mailOTP;
	private long mailOTPExpiry;
	private int otpAttemptCount;
	private long otpLockedTill;
	private int resendAttemptCount;
	private long resendLockedTill;
	/**
	 * Maps each accepted TOTP code to the time it was added; isCompletedTOTP purges old entries.
	 */
	private Hashtable<String, Long> completedTOTPs = new Hashtable<String, Long>();

	public TFAOTPInfo(TFA_TYPE tfaType, String secret, boolean appConfigured, String userMailId) {
		this.tfaType = tfaType;
		this.secret = secret;
		this.appConfigured = appConfigured;
		this.userMailId = userMailId;
	}

	public TFA_TYPE getUserTFAType() {
		return tfaType;
	}

	public String getSecret() {
		return secret;
	}

	public String getUserMailId() {
		return userMailId;
	}

	public boolean isAppConfigured() {
		return appConfigured;
	}

	/**
	 * Updates the field and persists the flag for the given user id.
	 */
	public void setAppConfigured(boolean appConfigured, Long userId) {
		this.appConfigured = appConfigured;
		APMMultiFactorAuthUtil.updateTOTPAppConfigured(userId, appConfigured);
	}

	/**
	 * 20 random bytes (160 bits) encode to exactly 32 Base32 characters, with no padding.
	 */
	public static String generateSecret() {
		byte[] key = new byte[20];
		new SecureRandom().nextBytes(key);
		return new Base32().encodeToString(key);
	}

	/** RFC 6238 / 4226: HMAC-SHA1 of the time step counter, dynamic truncation, 6 digits. */
	public static String generateTOTP(byte[] key, long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1"); //No I18N
		mac.init(new SecretKeySpec(key, "HmacSHA1")); //No I18N
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		// Dynamic truncation: the low 4 bits of the last byte give an offset of 0..15. With the
		// 20-byte SHA1 result, offset+3 is at most 18, so all four reads stay in the array.
		int offset = hash[hash.length - 1] & 0xf;
		// Masking with 0x7f clears the sign bit, so the 31-bit value and the modulo below are
		// never negative.
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		// Keeps the last six decimal digits, zero-padded, e.g. 1234567 gives 234567 and 42 gives
		// 000042.
		return String.format("%06d", binary % 1000000); //No I18N
	}

	public boolean isValidTOTP(String otp, long timeMillis) throws Exception {
		// Decodes the Base32 secret into the raw key bytes that generateTOTP takes.
		byte[] key = new Base32().decode(secret);
		long counter = timeMillis / TOTP_STEP_MILLIS;
		// Returns at the first counter in the window whose code matches.
		for (int i = -TOTP_WINDOW; i <= TOTP_WINDOW; i++) {
			if (generateTOTP(key, counter + i).equals(otp)) {
				return true;
			}
		}
		return false;
	}

	public boolean isValidOTP(String otp) throws Exception {
		// Only input that is exactly six digits after trimming reaches a comparison.
		if (otp == null || !otp.trim().matches("\\d{6}")) {
			return false;
		}
		otp = otp.trim();
		if (TFA_TYPE.TOTP.equals(tfaType)) {
			return isValidTOTP(otp, System.currentTimeMillis());
		}
		// Any type other than TOTP is checked as a mail code: it must exist, be unexpired and
		// equal the trimmed input.
		return mailOTP != null && System.currentTimeMillis() < mailOTPExpiry && mailOTP.equals(otp);
	}

	public synchronized boolean isCompletedTOTP(String otp) {
		long now = System.currentTimeMillis();
		for (Enumeration<String> e = completedTOTPs.keys(); e.hasMoreElements();) {
			String used = e.nextElement();
			// Drops entries older than (2*1+1)*30000 = 90000 ms, the span in which the window can
			// still accept the same code. Hashtable's key Enumeration is not fail-fast, so removal
			// during the walk is allowed.
			if (completedTOTPs.get(used) < now - (2 * TOTP_WINDOW + 1) * TOTP_STEP_MILLIS) {
				completedTOTPs.remove(used);
			}
		}
		// Looks up the trimmed code, as addToCompletedTOTPList stores it; null is never found.
		return otp != null && completedTOTPs.containsKey(otp.trim());
	}

	public synchronized void addToCompletedTOTPList(String otp) {
		completedTOTPs.put(otp.trim(), System.currentTimeMillis());
	}

	public synchronized void recordOTPAttempt() {
		otpAttemptCount++;
		// The fifth attempt starts a 5-minute lock and resets the count to 0, so counting starts
		// afresh after the lock.
		if (otpAttemptCount >= MAX_OTP_ATTEMPTS) {
			otpLockedTill = System.currentTimeMillis() + ATTEMPT_LOCK_MILLIS;
			otpAttemptCount = 0;
		}
	}

	public synchronized void clearOTPAttempts() {
		otpAttemptCount = 0;
		otpLockedTill = 0L;
	}

	public int getTOTPAttemptCount() {
		return otpAttemptCount;
	}

	/** @return milliseconds the OTP attempts stay locked, 0 if not locked */
	public long isOTPAttemptLocked() {
		// E.g. a lock ending at now+120000 gives 120000; an unset (0) or past lock gives 0.
		return Math.max(0L, otpLockedTill - System.currentTimeMillis());
	}

	/** Counts a mail OTP send; past MAX_RESEND_ATTEMPTS the sending is locked. @return false when locked */
	public synchronized boolean recordResendAttempt() {
		// An expired lock clears both the count and the lock before this send is counted.
		if (resendLockedTill > 0L && isResendMailOTPAttemptLocked() == 0L) {
			resendAttemptCount = 0;
			resendLockedTill = 0L;
		}
		resendAttemptCount++;
		// Sends 1..5 return true. The sixth sets the lock and returns false. While locked, each
		// further call raises the count past 5, restarts the 5-minute lock and returns false.
		if (resendAttemptCount > MAX_RESEND_ATTEMPTS) {
			resendLockedTill = System.currentTimeMillis() + ATTEMPT_LOCK_MILLIS;
			return false;
		}
		return true;
	}

	public int getResendAttemptCount() {
		return resendAttemptCount;
	}

	/** @return milliseconds the mail OTP sending stays locked, 0 if not locked */
	public long isResendMailOTPAttemptLocked() {
		return Math.max(0L, resendLockedTill - System.currentTimeMillis());
	}

	public synchronized String generateMailOTP(String mailId) {
		userMailId = mailId;
		// nextInt(1000000) yields 0..999999, padded to six digits so it passes the six-digit check
		// in isValidOTP.
		mailOTP = String.format("%06d", new SecureRandom().nextInt(1000000)); //No I18N
		mailOTPExpiry = System.currentTimeMillis() + MAIL_OTP_VALIDITY_MILLIS;
		return mailOTP;
	}

	public String getTOTPLabel(String userName) {
		return ISSUER + ":" + userName;
	}

	/** @return the otpauth:// key URI as a QR code PNG, in a data: URL for an img tag */
	public String generateTOTPQRCodeImage(String userName) throws Exception {
		// Spaces in the label become %20 instead of the + that URLEncoder gives; the Base32 secret
		// needs no encoding.
		String uri = "otpauth://totp/" + URLEncoder.encode(getTOTPLabel(userName), "UTF-8").replace("+", "%20") + "?secret=" + secret + "&issuer=" + ISSUER; //No I18N
		BitMatrix matrix = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				// Set modules become black pixels and unset ones white.
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out); //No I18N
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()); //No I18N
	}
}
