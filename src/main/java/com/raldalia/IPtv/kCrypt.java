package com.raldalia.IPtv;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex encoding and the encryption of the client password kept in the preferences, and back.
 */
public class kCrypt {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Two lowercase hex digits per byte, high digit first; the & 0x0f drops the sign bits of a
	 * negative byte, so (byte) 0xAF gives "af".
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * AES of the text under a key derived from the package name, as hex; "" when it fails.
	 */
	public static String encrypt(String plain) {
		try {
			return toHex(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The text that encrypt gave as hex; "" when it fails.
	 */
	public static String decrypt(String hex) {
		try {
			// An odd trailing digit is dropped. A pair that is not hex, or bytes that do not
			// decrypt or unpad, end in the catch and give "".
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private static Cipher cipher(int mode) throws Exception {
		// The first 16 bytes of the SHA-256 of the package name make an AES-128 key. It is the
		// same on every call, so decrypt undoes encrypt.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("com.raldalia.IPtv".getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
