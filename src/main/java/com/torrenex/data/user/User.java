/*
 * Holds the stored password hash read for one user.
 */
package com.torrenex.data.user;

public class User {
	private final String passwordHash;

	public User(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getPasswordHash() {
		return passwordHash;
	}
}
