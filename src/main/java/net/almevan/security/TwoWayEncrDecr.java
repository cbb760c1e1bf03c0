package net.almevan.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.almevan.log.Log;

/**
 * Reversible encryption of short secrets, such as the SMTP password, kept in the model. The AES
 * key is the SHA-256 digest of the key string (the LAN id), so only the same key string gives the
 * secret back. The text form is Base64 of a random IV followed by the cipher text.
 */
public class TwoWayEncrDecr {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private Log log = Log.getLogFor(TwoWayEncrDecr.class);

	private SecretKeySpec key = null;

	/**
	 * A null key string counts as "".
	 */
	public TwoWayEncrDecr(String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] raw = md.digest((key == null ? "" : key).getBytes("UTF-8"));
			this.key = new SecretKeySpec(raw, "AES");
		} catch (Exception e) {
			log.error("Cannot make encryption key: " + e.getMessage());
		}
	}

	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * Returns null for null text or on failure (logged).
	 */
	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			log.error("Cannot encrypt: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Null or "" (nothing stored) is returned as it is. Text that was not made by encrypt() with
	 * the same key string gives null (logged).
	 */
	public String decrypt(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		try {
			byte[] in = Base64.getDecoder().decode(text);
			if (in.length <= IV_LENGTH) {
				throw new GeneralSecurityException("encrypted text too short");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
			byte[] dec = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(dec, "UTF-8");
		} catch (Exception e) {
			log.warn("Cannot decrypt: " + e.getMessage());
			return null;
		}
	}
}
