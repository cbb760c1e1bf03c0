package net.almevan.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import net.almevan.log.Log;

/**
 * One-way password encryption. encrypt() gives the Base64 text of the SHA-256 digest of the UTF-8
 * bytes, so the same password always gives the same text; only that text is stored or sent.
 */
public class PasswordService {
	private static final String ALGORITHM = "SHA-256";

	private Log log = null;

	private PasswordService(Log log) {
		this.log = log;
	}

	public static PasswordService getInstance() {
		return getInstance(Log.getLogFor(PasswordService.class));
	}

	/**
	 * The service keeps no state but the log it reports to, so each call gives a new instance.
	 */
	public static PasswordService getInstance(Log log) {
		return new PasswordService(log);
	}

	/**
	 * Returns null for a null password, or when the digest cannot be made (logged).
	 */
	public String encrypt(String plaintext) {
		if (plaintext == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance(ALGORITHM);
			byte[] raw = md.digest(plaintext.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(raw);
		} catch (NoSuchAlgorithmException e) {
			log.error("Password digest " + ALGORITHM + " not available: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			log.error("Cannot encode password: " + e.getMessage());
		}
		return null;
	}

	/**
	 * True when the plain password encrypts to the stored text. A null stored or plain password
	 * never validates.
	 */
	public boolean passwordValid(String encryptedPassword, String plainPassword) {
		if (encryptedPassword == null || plainPassword == null) {
			return false;
		}
		return encryptedPassword.equals(encrypt(plainPassword));
	}
}
