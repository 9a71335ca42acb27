package com.torrenex.shared.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passwords of the configuration and of the users.
 */
public class PasswordUtil {
	/**
	 * Gives a configured password as it is to be used; a missing one is empty.
	 */
	public static String decode(String password) {
		return password != null ? password : "";
	}

	/**
	 * Checks a password against a stored hash of the form "salt$hex(SHA-256(salt + password))".
	 */
	public static boolean checkPassword(String passwordCandidate, String passwordHash) {
		// The salt ends at the first '$'. A hash without '$', or a null candidate, never matches.
		int sep = passwordHash != null ? passwordHash.indexOf('$') : -1;
		if (sep < 0 || passwordCandidate == null)
			return false;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((passwordHash.substring(0, sep) + passwordCandidate).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8), passwordHash.substring(sep + 1).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256.
			throw new IllegalStateException(e);
		}
	}
}
