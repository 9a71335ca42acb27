package com.torrenex.data.user;

import com.google.inject.Singleton;

/**
 * The users of the server. No users are stored yet, so no login name is known.
 */
@Singleton
public class UserManager {
	public User getByLoginName(String loginName) {
		return null;
	}
}
